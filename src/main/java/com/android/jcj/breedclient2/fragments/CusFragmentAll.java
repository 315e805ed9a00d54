/*
 * Shows a paged, pull-to-refresh list of dealer orders loaded from the server, and opens an
 * order's detail screen when it is tapped. getData starts either a full reload (page 0, load-more
 * disabled, spinner on) or a next-page request. Its callback parses the JSON array into
 * CusOrderEntity objects and passes them to setData, which replaces or appends to listDatas and
 * tells the adapter whether more pages remain. curPage is shared between these steps and only
 * advances after a response parses. Reloads happen on activity creation, on swipe, on tapping the
 * tips view, on returning from the detail screen with RESULT_OK, and when the fragment is shown
 * again.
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

public class CusFragmentAll extends BaseFragment {

    private View mRootView;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    private List<CusOrderEntity> listDatas = new ArrayList<>();
    /**
     * A response with fewer orders than this is treated as the last page.
     */
    private int PAGE_SIZE = 8;
    /**
     * Page number sent with the next request. It is reset to 0 by a reload and incremented by
     * setData, so a reload asks for page 0 and the following load-more asks for page 1.
     */
    private int curPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.view_fg_all, null, false);
        mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeLayout);

        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with listDatas, and each reload later replaces both the field and the
        // adapter's data with the same parsed list, so position lookups in listDatas match the
        // rows shown.
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecycleView.setAdapter(adapter);

        // Shown as the adapter's empty view with an error message; tapping it retries a full
        // reload.
        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);

        // Bound to mRecycleView so the adapter asks for the next page when the list is scrolled to
        // its end.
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
                CusOrderEntity order = listDatas.get(position);
                // Status 4 is shown as delivered in the adapter; such orders cannot be opened for
                // editing.
                if (order.getStatus() == 4) {
                    UIHelper.showToastAsCenter(getActivity(), "订单已送达，不得修改");
                    return;
                }
                Intent intent = new Intent(getActivity(), CusOrderDetailActivity.class);
                intent.putExtra("data", order);
                // Request code 10030 is matched in onActivityResult to reload the list after the
                // detail screen returns RESULT_OK.
                startActivityForResult(intent, 10030);
            }
        });


        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreateView has built the adapter and views that
        // getData uses.
        getData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reload is skipped while one is already showing the refresh spinner, avoiding a second
        // overlapping request.
        if (requestCode == 10030 && resultCode == getActivity().RESULT_OK)
            if (!mSwipeRefreshLayout.isRefreshing())
                getData(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads each time the fragment becomes visible again, unless a refresh is already
        // running.
        if (!hidden) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                getData(false);
            }
        }
    }

    /**
     * Example: a reload returning 8 orders sets curPage to 1, replaces the list and keeps
     * load-more open, since 8 is not below PAGE_SIZE. A following load-more returning 3 appends
     * them, sets curPage to 2 and ends load-more.
     */
    private void setData(boolean isLoadMore, List<CusOrderEntity> datas) {
        // Incremented even when the page is empty or null.
        curPage++;
        // A null list counts as an empty page, which ends load-more.
        int size = datas == null ? 0 : datas.size();
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(datas);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Re-enables the load-more that getData turned off at the start of the reload.
            adapter.setEnableLoadMore(true);
            listDatas = datas;
            adapter.setNewData(listDatas);
        }
        // Any short page, including an empty one, ends loading; isLoadMore is passed straight
        // through as the library's flag for that footer.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    private TextView tvTips;
    private View tipsView;

    public void getData(boolean isLoadMore) {
        // A reload disables load-more first so a next-page request cannot run alongside it, and
        // restarts paging at 0.
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> map = new HashMap<>();
        // The page is sent as a decimal string like every other parameter.
        map.put("page", curPage + "");//页数
        map.put("ordCode", "");//订单号
        map.put("userType", MyApplication.USER_TYPE);//用户类型
        map.put("revicerName", "");//收货人
        map.put("userId", MyApplication.USER_ID);//用户Id
        map.put("ordType", "0");//订单类型

        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().dealerOrderList(map);
        // The callbacks below capture isLoadMore, so each response is handled as the kind of
        // request that produced it.
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {

            @Override
            public void Success(Object data, String msg) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Expects a JSON array of orders. A parse error leaves curPage unchanged and is
                    // handled as a failed request.
                    JSONArray jsons = new JSONArray(data.toString());
                    List<CusOrderEntity> list = new ArrayList<>();
                    for (int i = 0; i < jsons.length(); i++) {
                        JSONObject json = jsons.getJSONObject(i);
                        CusOrderEntity orderEntity = new CusOrderEntity();
                        orderEntity.setStatus(json.optInt("ordStatus"));
                        orderEntity.setDeliverName(json.optString("recipients"));
                        // Read as epoch milliseconds; a missing field gives 0. The formatter uses
                        // the device's default time zone and locale.
                        long time = json.optLong("ordTime");
                        Date date = new Date();
                        date.setTime(time);
                        orderEntity.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));

                        orderEntity.setOrderID(json.optString("ordId"));
                        orderEntity.setPhone(json.optString("iphone"));
                        orderEntity.setOrdShippId(json.optString("ordShippId"));
                        orderEntity.setOrderNum(json.optString("ordCode"));
                        orderEntity.setAddress(json.optString("addr"));

                        list.add(orderEntity);
                    }
                    setData(isLoadMore, list);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or mapping exception is routed to Failure with a fixed
                    // network-error message.
                    Failure(data, "网络异常");
                }

            }

            @Override
            public void Failure(Object data, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed load-more keeps the rows already shown and only stops loading; a failed
                // reload clears the list and shows the message in the empty view.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    // The list is cleared in place, and that same list is handed back to the
                    // adapter, so the field and the adapter stay in sync.
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                // Both refresh and load-more errors show the message in the tips view; a failed
                // load-more also shows the footer's retry view.
                mSwipeRefreshLayout.setRefreshing(false);
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
            }
        }, MyApplication.getLoadingContent(getActivity()), true);

    }

    /**
     * Binds each CusOrderEntity to one row of the order item layout.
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

            // A status outside 0 to 4 leaves the status text empty.
            String status = "";
            switch (item.getStatus()) {
                case 0:
                    status = "待付款";
                    break;
                case 1:
                    status = "待发货";
                    break;
                case 2:
                    status = "送货中";
                    break;
                case 3:
                    status = "已关闭";
                    break;
                case 4:
                    status = "已送达";
                    break;

            }
            helper.setText(R.id.tv_status, status);

        }
    }
}
