/*
 * Shows the orders of the user id held in MyApplication, filtered to one fixed order type, as a
 * paged list with pull-to-refresh, and lets the user confirm receipt of or cancel an order from
 * its footer row. getData requests one page from the order service and flattens each order into a
 * header row, one row per product and a footer row. setData then either replaces listDatas or
 * appends to it, and listDatas is the list the adapter shows. Refresh, first display, re-showing
 * the fragment and a successful return from the detail screen all restart at page 0, while
 * scrolling to the end fetches the next page; a successful cancel or confirm also reloads from
 * page 0.
 */
package com.android.jcj.breedclient2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.activitys.OrderDetailActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseFragment;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.MobileUtils;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.OrderEntity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the paging state in curPage and the displayed rows in listDatas, and reuses one tips view
 * as the adapter's empty view for failures.
 */
public class FragmentTake extends BaseFragment {
    private View mRootView;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    /**
     * Must stay the same list object the adapter holds, because the item click handler indexes it
     * with adapter positions; setData and Failure keep the two in step by passing it to setNewData
     * after reassigning or clearing it.
     */
    private List<OrderEntity> listDatas = new ArrayList<>();
    private TextView tvTips;
    /**
     * Empty view shown when a request fails; tapping it reloads from page 0, so it doubles as a
     * retry button.
     */
    private View tipsView;
    /**
     * Next page number to request; reset to 0 before a refresh and advanced only in setData, so a
     * failed page is requested again on the next attempt.
     */
    private int curPage;

