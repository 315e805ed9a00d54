/*
 * Shows one user's orders requested with ordType "4" as a paged list, with pull-to-refresh and
 * scroll-to-load-more. getData builds the request and parses the JSON array reply into
 * CusOrderEntity objects. setData then either replaces the list (first page) or appends to it
 * (later pages), and tells the adapter whether more pages may follow. curPage is shared state:
 * getData resets it to 0 for a first page and sends it as "page", and only setData advances it
 * after a parsed reply. The first page loads when the activity is created, when the fragment is
 * shown again, and after the detail screen returns RESULT_OK; failures show tipsView, and tapping
 * it retries.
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

/**
 * 订单列表：已送达
 */

public class CusFragmentDone extends BaseFragment {
    private View mRootView;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Backs both the adapter and the click handler; a first-page reply replaces this reference,
     * and setData hands the new list to the adapter so both keep reading the same list.
     */
    private List<CusOrderEntity> listDatas = new ArrayList<>();

    private MyAdapter adapter;
    private View tipsView;
    private TextView tvTips;

    /**
     * Index of the next page to request: 0 when a first-page request starts, then one higher for
     * each reply that setData handles.
     */
    private int curPage;
    /**
     * A reply with fewer orders than this is taken as the last page.
     */
    private int PAGE_SIZE = 8;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.view_fg_all, null, false);
        mRecycleView = mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = mRootView.findViewById(R.id.swipeLayout);

        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts on the same list object as listDatas, which stays empty until the
        // first reply.
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecycleView.setAdapter(adapter);

        // Tip view used as the adapter's empty view on failure or error; tapping it reloads page
        // 0.
        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
            }
        });
        tvTips = tipsView.findViewById(R.id.tipText);

        //加载下一页
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Called by the adapter when the user scrolls to the end while load-more is
                // enabled; it requests the page held in curPage.
                getData(true);
            }
        }, mRecycleView);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //重新加在首页
                getData(false);
            }
        });

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes listDatas, which is the list the adapter is showing.
                CusOrderEntity data = listDatas.get(position);
                // Status 4 orders only get a toast; any other status opens the detail screen,
                // whose OK result reloads this list.
                if (data.getStatus() == 4) {
                    UIHelper.showToastAsCenter(getActivity(), "订单已送达，不得修改");
                } else {
                    Intent intent = new Intent(getActivity(), CusOrderDetailActivity.class);
                    intent.putExtra("data", data);
                    startActivityForResult(intent, 10030);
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
        // Skipped while a refresh is already running, so a second first-page request is not
        // started on top of it.
        if (requestCode == 10030 && resultCode == getActivity().RESULT_OK) {
            //详情页返回成功后刷新列表
            if (!mSwipeRefreshLayout.isRefreshing()) {
                getData(false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads the first page each time the fragment becomes visible again, unless a refresh is
        // already in progress.
        if (!hidden) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                getData(false);
            }
        }
    }

    /**
     * 设置数据
     */
    private void setData(boolean isLoadMore, List<CusOrderEntity> data) {
        // Advancing only here, after parsing succeeded, means a failed request is retried with the
        // same page number. Example: a first page of 8 orders leaves curPage at 1, so the next
        // load-more sends page=1.
        curPage++;
        int size = data == null ? 0 : data.size();
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(data);
                adapter.notifyDataSetChanged();
            }
        } else {
            //如果是首页
            adapter.setEnableLoadMore(true);
            // The reply list replaces the old one instead of being copied into it; the click
            // handler reads from it from now on.
            listDatas = data;
            adapter.setNewData(listDatas);
        }
        // Example: 8 orders equals PAGE_SIZE, so load-more stays available; 3 orders, or 0 for a
        // null list, is fewer, so loadMoreEnd marks the list as complete and no further page is
        // requested.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    /**
     * 请求网络获取数据
     */
    private void getData(final boolean isLoadMore) {
        // A first-page load turns load-more off so scrolling can't request page 1 while page 0
        // reloads; setData turns it back on only after a successful parse, so it stays off after a
        // failed first page.
        if (!isLoadMore) {
            //因为加载首页时候才会有下拉刷新
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        Map<String, String> map = new HashMap<>();
        // Sends the current curPage, so for a first page this must come after the reset above.
        map.put("page", curPage + "");
        map.put("ordCode", "");
        map.put("userType", MyApplication.USER_TYPE);
        map.put("revicerName", "");
        map.put("userId", MyApplication.USER_ID);
        // ordType 4 is what separates this request from the one in CusFragmentTake, which sends 2;
        // ordCode and revicerName are sent empty.
        map.put("ordType", "4");

        Observable<Object> objectObservable = MyHttps.getInstance().getRetrofitService().dealerOrderList(map);
        // Success receives the raw reply, whose toString must be a JSON array of order objects;
        // anything else throws into the catch below.
        MyHttps.getInstance().request(this, objectObservable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String msg) {
                try {
                    // Cleared before parsing so a parse exception still stops the spinner. On an
                    // exception setData is skipped, leaving curPage unchanged, and the reply is
                    // handled as a failed request.
                    mSwipeRefreshLayout.setRefreshing(false);
                    //解析
                    JSONArray jsonArray = new JSONArray(response.toString());
                    List<CusOrderEntity> data = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CusOrderEntity bean = new CusOrderEntity();
                        bean.setStatus(jsonObject.optInt("ordStatus"));
                        bean.setDeliverName(jsonObject.optString("recipients"));
                        Date date = new Date();
                        // optLong gives 0 when ordTime is missing, so such an order shows the
                        // epoch formatted in the device's default time zone.
                        date.setTime(jsonObject.optLong("ordTime"));
                        bean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                        bean.setOrderID(jsonObject.optString("ordId"));
                        bean.setPhone(jsonObject.optString("iphone"));
                        bean.setOrdShippId(jsonObject.optString("ordShippId"));
                        bean.setOrderNum(jsonObject.optString("ordCode"));
                        bean.setAddress(jsonObject.optString("addr"));

                        data.add(bean);
                    }
                    setData(isLoadMore, data);

                } catch (Exception e) {
                    e.printStackTrace();
                    Failure(response, "网络异常");
                }
            }

            @Override
            public void Failure(Object response, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed load-more ends paging but keeps the orders already shown; a failed
                // first page empties the list and shows msg in the tip view.
                if (isLoadMore) {
                    //加载更多失败
                    adapter.loadMoreEnd();
                } else {
                    //数据置空
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                // Error updates the tip text on both paths; a load-more is marked failed rather
                // than ended, so paging is not closed off as it is in Failure.
                mSwipeRefreshLayout.setRefreshing(false);
                //加载错误
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }

            }
        }, MyApplication.getLoadingContent(getActivity()), true);

    }

    /**
     * Binds one CusOrderEntity per row into the view_cus_order_item layout.
     */
    public class MyAdapter extends BaseQuickAdapter<CusOrderEntity, BaseViewHolder> {

        public MyAdapter(@Nullable List<CusOrderEntity> data) {
            super(R.layout.view_cus_order_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CusOrderEntity item) {
            helper.setText(R.id.tv_date, item.getTime());
            helper.setText(R.id.tv_name, item.getDeliverName());
            helper.setText(R.id.tv_order_number, item.getOrderNum());
            helper.setText(R.id.tv_phone, item.getPhone());
            String status = "";
            // Only statuses 1, 2 and 4 get a label; any other value, including the 0 that optInt
            // gives for a missing ordStatus, leaves the status text empty.
            switch (item.getStatus()) {
                case 1:
                    status = "待发货";
                    break;
                case 2:
                    status = "送货中";
                    break;
                case 4:
                    status = "已送达";
                    break;
            }
            helper.setText(R.id.tv_status, status);
        }
    }
}
