/*
 * Shows the current user's addresses in a list and lets the user add or edit one in
 * AddressManageActivity, delete one after a confirmation dialog, or make one the default with a
 * radio button. getData fetches the whole list and rebuilds listDatas. It runs from onCreate, from
 * a tap on the empty-view tips, after a RESULT_OK return from the add/edit screen and after each
 * successful delete. While binding rows, MyAdapter records in curPos the row whose addrStatus is
 * "1", and setDefaultAddr later reads that position to clear the old default locally without a
 * reload. Row clicks go through OnClickListen, which keeps the row's adapter position and uses it
 * as an index into listDatas.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.adapters.RecycleViewDivider;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.AddressEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *管理地址
 */
public class ManageAddrActivity extends BaseActivity {
    private RecyclerView mRecycleView;
    private MyAdapter adapter;
    private TitleView titleView;
    /**
     * Backing list for the adapter; each successful getData replaces it with a new list before
     * handing it to the adapter.
     */
    private List<AddressEntity> listDatas=new ArrayList<>();
    private TextView tvAdd;
    private View tipsView;
    private TextView tvTips;
    /**
     * Shared by the add and edit paths, so a RESULT_OK return from either screen triggers a reload
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD = 10020;
    /**
     * Adapter position of the row currently marked default. MyAdapter.convert writes it as rows
     * bind, and setDefaultAddr reads it. It stays 0 until a row with status "1" is bound.
     */
    private int curPos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts on the empty list; rows appear only once getData's success handler
        // calls setNewData.
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new RecycleViewDivider(
                this, LinearLayoutManager.VERTICAL, 10, getResources().getColor(R.color.gray)));
        mRecycleView.setAdapter(adapter);
        // Inflated without a parent and attached only as the adapter's empty view when a load
        // fails; tapping it retries getData.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);
        titleView= (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getData();
        findViewById(R.id.tv_add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ManageAddrActivity.this, AddressManageActivity.class);
                // The add path sends flag true; the edit path in OnClickListen sends false plus
                // the entity under "data".
                intent.putExtra("flag", true);
                startActivityForResult(intent, REQUEST_CODE_ADD);
            }
        });
        // Row taps themselves do nothing; only the radio button, edit and delete views inside a
        // row react, through OnClickListen.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled result, leaves the list as it is.
        if (requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK) {
            getData();
        }
    }

    /**
     * Requests the addresses for MyApplication.USER_ID and parses the response's string form as a
     * JSON array, one AddressEntity per element. If parsing throws, the trace is printed and
     * setNewData is skipped. The adapter then keeps its previous rows while listDatas holds only
     * the entries built so far.
     */
    private void getData(){
        Map<String, String> map = new HashMap<>();
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().userAddress(MyApplication.USER_ID);
        MyHttps.getInstance().request(ManageAddrActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                try {
                    JSONArray array = new JSONArray(data.toString());
                    listDatas = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject addrJson = array.getJSONObject(i);
                        AddressEntity entity = new AddressEntity();
                        // country is optional: when absent, the region loop runs zero times and
                        // the region part of addr is empty. city is read with getJSONObject, so a
                        // missing city throws and aborts the whole load.
                        JSONArray regions = addrJson.optJSONArray("country");
                        JSONObject city = addrJson.getJSONObject("city");
                        String province="";
                        String district = "";
                        String cityName = "";
                        for (int j = 0; regions != null && j < regions.length(); j++) {
                            JSONObject region = regions.getJSONObject(j);
                            int type = region.optInt("type");
                            // Region entries are classified by type: 2 gives the province name and
                            // provinceID, 3 the city name, and 4 the district. Other types are
                            // ignored, and a later entry of the same type overwrites an earlier
                            // one.
                            switch (type){
                                case 2:
                                    province  = region.optString("name");
                                    entity.setProvinceID(region.optString("id"));
                                    break;
                                case 3:
                                    cityName = region.optString("name");
                                    break;
                                case 4:
                                    district = region.optString("name");
                                    break;
                            }
                        }
                        // Example: regions typed 2 "A", 3 "B", 4 "C" give addr "ABC"; the city
                        // object's own name goes separately into area.
                        entity.setAddr(province+cityName+district);
                        entity.setArea(city.optString("name"));
                        entity.setPianQuID(city.optString("id"));
                        entity.setAddrDetail(addrJson.optString("addr"));
                        entity.setAddrStatus(addrJson.optString("addrStatus"));
                        entity.setIphone(addrJson.optString("iphone"));
                        entity.setRecipients(addrJson.optString("recipients"));
                        entity.setId(addrJson.optString("id"));
                        listDatas.add(entity);
                    }
                    // Rows change only after the entire array has parsed.
                    adapter.setNewData(listDatas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void Failure(Object data, String message) {
                // The server message goes into the tips view, which the adapter shows in place of
                // rows while it has none.
                tvTips.setText(message);
                adapter.setEmptyView(tipsView);
            }

            @Override
            public void Error(String message) {
                tvTips.setText(message);
                adapter.setEmptyView(tipsView);
            }
        }, MyApplication.getLoadingContent(ManageAddrActivity.this), true);
    }

    /**
     * Sends userId and addrId to the delete endpoint. On success the row at index is removed and
     * the list redrawn at once, then getData reloads from the server and replaces listDatas with
     * the server's version. Failure and error only show a toast.
     */
    private void deleteData(String id, final int index){
        Map<String, String> map = new HashMap<>();
        map.put("userId",MyApplication.USER_ID);
        map.put("addrId",id);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().deleteAddress(map);
        MyHttps.getInstance().request(ManageAddrActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                listDatas.remove(index);
                adapter.notifyDataSetChanged();
                getData();
            }
            @Override
            public void Failure(Object data, String message) {
                UIHelper.showToastAsCenter(ManageAddrActivity.this, message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(ManageAddrActivity.this, message);
            }
        }, MyApplication.getLoadingContent(ManageAddrActivity.this), true);
    }

    /**
     * Sends the chosen address id as areaId. On success the row at index gets status "1" and the
     * previous default at curPos gets "0", unless it is the same row. The redraw then rebinds
     * rows, moving curPos to the new default. Example: the default is at 2 and the user taps row
     * 0, so row 0 becomes "1" and row 2 becomes "0".
     */
    private void setDefaultAddr(String areaId, final int index){
        Map<String, String> map = new HashMap<>();
        map.put("userId",MyApplication.USER_ID);
        map.put("areaId",areaId);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().setDefaultAddress(map);
        MyHttps.getInstance().request(ManageAddrActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String message) {
                listDatas.get(index).setAddrStatus("1");
                if(curPos!=index){
                    listDatas.get(curPos).setAddrStatus("0");
                }
                adapter.notifyDataSetChanged();
            }
            @Override
            public void Failure(Object data, String message) {
                UIHelper.showToastAsCenter(ManageAddrActivity.this, message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(ManageAddrActivity.this, message);
            }
        }, MyApplication.getLoadingContent(ManageAddrActivity.this), true);
    }
    /**
     * Binds each AddressEntity to view_address_item, showing addr + area + addrDetail as one
     * string. When a row with status "1" binds, it also updates the activity's curPos. Each bind
     * attaches a fresh OnClickListen for the current position to the radio, edit and delete views.
     */
    public class MyAdapter extends BaseQuickAdapter<AddressEntity, BaseViewHolder> {
        public MyAdapter(List<AddressEntity> userAddress) {
            super(R.layout.view_address_item, userAddress);
        }

        @Override
        protected void convert(BaseViewHolder helper, AddressEntity address) {
            helper.setText(R.id.tv_addr, address.getAddr()+address.getArea()+address.getAddrDetail());
            helper.setText(R.id.tv_name, address.getRecipients());
            helper.setText(R.id.tv_tel, address.getIphone());
            // A status other than "1" or "0" leaves the radio button's checked state as the reused
            // view already had it.
            if (address.getAddrStatus().equals("1")) {
                curPos =  helper.getAdapterPosition();
                helper.setChecked(R.id.rb_default, true);
            } else if (address.getAddrStatus().equals("0")){
                helper.setChecked(R.id.rb_default, false);
            }
            // Positions are captured at bind time; notifyDataSetChanged rebinds rows, so listeners
            // are replaced with current positions after each change.
            helper.getView(R.id.rb_default).setOnClickListener(new OnClickListen(helper.getAdapterPosition()));
            helper.getView(R.id.ll_edit).setOnClickListener(new OnClickListen(helper.getAdapterPosition()));
            helper.getView(R.id.ll_delete).setOnClickListener(new OnClickListen(helper.getAdapterPosition()));
        }
    }

    /**
     * Click handler for the views inside one row. It dispatches by the clicked view's id and uses
     * the position it was created with directly as an index into listDatas.
     */
    private class OnClickListen implements View.OnClickListener {
        private int index;
        public OnClickListen(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rb_default:
                    AddressEntity entity = listDatas.get(index);
                    // The entity's id is what setDefaultAddr sends to the server as areaId.
                    setDefaultAddr(entity.getId(), index);
                    break;
                case R.id.ll_edit:
                    Intent intent = new Intent(ManageAddrActivity.this, AddressManageActivity.class);
                    intent.putExtra("flag", false);
                    // Edit reuses the add request code, so a RESULT_OK return reloads the whole
                    // list.
                    intent.putExtra("data", listDatas.get(index));
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                    break;
                case R.id.ll_delete:
                    // The dialog is made non-cancelable below, so it closes only through a button.
                    // Any position other than CANCEL_POSITION deletes the address for this row.
                    AlertView alertDialog = new AlertView("确认删除该地址吗？", null, "取消", new String[]{"确定"}, null, ManageAddrActivity.this, AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position != AlertView.CANCEL_POSITION) {
                                AddressEntity userAddress = listDatas.get(index);
                                deleteData(userAddress.getId(), index);
                            }
                        }
                    });
                    alertDialog.setCancelable(false).show();
                    break;
            }
        }
    }
}