    /**
     * Compared with the number of flattened rows a page produced, not the number of orders: one
     * order with two products gives 4 rows, which is below 8 and ends paging.
     */
    private int PAGE_SIZE = 8;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.view_fg_all, null, false);
        mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeLayout);

        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData(false);
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);

        // Fires when the list is scrolled to its end while load-more is enabled; getData(false)
        // disables it for the length of a refresh, so a refresh and a next-page load do not run at
        // the same time.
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

        // Only product rows (type 2) open the detail screen; header and footer taps do nothing.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if(listDatas.get(position).getType() == 2){
                    // Product rows carry a reference to their order's header entity, whose item
                    // list holds all of that order's product rows, so the detail screen receives
                    // the whole order.
                    OrderEntity entity = listDatas.get(position).getHeaderEntity();
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("data",entity);
                    // The request code 10030 is matched in onActivityResult to reload after the
                    // detail screen reports a change.
                    startActivityForResult(intent,10030);
                }

            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, run once the host activity exists so that getActivity() is available to the
        // request.
        getData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==10030){
            if (resultCode==getActivity().RESULT_OK){
                // getData(false) turns the spinner on, so skipping the reload while it is spinning
                // avoids a second request for page 0.
                if (!mSwipeRefreshLayout.isRefreshing()){
                    getData(false);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads each time the fragment becomes visible again, so orders changed elsewhere are
        // shown.
        if (!hidden){
            if (!mSwipeRefreshLayout.isRefreshing()){
                getData(false);
            }
        }
    }

    /**
     * Sends the delete request for one order; on success the server's returned data is shown as a
     * toast and the list restarts from page 0.
     */
    private void cancelOrder(String orderID){
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrder(orderID);
        MyHttps.getInstance().request(FragmentTake.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                UIHelper.showToastAsCenter(getActivity(), data.toString());
                getData(false);
            }

            @Override
            public void Failure(Object data, String msg) {
                UIHelper.showToastAsCenter(getActivity(), msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(getActivity(), msg);
            }
        }, MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * Sends the receipt confirmation with the order id and the user id; success is handled like
     * cancelOrder, with a toast and a reload from page 0.
     */
    private void confirmOrder(String ordID) {
        Map<String, String > requestBody = new HashMap<>();
        requestBody.put("ordId", ordID);
        requestBody.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().confirmOrdEntry(requestBody);
        MyHttps.getInstance().request(FragmentTake.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                UIHelper.showToastAsCenter(getActivity(), data.toString());
                getData(false);
            }

            @Override
            public void Failure(Object data, String msg) {
                UIHelper.showToastAsCenter(getActivity(), msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(getActivity(), msg);
            }
        }, MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * Advances curPage after every successful page, including an empty one, so the next load-more
     * asks for the following page.
     */
    private void setData(boolean isLoadMore, List<OrderEntity> datas) {
        curPage++;
        int size = datas == null?0:datas.size();

        // A load-more page with no rows leaves the list untouched, and only the end-of-data state
        // below changes.
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(datas);
                adapter.notifyDataSetChanged();
            }
        } else {
            // A refresh replaces the whole list and turns load-more back on, after getData
            // switched it off.
            adapter.setEnableLoadMore(true);
            listDatas = datas;
            adapter.setNewData(listDatas);
        }
        // A page shorter than PAGE_SIZE rows is taken as the last one, so load-more stops until
        // the next refresh re-enables it.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void getData(final boolean isLoadMore) {
        // Only a refresh resets paging and shows the spinner; a load-more keeps curPage as setData
        // left it.
        if(!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> option = new HashMap<>();
        option.put("cusId", MyApplication.USER_ID);
        option.put("page", curPage + "");
        // The order type is fixed at 2 for this list, and the page number is sent as a decimal
        // string.
        option.put("ordType", "2");

        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrderList(option);
        MyHttps.getInstance().request(getActivity(), observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                try {
                    // Stopped before parsing so the spinner also stops when parsing throws.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray jsonArray = new JSONArray(data.toString());

                    List<OrderEntity> orderEntities = new ArrayList<>();

                    // Each order adds rows in this order: header (type 1), its products (type 2),
                    // then footer (type 3); an order with 3 products adds 5 rows.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        OrderEntity entity = new OrderEntity();

                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        String code=itemObject.optString("ordCode");
                        entity.setNumber(code);
                        entity.setType(1);
                        entity.setOrderID(itemObject.optString("id"));

                        entity.setBottomType(itemObject.optInt("ordStatus"));
                        entity.setTotalPrice(itemObject.optString("ordPrices") );
                        entity.setPayPrice(itemObject.optString("payment"));

                        orderEntities.add(entity);
                        List<OrderEntity> itemList = new ArrayList<>();

                        // getJSONArray throws when prolist is missing, which sends the whole page
                        // to Failure instead of skipping that order.
                        JSONArray productArray = itemObject.getJSONArray("prolist");

                        for(int j=0;j<productArray.length();j++){
                            JSONObject productObject = productArray.getJSONObject(j);
                            // A missing vender object is replaced by an empty one, so the seller
                            // id and name become empty strings rather than throwing.
                            JSONObject venderObject = productObject.optJSONObject("vender");
                            if(venderObject == null){
                                venderObject = new JSONObject();
                            }
                            String name= venderObject.optString("name");
                            entity.setSellerID(venderObject.optString("id"));
                            // Seller and shop are written to the shared header on every product,
                            // so the header keeps the values of the last product.
                            entity.setSellerName(name);

                            OrderEntity productEntity = new OrderEntity();
                            productEntity.setProductID(productObject.optString("id"));
                            productEntity.setContent(productObject.optString("majorTitle"));
                            productEntity.setCount(productObject.optString("col1"));
                            productEntity.setType(2);
                            // Every "|" character is removed from the image path before it is
                            // appended to the image base URL from MyHttps.
                            String url = productObject.optString("majorImg").replace("|","");
                            productEntity.setImgUrl(MyHttps.getInstance().getImgUrl() + url);
                            productEntity.setPrice(productObject.optDouble("majorPrice"));
                            productEntity.setTitle(productObject.optString("majorProName"));
                            productEntity.setSellCount(productObject.optString("majorCount"));
                            // The feed label depends on majorType read from the order object, not
                            // from the product, and is the first label only when that value is 1.
                            productEntity.setSiLiaoType(itemObject.optInt("majorType") == 1?"牛饲料":"羊饲料");
                            productEntity.setUnit("元/吨");
                            productEntity.setOrderID(itemObject.optString("id"));

                            // Unlike vender, cate is required; getJSONObject throws when it is
                            // absent.
                            JSONObject shopObject= productObject.getJSONObject("cate");

                            entity.setShopName(shopObject.optString("cateName"));
                            entity.setShopID(shopObject.optString("id"));
                            productEntity.setHeaderEntity(entity);
                            itemList.add(productEntity);
                            orderEntities.add(productEntity);
                        }
                        // Set after the loop, so the header's item list holds every product row of
                        // this order.
                        entity.setItemList(itemList);


                        // The footer copies the order's id, total, payment and status, and the
                        // adapter uses that status to choose the footer's buttons.
                        OrderEntity footEntity = new OrderEntity();
                        footEntity.setOrderID(itemObject.optString("id"));
                        footEntity.setTotalPrice(itemObject.optString("ordPrices"));
                        footEntity.setOrderID(itemObject.optString("id"));
                        footEntity.setBottomType(itemObject.optInt("ordStatus"));
                        footEntity.setPayPrice(itemObject.optString("payment"));

                        footEntity.setType(3);

                        orderEntities.add(footEntity);
                    }

                    setData(isLoadMore, orderEntities);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed data is handled like a server failure, with a fixed message, so a
                    // refresh ends with an empty list and the tips view.
                    Failure(data, "网络异常");

                }

            }

            @Override
            public void Failure(Object data, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed next page just ends paging; the rows already loaded stay.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    // Clears the list in place so the adapter, which holds the same object, shows
                    // the empty tips view with the server's message.
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                // Stops the spinner and sets the empty view; the current rows are left as they
                // are, and a failed load-more shows the footer's retry view.
                mSwipeRefreshLayout.setRefreshing(false);
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
            }
        }, MyApplication.getLoadingContent(getActivity()), false);
    }



    /**
     * Renders the flattened rows; the row types 1, 2 and 3 built in getData select the header,
     * product and footer layouts.
     */
    public class MyAdapter extends BaseMultiItemQuickAdapter<OrderEntity, BaseViewHolder> {

        public MyAdapter(List<OrderEntity> data) {
            super(data);
            addItemType(1, R.layout.view_order_item_head);
            addItemType(2, R.layout.view_order_item_middle);
            addItemType(3, R.layout.view_order_item_bottom);
        }

        @Override
        protected void convert(BaseViewHolder helper, final OrderEntity item) {
            switch (helper.getItemViewType()) {
                case 1:
                    helper.setText(R.id.tv_company,  item.getSellerName());
                    break;
                case 2:
                    // Product rows show count, title, unit price and an image loaded through
                    // MyHttps from the URL built in getData.
                    helper.setText(R.id.tv_count,  "数量：" + item.getCount());
                    helper.setText(R.id.tv_title,  item.getTitle());
                    helper.setText(R.id.tv_price,    "单价：" + item.getPrice());
                    MyHttps.getInstance().loadBitmap(helper.<ImageView>getView(R.id.iv_icon), item.getImgUrl());
                    break;
                case 3:
                    helper.setText(R.id.tv_total_price, "合计：¥" + item.getTotalPrice());



                    // Row views are reused across positions, so each status case sets the
                    // visibility of every button it depends on. A new listener bound to this
                    // footer's entity is attached each time a row is bound.
                    switch (item.getBottomType()){
                        case 0:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);

                            helper.getView(R.id.iv_order_pay).setOnClickListener(new OnClickListen(item));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        // Status 1 keeps only cancel; confirm is INVISIBLE instead of GONE, so it
                        // still takes up its space in the layout.
                        case 1:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.INVISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);

                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));

                            break;
                        case 2:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);

                            helper.getView(R.id.iv_order_confirm).setOnClickListener(new OnClickListen(item));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        // Status 3 offers only confirm, and cancel is INVISIBLE so the layout
                        // keeps its spacing.
                        case 3:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.INVISIBLE);

                            helper.getView(R.id.iv_order_confirm).setOnClickListener(new OnClickListen(item));
                            break;
                        // Status 4 hides the whole button bar.
                        case 4:
                            helper.getView(R.id.layout_bottom).setVisibility(View.GONE);
                            break;

                    }
                    break;
            }
        }

        /**
         * Keeps the footer entity of the row it was bound to and chooses its action from the id of
         * the tapped view.
         */
        private class OnClickListen implements View.OnClickListener{
            private OrderEntity entity;

            public OnClickListen(OrderEntity entity) {
                this.entity = entity;
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.iv_order_confirm:
                        new AlertView("确认收货？", null, "取消",
                                new String[]{"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                // Position 0 is the single confirm button in the dialog's button
                                // array; the cancel button does nothing.
                                if(position == 0){
                                    Log.e("lp","确认收货  " + entity.getOrderID());
                                    confirmOrder(entity.getOrderID());
                                }
                            }
                        }).setCancelable(false).show();
                        break;
                    case R.id.iv_order_cancel:
                        // Cancelling is offered only for status 0 and 1; for status 2 the same
                        // button shows the shipped notice with a call option.
                        int type = entity.getBottomType();
                        // The status is read from the entity captured when the row was bound, so
                        // it reflects the last loaded page, not the server's current state.
                        if(type == 1 || type == 0){
                            new AlertView("确认取消该订单吗？", null, "取消",
                                    new String[]{"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if(position == 0){
                                        cancelOrder(entity.getOrderID());
                                    }
                                }
                            }).setCancelable(false).show();
                        }else if(type == 2){  // shipped: the cancel button offers a phone call instead
                            new AlertView("温馨提示", "订单已发货，请与工作人员进行联系", "取消",
                                    new String[]{"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // The call is placed only when the single confirm button, at
                                    // position 0, is tapped.
                                    if(position == 0){
                                        MobileUtils.callPhoneActivity(getActivity(),
                                                "13300000000",Intent.ACTION_CALL);
                                    }
                                }
                            }).setCancelable(false).show();
                        }
                        break;
                }
            }
        }
    }

}
