/*
 * Shows a paged list of customer orders from the server, with pull-to-refresh, load-more on scroll
 * and a tap-through to an order detail screen. getData builds the request for the page held in
 * curPage, parses the JSON array reply into CusOrderEntity objects and passes them to setData.
 * setData either replaces or extends listDatas and tells the adapter whether more pages may
 * follow. A full reload runs when the activity is created, when the fragment becomes visible
 * again, after the detail screen returns RESULT_OK, on pull-to-refresh and on tapping the tips
 * view. Failures show the tips view as the adapter's empty view, so tapping it retries.
 */
package com.android.jcj.breedclient2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.activitys.CusOrderDetailActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseFragment;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.CusOrderEntity;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CusFragmentToSend  extends BaseFragment{
    private View mRootView;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    /**
     * Item clicks read this list by position, so it must stay the same list the adapter shows;
     * setData replaces the reference on reload and passes the new one to setNewData.
     */
    private List<CusOrderEntity> listDatas=new ArrayList<>();
    /**
     * Reset to 0 on a full reload and raised once per successful reply in setData. For example, a
     * reload sends page 0, setData makes curPage 1, and the next load-more sends page 1.
     */
    private int curPage;//当前的页数
    /**
     * Only used locally: a reply with fewer rows than this is taken as the last page.
     */
    private int PAGE_SIZE=8;// 一页显示的数量
    private View tipsView;
    private TextView tvTips;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.view_fg_all, null, false);
        mRecycleView = mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = mRootView.findViewById(R.id.swipeLayout);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));// 分割线
        mRecycleView.setAdapter(adapter);
        // Inflated once and reused as the empty view for every failure and error; tvTips inside it
        // carries the message.
        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
            }
        });
        tvTips = tipsView.findViewById(R.id.tipText);
        // Passing the RecyclerView lets the adapter watch scrolling and fire load-more near the
        // end.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                getData(true);
            }
        }, mRecycleView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                CusOrderEntity cusOrderEntity = listDatas.get(position);
                // Status 4 is the code the adapter labels as delivered; those orders show a toast
                // instead of opening the detail screen.
                if(cusOrderEntity.getStatus()!=4){
                    Intent intent=new Intent(getActivity(), CusOrderDetailActivity.class);
                    intent.putExtra("data",cusOrderEntity);
                    // The request code 10030 is matched in onActivityResult to reload the list
                    // when the detail screen reports RESULT_OK.
                    startActivityForResult(intent,10030);
                }else{
                    UIHelper.showToastAsCenter(getActivity(),"订单已送达，不得修改");
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==10030){
            if (resultCode==getActivity().RESULT_OK) {
                // Skips the reload while a refresh spinner is already showing, so two page-0
                // requests don't overlap.
                if (!mSwipeRefreshLayout.isRefreshing()){
                    getData(false);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads each time the fragment is shown again after being hidden, unless a refresh is
        // already running.
        if(!hidden){
            if (!mSwipeRefreshLayout.isRefreshing()){
                getData(false);
            }
        }
    }
    public class MyAdapter extends BaseQuickAdapter<CusOrderEntity, BaseViewHolder> {

        public MyAdapter(@Nullable List<CusOrderEntity> data) {
            super(R.layout.view_cus_order_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CusOrderEntity item) {
            helper.setText(R.id.tv_date,item.getTime());
            helper.setText(R.id.tv_name,item.getDeliverName());
            helper.setText(R.id.tv_order_number,item.getOrderNum());
            helper.setText(R.id.tv_phone,item.getPhone());
            // Status codes other than 1 to 4 leave the status text empty.
            String status="";
            switch (item.getStatus()){
                case 1:
                    status="待发货";
                    break;
                case 2:
                    status="送货中";
                    break;
                case 3:
                    status="已关闭";
                    break;
                case 4:
                    status="已送达";
                    break;
                default:
                    break;
            }
            helper.setText(R.id.tv_status,status);
        }
    }
    private void setData(boolean isLoadMore,List<CusOrderEntity> tempList){
        // The page counter advances even when a load-more reply has no rows.
        curPage++;
        int size = tempList == null ? 0 : tempList.size();
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(tempList);
                adapter.notifyDataSetChanged();
            }
        } else {
            // getData disabled load-more at the start of the reload so a scroll couldn't request a
            // later page mid-refresh; it is turned back on here.
            adapter.setEnableLoadMore(true);
            listDatas = tempList;
            adapter.setNewData(listDatas);
        }
        // With 8 rows, loadMoreComplete lets the next scroll fetch another page; with 5 rows,
        // loadMoreEnd stops further requests.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);//true为显示屏幕填不满后隐藏条目
        } else {
            adapter.loadMoreComplete();
        }
    }

    // 从服务器获取数据
    private void getData(boolean isLoadMore) {
        // Only a full reload disables load-more, restarts at page 0 and shows the spinner;
        // load-more keeps the current page.
        if(!isLoadMore){
            adapter.setEnableLoadMore(false);
            curPage=0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // The page goes out as decimal text; the user fields come from static values on
        // MyApplication and the rest are fixed.
        Map<String,String> map=new HashMap();
        map.put("page",""+curPage);
        map.put("ordCode","");
        map.put("userType",MyApplication.USER_TYPE);
        map.put("revicerName","");
        map.put("userId", MyApplication.USER_ID);
        map.put("ordType","1");
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().dealerOrderList(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data,String message) {
                try {
                    // The spinner stops before parsing, so a parse exception still clears it; the
                    // reply is then handled as a failed request.
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The reply must be JSON array text; anything else throws and is handled by
                    // Failure below.
                    JSONArray array=new JSONArray(data.toString());
                    List<CusOrderEntity> list=new ArrayList<>();
                    for(int i=0;i<array.length();i++){
                        JSONObject json=array.getJSONObject(i);
                        CusOrderEntity entity=new CusOrderEntity();
                        entity.setStatus(json.optInt("ordStatus"));
                        entity.setDeliverName(json.optString("recipients"));
                        Date date = new Date();
                        // ordTime is read as epoch milliseconds and formatted in the device's
                        // default time zone; a missing field gives 0, the epoch start.
                        date.setTime(json.optLong("ordTime"));
                        String times=new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(date);
                        entity.setTime(times);
                        entity.setOrderID(json.optString("ordId"));
                        entity.setPhone(json.optString("iphone"));
                        entity.setOrdShippId(json.optString("ordShippId"));
                        entity.setOrderNum(json.optString("ordCode"));
                        entity.setAddress(json.optString("addr"));
                        list.add(entity);
                    }
                    setData(isLoadMore,list);
                }catch (Exception e){
                    e.printStackTrace();
                    Failure(data, "网络异常");
                }
            }
            @Override
            public void Failure(Object data,String message) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed load-more only ends loading and keeps the rows already shown; a failed
                // reload clears the list and shows the message in the tips view.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                }else{
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(message);
                    adapter.setEmptyView(tipsView);
                }
            }
            @Override
            public void Error(String err) {
                // The tips view is set as the empty view in both cases, so during load-more it
                // only appears if the list is empty; loadMoreFail puts the footer into its failed
                // state.
                mSwipeRefreshLayout.setRefreshing(false);
                tvTips.setText(err);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
            }
        },MyApplication.getLoadingContent(getActivity()),true);
    }

}
