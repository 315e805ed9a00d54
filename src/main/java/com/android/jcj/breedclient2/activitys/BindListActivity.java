/*
 * Shows the user's bound withdrawal cards and sends each one on to unbinding or withdrawal.
 * onCreate sets up the list and the dialog and calls getBankData, which fills bankMap and then
 * calls getCardList, so each card can be given a bank name. Tapping a card stores it in
 * selectedCard and opens the dialog, whose buttons start UnBindActivity or FetchActivity with that
 * card. The title's right button opens BindActivity; when it or UnBindActivity returns RESULT_OK,
 * onActivityResult reloads the card list.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.CardEntity;
import com.views.DividerGridItemDecoration;
import com.views.TipsViews;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindListActivity extends BaseActivity {

    private Adapter adapter;
    private TipsViews tipsViews;
    private RecyclerView recyclerView;
    private TitleView titleView;

    /**
     * The card last tapped; the dialog actions pass it on, so it is set before the dialog is
     * shown.
     */
    private CardEntity selectedCard;
    private AlertView alertView;//操作弹窗dialog
    /**
     * Keyed by the bank list's value field, which is what each card carries as bankId.
     */
    private Map<String, String> bankMap = new HashMap<>();//bank_id-bank_name

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_pay_list);
        // Built in code and set as the adapter's empty view, so it is what shows while the list
        // has no cards.
        tipsViews = new TipsViews(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerGridItemDecoration(this, 10, R.color.transpant));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        adapter.setEmptyView(tipsViews);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        titleView.setRightTextViewName("绑卡");
        titleView.setRightRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//跳添加银行卡页面
                Intent intent = new Intent(BindListActivity.this, BindActivity.class);
                // Request code 1001 marks a return from binding; see onActivityResult.
                startActivityForResult(intent, 1001);
            }
        });
        // Starts the load chain: banks first, then cards.
        getBankData();
        // alertView is only assigned further down, but this listener runs on a later tap, after
        // onCreate has finished.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are ignored while the dialog is open. selectedCard holds the tapped card for
                // the dialog actions.
                if (!alertView.isShowing()) {
                    selectedCard = (CardEntity) adapter.getItem(position);
                    alertView.show();
                }
            }
        });
        // 解绑 is passed as the fourth argument and 取现 as the fifth; the callback treats position 0
        // as 解绑 and 1 as 取现.
        alertView = new AlertView(null, null, null, new String[]{"解绑"}, new String[]{"取现"}, this, AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {//解绑
                    Intent intent = new Intent(BindListActivity.this, UnBindActivity.class);
                    // putExtra needs CardEntity to be Serializable or Parcelable. Unbinding uses
                    // request code 1002 so a successful unbind reloads the list; withdrawal is
                    // started without a result and never triggers a reload.
                    intent.putExtra("data", selectedCard);
                    startActivityForResult(intent, 1002);
                } else if (position == 1) {//取现
                    Intent intent = new Intent(BindListActivity.this, FetchActivity.class);
                    intent.putExtra("data", selectedCard);
                    startActivity(intent);
                }
            }
        }).setCancelable(true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dialog and leaves the screen only when none is showing.
        if (alertView != null && alertView.isShowing()) {
            alertView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled returns leave the list as it is; only the two known request codes with
        // RESULT_OK reload it.
        if ((requestCode == 1001 || requestCode == 1002) && resultCode == RESULT_OK) {
            getCardList();
        }
    }

    /**
     * 获取普通银行卡列表
     */
    private void getCardList() {
        // Loads the cards for MyApplication.USER_ID and replaces the whole list each time.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().qxk_personal_user_list(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                try {
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                    JSONArray array = new JSONArray(data.toString());
                    ArrayList<CardEntity> entityList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String bankId = jsonObject.optString("bankId");
                        String cashBindCardId = jsonObject.optString("cashBindCardId");
                        String cardNo = jsonObject.optString("cardNo");
                        int dcFlag = jsonObject.optInt("dcFlag");
                        String stats = jsonObject.optString("stats");
                        CardEntity cardEntity = new CardEntity();
                        cardEntity.setBankId(bankId);
                        // Bank names come from bankMap, so getBankData must have run first; a
                        // bankId missing from the map gives a null name.
                        cardEntity.setBankName(bankMap.get(bankId));
                        cardEntity.setBindCardId(cashBindCardId);
                        cardEntity.setCardNo(cardNo);
                        cardEntity.setDcFlag(dcFlag);
                        cardEntity.setStats(stats);
                        // Every card from this list gets bind type 2.
                        cardEntity.setBindType(2);
                        // dcFlag 0 marks a savings card and any other value a credit card; optInt
                        // yields 0 when the key is missing, so such a card shows as 储蓄卡.
                        if (dcFlag == 0)
                            cardEntity.setType("储蓄卡");
                        else
                            cardEntity.setType("信用卡");
                        entityList.add(cardEntity);
                    }
                    adapter.setNewData(entityList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error shows the no-data state and clears any earlier list.
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA);
                    if (adapter != null)
                        adapter.setNewData(null);//清空列表数据
                }
            }

            @Override
            public void Failure(Object data, String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, message);
                if (adapter != null)
                    adapter.setNewData(null);//清空列表数据
            }

            @Override
            public void Error(String str) {
                // A network error keeps whatever list is already shown.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, str);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    /**
     * 请求开卡银行列表
     */
    private void getBankData() {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().kj_pay_List();
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);
                try {
                    JSONArray array = new JSONArray(data.toString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String name = object.optString("label");
                        String value = object.optString("value");
                        // Maps value to label; a repeated value keeps the last label.
                        bankMap.put(value, name);
                    }
                    // Cards load only after the map is filled; if this request or its parse fails,
                    // the card list is never requested.
                    getCardList();
                } catch (JSONException e) {
                    e.printStackTrace();
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA);
                }
            }

            @Override
            public void Failure(Object data, String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, message);
            }

            @Override
            public void Error(String str) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, str);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

    private class Adapter extends BaseQuickAdapter<CardEntity, BaseViewHolder> {
        public Adapter() {
            // Starts with no data; getCardList supplies it through setNewData.
            super(R.layout.view_bind_pay_list_item, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, CardEntity item) {
            // getBankName may be null when the card's bankId was not in bankMap.
            helper.setText(R.id.tv_name, item.getBankName());
            helper.setText(R.id.tv_type, item.getType());
            helper.setText(R.id.tv_number, item.getCardNo());
        }
    }
}
