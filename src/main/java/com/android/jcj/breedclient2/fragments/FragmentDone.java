/*
 * Shows a paged list of the user's orders requested with ordType "4", and lets the user cancel,
 * confirm or call about an order from its footer row. getData builds the request through MyHttps
 * and parses the JSON array in its Success callback. Each order becomes a head row (type 1), one
 * row per product (type 2) and a footer row (type 3), and setData either replaces or extends the
 * adapter's list with these rows. Swipe, tapping the tips view, activity creation, a RESULT_OK
 * return from the detail screen and becoming visible again all reload page 0; scrolling to the end
 * loads the next page. The footer buttons open dialogs that call cancelOrder or confirmOrder, and
 * both reload page 0 on success.
 */
package com.android.jcj.breedclient2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * The fragment's fields are shared between getData, setData, the callbacks and the adapter, so a
 * change to one path usually affects the others.
 */
public class FragmentDone extends BaseFragment {
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mRootView;
    private MyAdapter adapter;
    private View tipsView;

    private TextView tvTips;

    /**
     * The list the adapter displays. On a refresh, setData swaps in a new list and hands that same
     * object to setNewData, so the field and the adapter keep pointing at one list. Item clicks
     * index into it by adapter position.
     */
    private List<OrderEntity> listDatas = new ArrayList<>();
    /**
     * The page index sent to the server. getData resets it to 0 on a refresh, and setData adds one
     * after every parsed response. For example, a refresh asks for page 0 and leaves curPage at 1,
     * so the next load-more asks for page 1.
     */
    private int curPage;

