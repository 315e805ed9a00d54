/*
 * Shows a customer's orders under four tabs (all, toSend, take, done), each backed by its own
 * fragment. Each fragment is created once, cached by position and swapped into the frame by hiding
 * the old one and then showing or adding the new one. The "pos" intent extra picks the starting
 * tab, and every tab change updates curSelectPos, the tab highlights and currentFragment together.
 * Opening the screen clears the stored order badge and the person badge on the main tab screen.
 * The static cusOrderInstance lets other code call setData while this screen is alive.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.Fragment;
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
import com.android.jcj.breedclient2.fragments.CusFragmentAll;
import com.android.jcj.breedclient2.fragments.CusFragmentDone;
import com.android.jcj.breedclient2.fragments.CusFragmentTake;
import com.android.jcj.breedclient2.fragments.CusFragmentToSend;
import com.entitys.ConversationEntity;
import com.views.TitleView;

public class CusOrderActivity extends BaseFragmentActivity {

    /**
     * Fragments by tab position 0–3, filled lazily by getFragment so that each tab keeps one
     * instance and its state across switches.
     */
    private SparseArray<Fragment> fragmentArray = new SparseArray<>();
    private TitleView titleView;
    private int curSelectPos =0;
    private TextView tvAll,tvToSend,tvTake,tvDone;
    private View lineALl,lineToSend,lineDone,lineTake;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this activity exists;
     * callers check it for null first.
     */
    public static CusOrderActivity cusOrderInstance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved tab fragments are not restored: the tab is made afresh below, as on a first start,
        // so a recreated screen does not lay a new fragment over the restored ones.
        super.onCreate(null);
        setContentView(R.layout.activity_cus_order);
        cusOrderInstance = this;
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if(intent!=null)
        {
            // Tab to open first, numbered 0–3 as in getFragment and resetTitleStyle; a missing
            // extra gives 0, the all tab.
            curSelectPos = intent.getIntExtra("pos",0);
        }


        tvAll = (TextView) findViewById(R.id.tv_order_all);
        tvToSend = (TextView) findViewById(R.id.tv_order_toSend);
        tvTake = (TextView) findViewById(R.id.tv_order_take);
        tvDone = (TextView) findViewById(R.id.tv_order_done);
        lineALl = (View) findViewById(R.id.line_order_all);
        lineDone = (View) findViewById(R.id.line_order_done);
        lineTake = (View) findViewById(R.id.line_order_take);
        lineToSend = (View) findViewById(R.id.line_order_toSend);
        tvDone.setOnClickListener(new MyClickListen());
        tvAll.setOnClickListener(new MyClickListen());
        tvToSend.setOnClickListener(new MyClickListen());
        tvTake.setOnClickListener(new MyClickListen());

        resetTitleStyle(curSelectPos);
        replaceFragment(getFragment(curSelectPos));

        resetBadge();
    }


    /**
     * Reloads the all tab only while it is the selected tab, then clears the badges again; on any
     * other tab only the badge reset runs.
     */
    public void setData()
    {
        if(curSelectPos == 0)
        {
            ((CusFragmentAll)fragmentArray.get(0)).getData(false);
        }
        resetBadge();
    }
    public void resetBadge()
    {
        // Badge records are keyed by push type and user ID, and type 4 is the one cleared here. An
        // existing record is zeroed in place; otherwise a new record with a zero count is
        // inserted, so a zero row exists for this user afterwards.
        ConversationEntity conversationEntity = PushDao.getInstance().queryByPushType(4,MyApplication.USER_ID);
        if(conversationEntity!=null)
        {
            conversationEntity.setBadgeNumber(0);
            PushDao.getInstance().update(conversationEntity);
        }else
        {
            conversationEntity = new ConversationEntity();
            conversationEntity.setPushType(4);
            conversationEntity.setBadgeNumber(0);
            conversationEntity.setUserID(MyApplication.USER_ID);
            PushDao.getInstance().insert(conversationEntity);
        }
        PushDao.getInstance().close();
        // The main tab screen may no longer exist, so its static instance is checked first; its
        // person badge is then set to 0 to match the store.
        if(TabMainActivity.tabInstance!=null)
        {
            TabMainActivity.tabInstance.noticeBadge(TabMainActivity.TYPE_PERSON,0);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cusOrderInstance = null;
    }

    /**
     * Fragment now shown in R.id.frame; null only before the first replaceFragment.
     */
    private Fragment currentFragment;
    /**
     * Switches the visible tab without removing anything. For example, opening at pos 1 adds
     * toSend; tapping all hides toSend and adds all; tapping toSend again hides all and shows the
     * existing toSend, so its views and loaded data survive.
     */
    private void replaceFragment(Fragment fragment)
    {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if(currentFragment == null)
        {
            transaction.add(R.id.frame,fragment).commit();
        }else {
            if(!fragment.isAdded())
            {
                transaction.hide(currentFragment).add(R.id.frame,fragment).commit();
            }else {
                transaction.hide(currentFragment).show(fragment).commit();
            }
        }

        currentFragment = fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the fragment on screen; hidden tabs never see them.
        if(currentFragment!=null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the cached fragment for a tab, creating and storing it on first request; an index
     * outside 0–3 creates nothing and returns null.
     */
    private Fragment getFragment(int index)
    {
        switch (index)
        {
            case 0:
                if(fragmentArray.get(index)==null)
                {
                    CusFragmentAll frag = new CusFragmentAll();
                    fragmentArray.put(index,frag);
                }
                break;
            case 1:
                if(fragmentArray.get(index)==null)
                {
                    CusFragmentToSend frag = new CusFragmentToSend();
                    fragmentArray.put(index,frag);
                }
                break;
            case 2:
                if(fragmentArray.get(index)==null)
                {
                    CusFragmentTake frag = new CusFragmentTake();
                    fragmentArray.put(index,frag);
                }
            case 3:
                if(fragmentArray.get(index)==null)
                {
                    CusFragmentDone frag = new CusFragmentDone();
                    fragmentArray.put(index,frag);
                }
                break;

        }

        return fragmentArray.get(index);

    }

    /**
     * Stores the tab in curSelectPos, which the click guard and setData read, then highlights that
     * tab's title and underline and dims the other three.
     */
    private void resetTitleStyle(int pCurSelect)
    {
        curSelectPos = pCurSelect;
        switch (pCurSelect)
        {
            case 0:
                setColor(true,tvAll,lineALl);
                setColor(false,tvToSend,lineToSend);
                setColor(false,tvTake,lineTake);
                setColor(false,tvDone,lineDone);
                break;
            case 1:
                setColor(false,tvAll,lineALl);
                setColor(true,tvToSend,lineToSend);
                setColor(false,tvTake,lineTake);
                setColor(false,tvDone,lineDone);
                break;
            case 2:
                setColor(false,tvAll,lineALl);
                setColor(false,tvToSend,lineToSend);
                setColor(true,tvTake,lineTake);
                setColor(false,tvDone,lineDone);
                break;
            case 3:
                setColor(false,tvAll,lineALl);
                setColor(false,tvToSend,lineToSend);
                setColor(false,tvTake,lineTake);
                setColor(true,tvDone,lineDone);
                break;
        }
    }
    /**
     * Selected: green text with a visible underline. Unselected: black text with the underline
     * GONE, so it takes no space.
     */
    private void setColor(boolean selected,TextView tv,View line)
    {
        if(selected)
        {
            tv.setTextColor(getResources().getColor(R.color.text_green));
            line.setVisibility(View.VISIBLE);
        }else
        {
            tv.setTextColor(getResources().getColor(R.color.theme_black_text));
            line.setVisibility(View.GONE);
        }
    }

    /**
     * One handler for all four tab titles; tapping the tab that is already selected does nothing,
     * so no fragment transaction runs for it.
     */
    private class MyClickListen implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.tv_order_all:
                    if(curSelectPos == 0)
                        break;
                    resetTitleStyle(0);
                    replaceFragment(getFragment(0));
                    break;
                case R.id.tv_order_toSend:
                    if(curSelectPos == 1)
                        break;
                    resetTitleStyle(1);
                    replaceFragment(getFragment(1));
                    break;
                case R.id.tv_order_take:
                    if(curSelectPos == 2)
                        break;
                    resetTitleStyle(2);
                    replaceFragment(getFragment(2));
                    break;
                case R.id.tv_order_done:
                    if(curSelectPos == 3)
                        break;
                    resetTitleStyle(3);
                    replaceFragment(getFragment(3));
                    break;


            }
        }
    }



}
