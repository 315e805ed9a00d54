/*
 * Shows the current user's saved addresses as a list and hands the tapped one back to the caller
 * as the "data" extra with RESULT_OK. getData fetches the list by user id, turns each JSON object
 * into an AddressEntity and passes the result to setData, which swaps the list that both the
 * adapter and the item click read. getData runs in onCreate and again in onResume, so coming back
 * from AddressManageActivity after adding an address reloads the list. On a parse error, a failure
 * or an error, the tips view becomes the adapter's empty view, and tapping it retries the request.
 */
package com.android.jcj.breedclient2.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.AddressEntity;
import com.views.AddrTextView;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity {

    private RecyclerView mRecycleView;
    private MyAdapter adapter;
    /**
     * Replaced wholesale by setData; it must stay the same list the adapter holds, because the
     * item click looks up the tapped entity here by adapter position.
     */
    private List<AddressEntity> listDatas = new ArrayList<>();

    private TitleView titleView;
    private View tipsView;
    private TextView tvTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecycleView.setLayoutManager(mLayoutManager);
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));//添加分隔线
        mRecycleView.setAdapter(adapter);
        // Inflated with no parent; it becomes the adapter's empty view when loading fails and
        // retries the request when tapped.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);

        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getData();

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // 返回选中的地址
                Intent intent = new Intent();
                // position comes from the adapter, whose data setData keeps identical to
                // listDatas, so this index lines up with the row tapped.
                AddressEntity entity = listDatas.get(position);
                intent.putExtra("data", entity);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // 新增地址
        findViewById(R.id.tv_add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentAdd = new Intent(AddressListActivity.this, AddressManageActivity.class);
                // flag true opens the manage screen in add mode; it is started without asking for
                // a result, so a new address shows up here through the reload in onResume.
                intentAdd.putExtra("flag", true);
                startActivity(intentAdd);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate on first start, and again each time the user returns from
        // the add screen, refreshing the list.
        getData();
    }

    private void setData(List<AddressEntity> data) {
        listDatas = data;
        adapter.setNewData(listDatas);
    }

    public class MyAdapter extends BaseQuickAdapter<AddressEntity, BaseViewHolder> {

        public MyAdapter(List<AddressEntity> list) {
            super(R.layout.view_select_addr_item, list);
        }

        @Override
        protected void convert(final BaseViewHolder helper, AddressEntity item) {
            AddrTextView addrTextView = (AddrTextView) helper.getView(R.id.textview);
            // addrStatus "1" marks the default address; the view gets the same combined text
            // either way, and only the default flag differs. getData fills addrStatus with
            // optString, which returns "" for a missing key, so it is not null here.
            if (item.getAddrStatus().equals("1")) {
                addrTextView.setDefVisibility(true, item.getAddr() + item.getAddrDetail());
            }else {
                addrTextView.setDefVisibility(false, item.getAddr() + item.getAddrDetail());
            }
            helper.setText(R.id.tv_name, item.getRecipients())
                    .setText(R.id.tv_tel, item.getIphone());
        }
    }

    private void getData() {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().userAddress(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object responseObject, String message) {
                try {
                    // The response is expected to be a JSON array of address objects; anything
                    // else throws JSONException, and the tips view is shown instead of a list.
                    JSONArray jsonArray = new JSONArray(responseObject.toString());
                    List<AddressEntity> list = new ArrayList<AddressEntity>();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject addressObject = jsonArray.getJSONObject(index);
                        AddressEntity entity = new AddressEntity();
                        JSONArray arrCountry = addressObject.optJSONArray("country");
                        // city is required: if any entry lacks it, getJSONObject throws and the
                        // whole list is dropped, not just that entry.
                        JSONObject objCity = addressObject.getJSONObject("city");
                        // 地区
                        String strProvince = "";
                        String strShi = "";
                        String strQu = "";
                        // Regions are matched by type, so their order in the array doesn't matter;
                        // e.g. [{type:4,name:C},{type:2,name:A}] gives A + "" + C = "AC". A
                        // repeated type keeps the last name, and other types are ignored.
                        for (int i = 0; arrCountry != null && i < arrCountry.length(); i++) {
                            JSONObject region = arrCountry.getJSONObject(i);
                            int type = region.optInt("type");
                            switch (type) {
                                case 2:
                                    // 省
                                    strProvince = region.optString("name");
                                    break;
                                case 3:
                                    // 市
                                    strShi = region.optString("name");
                                    break;
                                case 4:
                                    // 区
                                    strQu = region.optString("name");
                                    break;
                                default:
                                    break;
                            }
                        }
                        entity.setAddr(strProvince + strShi + strQu);
                        // 片区
                        entity.setArea(objCity.optString("name"));
                        // 详细地址
                        entity.setAddrDetail(addressObject.optString("addr"));
                        // 默认地址
                        entity.setAddrStatus(addressObject.optString("addrStatus"));
                        // 手机号
                        entity.setIphone(addressObject.optString("iphone"));
                        // 收件人
                        entity.setRecipients(addressObject.optString("recipients"));
                        // 地址ID
                        entity.setId(addressObject.optString("id"));

                        list.add(entity);
                    }
                    setData(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The tips text is left as it was here; only Failure sets it from the server
                    // message.
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Failure(Object responseObject, String message) {
                tvTips.setText(message);
                adapter.setEmptyView(tipsView);
            }

            @Override
            public void Error(String message) {
                adapter.setEmptyView(tipsView);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

}