    /**
     * Compared with the number of flattened rows, not orders. Two orders with two products each
     * give 2×(1+2+1)=8 rows, so load-more stays open. One order with three products gives 5 rows,
     * so the list ends.
     */
    private int PAGE_SIZE = 8;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.view_fg_all, null, false);

        mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeLayout);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built on listDatas itself, so rows appended to the field show after
        // notifyDataSetChanged.
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        // The empty view used when a load fails or errors. Tapping it retries from page 0.
        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData(false);
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);

        // Fires when scrolling reaches the end while load-more is enabled. getData(true) keeps
        // curPage and does not show the swipe spinner.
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

        // Only product rows (type 2) react to a tap. Each one holds a back reference to its
        // order's head entity, which is sent as the "data" extra. Request code 10030 is matched
        // again in onActivityResult.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (listDatas.get(position).getType() == 2) {
                    OrderEntity orderEntity = listDatas.get(position).getHeaderEntity();
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("data", orderEntity);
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
        // Reloads only for the detail request and RESULT_OK, and not while a refresh is already
        // running, so two page-0 requests don't overlap.
        if (requestCode == 10030 && getActivity().RESULT_OK == resultCode) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                getData(false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads page 0 each time the fragment is shown again after being hidden, unless a
        // refresh is already in progress.
        if (!hidden && !mSwipeRefreshLayout.isRefreshing()) {
            getData(false);
        }
    }

    /**
     * Deletes the order on the server. On success it shows the response text and reloads page 0.
     * Failure and error only show a toast and leave the list as it is.
     */
    private void cancelOrder(String orderId) {
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrder(orderId);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
                    @Override
                    public void Success(Object response, String msg) {
                        UIHelper.showToastAsCenter(getActivity(), response.toString());
                        getData(false);
                    }

                    @Override
                    public void Failure(Object response, String msg) {
                        UIHelper.showToastAsCenter(getActivity(), msg);
                    }

                    @Override
                    public void Error(String msg) {
                        UIHelper.showToastAsCenter(getActivity(), msg);
                    }
                }
                , MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * Sends the order id together with MyApplication.USER_ID. The response handling is the same as
     * in cancelOrder: a toast plus a page-0 reload on success.
     */
    private void confirmOrder(String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("ordId", orderId);
        params.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().confirmOrdEntry(params);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
                    @Override
                    public void Success(Object response, String msg) {
                        UIHelper.showToastAsCenter(getActivity(), response.toString());
                        getData(false);
                    }

                    @Override
                    public void Failure(Object response, String msg) {
                        UIHelper.showToastAsCenter(getActivity(), msg);
                    }

                    @Override
                    public void Error(String msg) {
                        UIHelper.showToastAsCenter(getActivity(), msg);
                    }
                }
                , MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * Merges one parsed page into the adapter and updates the load-more footer from the page's row
     * count.
     */
    private void setData(boolean isLoadMore, List<OrderEntity> list) {
        // Increases even when the page is empty, so curPage always points at the page after the
        // last one received.
        curPage = curPage + 1;
        // A null list counts as zero rows, so the size check below needs no separate null case.
        int length = list == null ? 0 : list.size();
        if (isLoadMore) {
            // On load-more, an empty page adds nothing; only the end state below changes.
            if (length > 0) {
                listDatas.addAll(list);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Re-enables load-more, which getData turned off at the start of the refresh.
            adapter.setEnableLoadMore(true);
            // Replaces the list reference instead of copying into it, so the field must be reset
            // before setNewData for both to match.
            listDatas = list;
            adapter.setNewData(listDatas);
        }

        // A short page means there are no more pages. A full page lets the next scroll request
        // another one.
        if (length < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    /**
     * Requests one page of orders, page 0 when isLoadMore is false, and routes the result to
     * setData or to the failure UI.
     */
    private void getData(final boolean isLoadMore) {
        // A refresh turns off load-more first, so a scroll during the refresh can't start a second
        // request for a stale page number, then resets to page 0 and shows the spinner.
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> params = new HashMap<>();
        params.put("cusId", MyApplication.USER_ID);
        params.put("page", "" + curPage);
        params.put("ordType", "4"); // 已完成
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrderList(params);
        // Unlike cancelOrder and confirmOrder, this request is given the activity and false as its
        // first and last arguments.
        MyHttps.getInstance().request(getActivity(), observable, new BaseObserver.HttpCallBack() {
                    @Override
                    public void Success(Object response, String msg) {
                        try {
                            // The spinner stops before parsing, so a malformed response still ends
                            // the refresh even though it then goes through Failure.
                            mSwipeRefreshLayout.setRefreshing(false);
                            JSONArray jsonArray = new JSONArray(response.toString());
                            List<OrderEntity> list = new ArrayList<>();
                            // Rows are added in the order head, products, footer for each order.
                            // The adapter draws them in list order, so this sequence is what
                            // groups an order's rows together on screen.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                OrderEntity headEntity = new OrderEntity();
                                JSONObject orderItem = jsonArray.getJSONObject(i);
                                headEntity.setNumber(orderItem.optString("ordCode"));
                                headEntity.setType(1);
                                headEntity.setOrderID(orderItem.optString("id"));
                                headEntity.setBottomType(orderItem.optInt("ordStatus"));
                                headEntity.setTotalPrice(orderItem.optString("ordPrices"));
                                headEntity.setPayPrice(orderItem.optString("payment"));// 支付金额
                                list.add(headEntity);

                                List<OrderEntity> orderProducts = new ArrayList<>();
                                // getJSONArray throws if "prolist" is missing. The catch below
                                // then turns the whole page into a failure, not just this order.
                                JSONArray productArray = orderItem.getJSONArray("prolist");
                                for (int j = 0; j < productArray.length(); j++) {
                                    JSONObject proItem = productArray.getJSONObject(j);
                                    // A missing "vender" becomes an empty object, so optString
                                    // returns "" instead of the code failing on null.
                                    JSONObject vender = proItem.optJSONObject("vender");
                                    if (vender == null) {
                                        vender = new JSONObject();
                                    }
                                    String venderName = vender.optString("name");
                                    // The seller and shop fields on the head are rewritten for
                                    // each product, so after the loop the head keeps the values of
                                    // the order's last product.
                                    headEntity.setSellerID(vender.optString("id"));

                                    headEntity.setSellerName(venderName);

                                    OrderEntity productEntity = new OrderEntity();
                                    productEntity.setProductID(proItem.optString("id"));
                                    productEntity.setContent(proItem.optString("majorTitle"));
                                    productEntity.setCount(proItem.optString("col1"));
                                    productEntity.setType(2);
                                    // Every "|" is removed from the stored image path before it is
                                    // appended to the image base URL from MyHttps.
                                    String imgPart = proItem.optString("majorImg").replace("|", "");
                                    productEntity.setImgUrl(MyHttps.getInstance().getImgUrl() + imgPart);
                                    productEntity.setPrice(proItem.optDouble("majorPrice"));
                                    productEntity.setTitle(proItem.optString("majorProName"));
                                    productEntity.setSellCount(proItem.optString("majorCount"));
                                    // The feed type is read from the order, not the product, so
                                    // every product row of one order gets the same label.
                                    int majorType = orderItem.optInt("majorType");
                                    productEntity.setSiLiaoType(majorType == 1 ? "牛饲料" : "羊饲料");
                                    productEntity.setUnit("元/吨");
                                    productEntity.setOrderID(orderItem.optString("id"));
                                    // Unlike "vender", a missing "cate" throws and sends the page
                                    // to the catch block.
                                    JSONObject cate = proItem.getJSONObject("cate");
                                    headEntity.setShopName(cate.optString("cateName"));
                                    headEntity.setShopID(cate.optString("id"));

                                    // This back reference is what the item-click handler opens in
                                    // the detail screen.
                                    productEntity.setHeaderEntity(headEntity);
                                    orderProducts.add(productEntity);
                                    list.add(productEntity);
                                }
                                headEntity.setItemList(orderProducts);

                                // The footer copies the order's id, total, status and payment, so
                                // the adapter can draw the footer buttons from this row alone.
                                OrderEntity footEntity = new OrderEntity();
                                footEntity.setOrderID(orderItem.optString("id"));
                                footEntity.setTotalPrice(orderItem.optString("ordPrices"));
                                footEntity.setOrderID(orderItem.optString("id"));
                                footEntity.setBottomType(orderItem.optInt("ordStatus"));
                                footEntity.setPayPrice(orderItem.optString("payment"));// 支付金额
                                footEntity.setType(3);
                                list.add(footEntity);
                            }
                            setData(isLoadMore, list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Failure(response, "网络异常");
                        }
                    }

                    @Override
                    public void Failure(Object response, String msg) {
                        // On a failed load-more, the list stays as it is and the footer shows the
                        // end state. On a failed refresh, the rows are cleared and the message
                        // appears in the tips view.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (isLoadMore) {
                            adapter.loadMoreEnd();
                        } else {
                            // Clears the shared list in place and passes it to setNewData again,
                            // which leaves the adapter empty so the tips view can show.
                            listDatas.clear();
                            adapter.setNewData(listDatas);
                            tvTips.setText(msg);
                            adapter.setEmptyView(tipsView);
                        }
                    }

                    @Override
                    public void Error(String msg) {
                        // An error always puts its message in the tips view. During load-more it
                        // also marks the footer as failed.
                        mSwipeRefreshLayout.setRefreshing(false);
                        tvTips.setText(msg);
                        adapter.setEmptyView(tipsView);
                        if (isLoadMore) {
                            adapter.loadMoreFail();
                        }
                    }
                }
                , MyApplication.getLoadingContent(getActivity()), false);
    }

    /**
     * The numbers 1, 2 and 3 match the types getData gives the head, product and footer entities,
     * and each one selects its own row layout.
     */
    public class MyAdapter extends BaseMultiItemQuickAdapter<OrderEntity, BaseViewHolder> {
        public MyAdapter(List<OrderEntity> data) {
            super(data);
            addItemType(1, R.layout.view_order_item_head);
            addItemType(2, R.layout.view_order_item_middle);
            addItemType(3, R.layout.view_order_item_bottom);
        }

        @Override
        protected void convert(BaseViewHolder helper, OrderEntity item) {
            // Binds each row by its view type. Head rows show only the seller name; product rows
            // show count, title, price and an image.
            switch (helper.getItemViewType()) {
                case 1:
                    helper.setText(R.id.tv_company, item.getSellerName());
                    break;
                case 2:
                    helper.setText(R.id.tv_count, "数量：" + item.getCount());
                    helper.setText(R.id.tv_title, item.getTitle());
                    helper.setText(R.id.tv_price, "单价：" + item.getPrice());
                    ImageView ivIcon = helper.getView(R.id.iv_icon);
                    // The image is loaded through MyHttps from the full URL built while parsing.
                    MyHttps.getInstance().loadBitmap(ivIcon, item.getImgUrl());
                    break;
                case 3:
                    // The total comes from the footer entity's own copy of the order price.
                    helper.setText(R.id.tv_total_price, "合计：¥" + item.getTotalPrice());
                    // The footer buttons depend on the order status. Each case sets the visibility
                    // of every button it uses, because row views are recycled. Any status without
                    // a case hides the bar, so a recycled view keeps no other order's buttons.
                    switch (item.getBottomType()) {
                        case 0:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setOnClickListener(new OnClickListen(item));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        case 1: // 确认下单
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            //第一个和第二个同时存在，并且占据位置，但是第一个是隐藏的，所以取消的第二个View
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.INVISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper .getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        case 2: // 确认收货
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setOnClickListener(new OnClickListen(item));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        case 4:
                            helper.getView(R.id.layout_bottom).setVisibility(View.GONE);
                            break;
                        default:
                            helper.getView(R.id.layout_bottom).setVisibility(View.GONE);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * One listener class serves both footer buttons and dispatches on the clicked view's id. A
         * new instance is made at each bind, so a recycled row acts on the order it currently
         * shows.
         */
        private class OnClickListen implements View.OnClickListener{
            private OrderEntity entity;
            public OnClickListen(OrderEntity entity){
                this.entity = entity;
            }
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_order_cancel:
                        // 确认下单 或者 已发货 点取消按钮
                        if (entity.getBottomType() == 1 || entity.getBottomType() == 0) {
                            // Status 0 and 1 ask for confirmation and then cancel the order on the
                            // server. Only position 0 of the dialog triggers the request.
                            new AlertView("确认取消该订单吗？", null, "取消"
                                    , new String[]{"确定"}
                                    , null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        cancelOrder(entity.getOrderID());
                                    }
                                }
                            }).setCancelable(false).show();
                        } else if (entity.getBottomType() == 2) {
                            // For status 2, the cancel button doesn't cancel. Position 0 of this
                            // dialog places a phone call through MobileUtils with ACTION_CALL.
                            new AlertView("温馨提示", "订单已发货，请与工作人员进行联系", "取消"
                                    , new String[]{"确定"}
                                    , null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        MobileUtils.callPhoneActivity(getActivity(), "13300000000", Intent.ACTION_CALL);
                                    }
                                }
                            }).setCancelable(false).show();
                        }
                        break;
                    // The confirm button is visible only for status 2. Position 0 of the dialog
                    // sends confirmOrder for this row's order.
                    case R.id.iv_order_confirm:
                        new AlertView("确认收货？", null, "取消"
                                , new String[]{"确定"}
                                , null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    confirmOrder(entity.getOrderID());
                                }
                            }
                        }).setCancelable(false).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
