/*
 * Shows the user's orders under five tabs, each backed by its own fragment stored in fragmentArray
 * by position 0 to 4. The starting tab comes from the "pos" intent extra. resetTitleStyle records
 * the tab in curSelectPos and highlights its label, and replaceFragment shows its fragment in
 * R.id.frame. getFragment creates fragments on first use and they stay added, so switching tabs
 * hides the current fragment and shows or adds the next one instead of recreating it. The static
 * orderInstance lets other code reach the live screen, for example to call setData, and onDestroy
 * clears it.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseFragmentActivity;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.fragments.FragmentAll;
import com.android.jcj.breedclient2.fragments.FragmentDone;
import com.android.jcj.breedclient2.fragments.FragmentTake;
import com.android.jcj.breedclient2.fragments.FragmentToPay;
import com.android.jcj.breedclient2.fragments.FragmentToSend;
import com.entitys.ConversationEntity;
import com.views.TitleView;

/**
 * 订单
 * 
 * 
 */
public class OrderActivity extends BaseFragmentActivity {

	/**
	 * Keyed by tab position. An entry is never removed once created, so a tab's fragment and its
	 * state survive switching away from it.
	 */
	private SparseArray<Fragment> fragmentArray = new SparseArray<Fragment>();
	private Fragment currentFragment;
	private TitleView titleView;
	/**
	 * Index of the highlighted tab. After start only resetTitleStyle changes it, and the click
	 * handlers compare against it to ignore taps on the tab already shown.
	 */
	private int curSelectPos = 0;

	private TextView tvDone, tvPay, tvTake, tvToSend, tvAll;

