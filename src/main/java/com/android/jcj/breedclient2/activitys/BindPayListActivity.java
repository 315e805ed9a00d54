/*
 * Shows the user's bound cards and leads either to binding a new card or to unbinding one. On
 * create it fetches the bank catalogue, filling bankList and a value-to-name map. Only after that
 * parse succeeds does it request the card list, so each card's bank name can be looked up. The
 * title's right button hands bankList to BindPayActivity, and tapping a card opens UnBindActivity
 * with request code 1002; a RESULT_OK result reloads the cards. No-data and no-network states
 * appear through a TipsViews set as the adapter's empty view.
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
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.BankEntity;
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

public class BindPayListActivity extends BaseActivity{
    private TitleView titleView;
    private RecyclerView recyclerView;


    private TipsViews tipsViews;
    private Adapter adapter;


    /**
     * Filled once by getBankData and passed whole to BindPayActivity. While it is empty, the bind
     * button only shows a toast.
     */
    private ArrayList<BankEntity> bankList=new ArrayList<>();
    /**
     * Maps a bank's value to its label, and a repeated value keeps the last label seen.
     */
    private Map<String, String> bankMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_pay_list);

        // Built in code rather than found in the layout, because the adapter hosts it as its empty
        // view.
        tipsViews = new TipsViews(this);
        recyclerView =(RecyclerView)findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerGridItemDecoration(this, 10, R.color.transpant));

        adapter=new Adapter();
        recyclerView.setAdapter(adapter);

        // The tips view appears in place of rows whenever the adapter holds no data.
        adapter.setEmptyView(tipsViews);

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView.setRightTextViewName("绑卡");
        titleView.setRightRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty means the bank request has not succeeded yet or returned no entries.
                if(bankList.isEmpty()){
                    UIHelper.showToastAsCenter(BindPayListActivity.this, "银行卡列表获取失败");
                    return;
                }
                Intent intent=new Intent(BindPayListActivity.this,BindPayActivity.class);

                intent.putExtra("data",bankList);
                startActivity(intent);

            }
        });

        getBankData();

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                  CardEntity entity= (CardEntity) baseQuickAdapter.getItem(i);
                  Intent intent=new Intent(BindPayListActivity.this,UnBindActivity.class);
                  intent.putExtra("data",entity);
                  // The request code 1002 is matched in onActivityResult to decide whether to
                  // reload.
                  startActivityForResult(intent,1002);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the unbind screen triggers a reload, and any other code or result
        // is ignored.
        if(requestCode==1002){
            if(resultCode==RESULT_OK){
                getCardList();
            }
        }
    }

    private class Adapter extends BaseQuickAdapter<CardEntity,BaseViewHolder>{
        public Adapter(){
            // Starts with no data, and rows arrive later through setNewData in getCardList.
            super(R.layout.view_bind_pay_list_item,null);
        }
        @Override
        protected void convert(BaseViewHolder baseViewHolder, CardEntity entity) {
            baseViewHolder.setText(R.id.tv_name, entity.getBankName());
            baseViewHolder.setText(R.id.tv_type, entity.getType());
            baseViewHolder.setText(R.id.tv_number, entity.getCardNo());
        }
    }


    private void getCardList(){
        Observable<Object> observable= MyHttps.getInstance().getRetrofitService().kj_personal_user_list(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                try {
                    tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);

                    JSONObject object = new JSONObject(data.toString());
                    // optString on a nested array returns its JSON text, so card_list parses
                    // whether it comes as an array or as a string holding one. If it is absent,
                    // the empty string makes the parse throw, which is only logged.
                    String cardListJson = object.optString("card_list");
                    JSONArray array = new JSONArray(cardListJson);
                    ArrayList<CardEntity> cardList = new ArrayList<>();
                    for(int i = 0; i < array.length(); i ++){
                        JSONObject jsonObject = array.getJSONObject(i);

                        String bankId = jsonObject.optString("bankId");
                        String bindCardId = jsonObject.optString("bindCardId");
                        String cardNo = jsonObject.optString("cardNo");
                        // optInt gives 0 when dcFlag is absent, so such a card is labelled as a
                        // savings card. Any non-zero flag, such as 1, is labelled as credit.
                        int dcFlag = jsonObject.optInt("dcFlag");
                        String stats = jsonObject.optString("stats");

                        CardEntity entity = new CardEntity();
                        entity.setBankId(bankId);
                        // The card's bankId is matched against bank values, not bank ids, and an
                        // unknown bankId gives a null name.
                        entity.setBankName(bankMap.get(bankId));
                        entity.setBindCardId(bindCardId);
                        entity.setCardNo(cardNo);
                        entity.setDcFlag(dcFlag);
                        entity.setStats(stats);
                        entity.setBindType(1);

                        if(dcFlag == 0){
                            entity.setType("储蓄卡");
                        }else{
                            entity.setType("信用卡");
                        }

                        cardList.add(entity);
                    }

                    // The new list replaces the earlier rows rather than being appended to them.
                    adapter.setNewData(cardList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NODATA, message);
                if(adapter != null) {
                    // Failure clears the shown cards so the empty view carries the message, while
                    // a network error below keeps the earlier rows.
                    adapter.setNewData(null);
                }
            }

            @Override
            public void Error(String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, message);
            }
        }, MyApplication.getLoadingContent(this), true);
    }


    /**
     * 获取银行list
     */
    private void getBankData(){
        // The response is a JSON array of banks, each with id, label and value fields.
        Observable<Object> observable= MyHttps.getInstance().getRetrofitService().kj_pay_List();
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                // The success state is set before parsing; a malformed body then shows the no-data
                // tip.
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_SUCCESS);

                try {
                    JSONArray jsonArray = new JSONArray(data.toString());
                    JSONObject object = null;
                    for(int i = 0; i < jsonArray.length(); i ++){
                        object = jsonArray.getJSONObject(i);
                        BankEntity entity = new BankEntity();
                        entity.setId(object.optString("id"));
                        String name = object.optString("label");
                        String value = object.optString("value");

                        entity.setName(name);
                        entity.setValue(value);
                        bankList.add(entity);

                        // The card list request is chained right after this loop, so it always
                        // runs once bankMap is filled, and never when this parse throws.
                        bankMap.put(value, name);
                    }

                    // 获取卡列表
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
            public void Error(String message) {
                tipsViews.doTipsView(TipsViews.TIPS_STATUS.TASK_NONETWORK, message);
            }
        }, MyApplication.getLoadingContent(this), true);
    }
}