	private View lineDone, linePay, lineTake, lineToSend, lineALl;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while no order screen is alive.
	 */
	public static OrderActivity orderInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved tab fragments are not restored: the tab is made afresh below, as on a first start,
		// so a recreated screen does not lay a new fragment over the restored ones.
		super.onCreate(null);
		setContentView(R.layout.activity_order);
		orderInstance = this;
		titleView = (TitleView) findViewById(R.id.titleLayout);
		titleView.setLeftImageViewImage(R.mipmap.icon_back);
		titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OrderActivity.this.finish();
			}
		});
		Intent intent = getIntent();
		// A missing extra yields 0, the all-orders tab.
		if (intent != null)
			curSelectPos = intent.getIntExtra("pos", 0);

		tvAll = (TextView) findViewById(R.id.tv_order_all);
		tvPay = (TextView) findViewById(R.id.tv_order_pay);
		tvToSend = (TextView) findViewById(R.id.tv_order_toSend);
		tvTake = (TextView) findViewById(R.id.tv_order_take);
		tvDone = (TextView) findViewById(R.id.tv_order_done);
		lineALl = findViewById(R.id.line_order_all);
		linePay = findViewById(R.id.line_order_pay);
		lineDone = findViewById(R.id.line_order_done);
		lineTake = findViewById(R.id.line_order_take);
		lineToSend = findViewById(R.id.line_order_toSend);

		tvDone.setOnClickListener(new MyClickListen());
		tvPay.setOnClickListener(new MyClickListen());
		tvAll.setOnClickListener(new MyClickListen());
		tvToSend.setOnClickListener(new MyClickListen());
		tvTake.setOnClickListener(new MyClickListen());

		// currentFragment is still null here, so replaceFragment simply adds the starting tab's
		// fragment.
		resetTitleStyle(curSelectPos);
		replaceFragment(getFragment(curSelectPos));

		resetBadge();
	}

	/**
	 * Reloads the list only when the all-orders tab is selected. The badge is cleared in every
	 * case.
	 */
	public void setData() {
		if (curSelectPos == 0) {
			((FragmentAll) fragmentArray.get(0)).getData(false);
		}
		resetBadge();
	}

	/**
	 * Sets the stored badge count to zero for the push conversation of type 3 belonging to the
	 * current user. It also clears the person tab's badge on the main tab screen, then closes the
	 * PushDao connection.
	 */
	private void resetBadge() {
		// 重置tab工作通知的bagde
		ConversationEntity entity = PushDao.getInstance().queryByPushType(3,
				MyApplication.USER_ID);
		if (entity != null) {
			entity.setBadgeNumber(0);
			PushDao.getInstance().update(entity);
		}
		// The main tab screen may not exist, so its static instance is checked before use.
		if (TabMainActivity.tabInstance != null)
			TabMainActivity.tabInstance.noticeBadge(TabMainActivity.TYPE_PERSON, 0);

		PushDao.getInstance().close();// 关闭连接
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orderInstance = null;
	}

	/**
	 * The first call adds the fragment. Later calls hide the current fragment and then either add
	 * the new one, or show it if it was added before. Earlier tabs therefore stay in the manager,
	 * only hidden, until the activity goes.
	 */
	private void replaceFragment(Fragment fragment) {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		if (this.currentFragment == null) {
			transaction.add(R.id.frame, fragment).commit();
		} else {
			if (!fragment.isAdded()) {// 判断是否已经添加
				transaction.hide(this.currentFragment)
						.add(R.id.frame, fragment).commit();
			} else {
				transaction.hide(this.currentFragment).show(fragment).commit();
			}
		}
		this.currentFragment = fragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the visible fragment; hidden tab fragments do not receive them.
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 获取fragments
	 * 
	 * @param pos
	 * @return
	 */
	private Fragment getFragment(int pos) {
		// Any position outside 0 to 4 creates nothing, and the lookup below then returns null.
		switch (pos) {
		case 0:
			if (fragmentArray.get(pos) == null) {
				FragmentAll fragment = new FragmentAll();
				fragmentArray.put(pos, fragment);
			}
			break;
		case 1:
			if (fragmentArray.get(pos) == null) {
				FragmentToPay fragment = new FragmentToPay();
				fragmentArray.put(pos, fragment);
			}
			break;
		case 2:
			if (fragmentArray.get(pos) == null) {
				FragmentToSend fragment = new FragmentToSend();
				fragmentArray.put(pos, fragment);
			}
			break;
		case 3:
			if (fragmentArray.get(pos) == null) {

				FragmentTake fragment = new FragmentTake();
				fragmentArray.put(pos, fragment);
			}
		case 4:
			if (fragmentArray.get(pos) == null) {
				FragmentDone fragment = new FragmentDone();
				fragmentArray.put(pos, fragment);
			}
			break;
		default:
			break;
		}
		return fragmentArray.get(pos);
	}

	private class MyClickListen implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each case returns early when its tab is already selected. Without this,
			// replaceFragment would hide and show the same fragment in a single transaction.
			switch (v.getId()) {
			case R.id.tv_order_all:
				if (curSelectPos == 0)
					return;
				resetTitleStyle(0);
				replaceFragment(getFragment(0));
				break;
			case R.id.tv_order_pay:
				if (curSelectPos == 1)
					return;
				resetTitleStyle(1);
				replaceFragment(getFragment(1));
				break;
			case R.id.tv_order_toSend:
				if (curSelectPos == 2)
					return;
				resetTitleStyle(2);
				replaceFragment(getFragment(2));
				break;
			case R.id.tv_order_take:
				if (curSelectPos == 3)
					return;
				resetTitleStyle(3);
				replaceFragment(getFragment(3));
				break;
			case R.id.tv_order_done:
				if (curSelectPos == 4)
					return;
				resetTitleStyle(4);
				replaceFragment(getFragment(4));
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Stores pos, then colours that tab's text green and makes its underline visible. The other
	 * four tabs get black text and their underlines are set to GONE. An unknown pos still updates
	 * curSelectPos but leaves every style unchanged.
	 */
	private void resetTitleStyle(int pos) {
		curSelectPos = pos;
		switch (pos) {
		case 0:
			setColor(true, tvAll, lineALl);
			setColor(false, tvPay, linePay);
			setColor(false, tvToSend, lineToSend);
			setColor(false, tvTake, lineTake);
			setColor(false, tvDone, lineDone);
			break;
		case 1:
			setColor(false, tvAll, lineALl);
			setColor(true, tvPay, linePay);
			setColor(false, tvToSend, lineToSend);
			setColor(false, tvTake, lineTake);
			setColor(false, tvDone, lineDone);
			break;
		case 2:
			setColor(false, tvAll, lineALl);
			setColor(false, tvPay, linePay);
			setColor(true, tvToSend, lineToSend);
			setColor(false, tvTake, lineTake);
			setColor(false, tvDone, lineDone);
			break;
		case 3:
			setColor(false, tvAll, lineALl);
			setColor(false, tvPay, linePay);
			setColor(false, tvToSend, lineToSend);
			setColor(true, tvTake, lineTake);
			setColor(false, tvDone, lineDone);
			break;
		case 4:
			setColor(false, tvAll, lineALl);
			setColor(false, tvPay, linePay);
			setColor(false, tvToSend, lineToSend);
			setColor(false, tvTake, lineTake);
			setColor(true, tvDone, lineDone);
			break;
		default:
			break;
		}
	}

	/**
	 * GONE rather than INVISIBLE, so an unselected underline takes up no layout space.
	 */
	private void setColor(boolean isSelect, TextView tv, View view) {
		if (isSelect) {
			tv.setTextColor(getResources().getColor(R.color.text_green));
			view.setVisibility(View.VISIBLE);
		} else {
			tv.setTextColor(getResources().getColor(R.color.theme_black_text));
			view.setVisibility(View.GONE);
		}
	}

}
