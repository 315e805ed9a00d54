/*
 * Shows a paged list of orders of type 1 for the current user, and turns each order into a header
 * row, one row per product and a footer row with action buttons. getData requests one page, parses
 * the JSON into those rows and hands them to setData. setData either replaces the list on a
 * refresh or appends to it on a load-more, then updates the paging state. A refresh starts when
 * the activity is created, on pull-to-refresh, on a tap of the tips view, when the fragment is
 * shown again, after the detail screen returns OK, and after a cancel or confirm call succeeds.
 * listDatas and the adapter's data are kept as the same list object, and curPage counts the pages
 * loaded since the last refresh.
 */
package com.android.jcj.breedclient2.fragments;

import android.app.Activity;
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

public class FragmentToSend extends BaseFragment {
    private View mRootView;
    /**
     * Same list object the adapter displays. setData reassigns it and passes it to setNewData so
     * the two stay identical, which the item click listener relies on when it indexes this list by
     * adapter position.
     */
    private List<OrderEntity> listDatas = new ArrayList<>();
    private MyAdapter adapter;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View tipsView;
    private TextView tvTips;
    /**
     * Page index for the next request. A refresh resets it to 0 and each successful response
     * raises it by one, so the first load-more asks for page 1. A failed request leaves it
     * unchanged, so a retry asks for the same page again.
     */
    private int curPage;
    /**
     * Compared with the number of rows a page produced, not the number of orders. For example, two
     * orders with one product each give 2 × 3 = 6 rows, which is under 8, so paging ends.
     */
    private int PAGE_SIZE = 8;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.view_fg_all, null, false);
        mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout= (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeLayout);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Built on listDatas, so the adapter shows the same list that the listeners below read.
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        // Becomes the adapter's empty view after a failed load, and tapping it starts a new
        // refresh from page 0.
        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Requests the page held in curPage and appends it to the list.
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
                // Only product rows (type 2) open the detail screen, and taps on header or footer
                // rows do nothing. The detail screen gets the order's header entity, whose item
                // list holds every product of that order.
                if (listDatas.get(position).getType() == 2) {
                    OrderEntity entity = listDatas.get(position).getHeaderEntity();
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("data", entity);
                    // Request code 10030 is matched again in onActivityResult.
                    startActivityForResult(intent, 10030);
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, once the host activity exists.
        getData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10030) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful return from the detail screen reloads from page 0 unless a refresh
                // is already running, so two page-0 requests are not started together.
                if (!mSwipeRefreshLayout.isRefreshing())
                    getData(false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads each time the fragment becomes visible again, with the same guard against a
        // refresh already in progress.
        if (!hidden)
            if (!mSwipeRefreshLayout.isRefreshing())
                getData(false);
    }

    /**
     * Maps the row types 1, 2 and 3 that getData assigns to the header, product and footer
     * layouts.
     */
    public class MyAdapter extends BaseMultiItemQuickAdapter<OrderEntity, BaseViewHolder> {

        public MyAdapter(List<OrderEntity> data) {
            super(data);
            addItemType(1, R.layout.view_order_item_head);
            addItemType(2, R.layout.view_order_item_middle);
            addItemType(3, R.layout.view_order_item_bottom);
        }

        @Override
        protected void convert(final BaseViewHolder helper, final OrderEntity item) {
            // The view type equals the type the row was given in getData, so it picks which fields
            // the row has.
            int itemType = helper.getItemViewType();
            switch (itemType) {
                case 1:
                    helper.setText(R.id.tv_company, item.getSellerName());
                    break;
                case 2:
                    helper.setText(R.id.tv_count, "数量：" + item.getCount());
                    helper.setText(R.id.tv_title, item.getTitle());
                    helper.setText(R.id.tv_price, "单价：" + item.getPrice());
                    // The URL was already built in getData from the image base URL plus the
                    // cleaned image path.
                    MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.iv_icon), item.getImgUrl());
                    break;
                case 3:
                    helper.setText(R.id.tv_total_price, "合计：¥" + item.getTotalPrice());
                    // bottomType comes from the order's "ordStatus". Status 4 and any status
                    // without a case hide the whole action bar.
                    switch (item.getBottomType()) {
                        case 0:// 待付款
                            // Each button's visibility is set explicitly here and in cases 1 and 2
                            // because rows are recycled and would otherwise keep the state of an
                            // earlier order.
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            // One listener class serves every button of the row and tells them
                            // apart by view id.
                            helper.getView(R.id.iv_order_pay).setOnClickListener(new OnClickListen(item));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        case 1:// 待发货
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            // INVISIBLE keeps the confirm button's space in the layout, while GONE
                            // removes the pay button entirely.
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.INVISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
                        case 2:// 待收货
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
                    }
                    break;
                default:
            }
        }
        /**
         * Click handler for one footer row. It keeps that row's entity so the dialogs can read its
         * status and order id.
         */
        private class OnClickListen implements View.OnClickListener {
            private OrderEntity entity;

            public OnClickListen(OrderEntity entity) {
                this.entity = entity;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_order_cancel:
                        // Cancelling depends on status. Unpaid (0) and awaiting shipment (1) ask
                        // for confirmation and then cancel. Already shipped (2) cannot be
                        // cancelled here and offers a phone call instead.
                        switch (entity.getBottomType()) {
                            case 0:
                            case 1:
                                new AlertView("确认取消该订单吗？", null, "取消", new String[]
                                        {"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        // Position 0 is the single entry of the button array
                                        // passed in, so only that button cancels the order.
                                        if (position == 0)
                                            cancelOrder(entity.getOrderID());
                                    }
                                }).setCancelable(false).show();
                                break;
                            case 2:
                                new AlertView("温馨提示", "订单已发货，请与工作人员进行联系", "取消", new String[]
                                        {"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        // Same one-button pattern: only position 0 starts the
                                        // call.
                                        if (position == 0)
                                            MobileUtils.callPhoneActivity(getActivity(), "13300000000", Intent.ACTION_CALL);
                                    }
                                }).setCancelable(false).show();
                                break;
                            default:
                        }
                        break;
                    case R.id.iv_order_confirm:
                        // Receipt is confirmed only after the user presses the single confirm
                        // button in this dialog.
                        new AlertView("确认收货？", null, "取消", new String[]
                                {"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0)
                                    confirmOrder(entity.getOrderID());
                            }
                        }).setCancelable(false).show();
                        break;
                    default:
                }
            }
        }
    }

    /**
     * 取消订单
     */
    private void cancelOrder(String id) {
        // Asks the server to delete the order by id. On success it shows the response body as a
        // toast and reloads from page 0 so the list shows the new state.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrder(id);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object jsonObj, String msg) {
                UIHelper.showToastAsCenter(getActivity(), jsonObj.toString());
                getData(false);
            }

            @Override
            public void Failure(Object jsonObj, String msg) {
                UIHelper.showToastAsCenter(getActivity(), msg);
            }

            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(getActivity(), error);
            }
        }, MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * 订单确认
     */
    private void confirmOrder(String id) {
        // Sends the order id together with the logged-in user id. Success is handled the same way
        // as a cancel: a toast, then a reload from page 0.
        Map<String, String> map = new HashMap<>();
        map.put("ordId", id);
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().confirmOrdEntry(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object jsonObj, String msg) {
                UIHelper.showToastAsCenter(getActivity(), jsonObj.toString());
                getData(false);
            }

            @Override
            public void Failure(Object jsonObj, String msg) {
                UIHelper.showToastAsCenter(getActivity(), msg);
            }

            @Override
            public void Error(String error) {
                UIHelper.showToastAsCenter(getActivity(), error);
            }
        }, MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * Appends a loaded page or replaces the list on refresh, and updates the load-more state.
     */
    private void setData(boolean isLoadMore, List<OrderEntity> list) {
        // Raised even when the page is empty, so curPage moves on after every successful response.
        curPage++;
        // A null list counts as zero rows.
        int size = list == null ? 0 : list.size();
        if (isLoadMore) {
            // An empty appended page leaves the list untouched, but its size of 0 still ends
            // paging below.
            if (size > 0) {
                listDatas.addAll(list);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Re-enables load-more, which getData switched off for the refresh.
            adapter.setEnableLoadMore(true);
            // The parsed list itself becomes the displayed list, so the adapter and listDatas
            // remain one object.
            listDatas = list;
            adapter.setNewData(listDatas);
        }
        // Fewer rows than PAGE_SIZE ends paging, and otherwise the footer returns to ready for the
        // next page. isLoadMore is passed to loadMoreEnd, so an end reached on a first page is
        // signalled differently from one reached on an appended page.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void getData(final boolean isLoadMore) {
        // A refresh turns load-more off so no later-page request can start while page 0 reloads.
        // It also resets the page index and shows the spinner.
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> map = new HashMap<>();
        map.put("cusId", MyApplication.USER_ID);
        map.put("page", "" + curPage);// 当前页码
        map.put("ordType", "1");// 订单类型
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrderList(map);
        MyHttps.getInstance().request(getActivity(), observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object jsonObj, String msg) {
                try {
                    // Stops the spinner before parsing, so it also stops when parsing throws.
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The response body must be a JSON array of orders, or the constructor throws.
                    JSONArray array = new JSONArray(jsonObj.toString());
                    List<OrderEntity> newList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        OrderEntity orderHeaderEntity = new OrderEntity();
                        JSONObject jsonObject = array.getJSONObject(i);
                        orderHeaderEntity.setNumber(jsonObject.optString("ordCode"));
                        // One header row per order. Its status and prices copy the order's fields.
                        orderHeaderEntity.setType(1);
                        orderHeaderEntity.setOrderID(jsonObject.optString("id"));
                        orderHeaderEntity.setBottomType(jsonObject.optInt("ordStatus"));
                        orderHeaderEntity.setTotalPrice(jsonObject.optString("ordPrices"));
                        orderHeaderEntity.setPayPrice(jsonObject.optString("payment"));
                        newList.add(orderHeaderEntity);
                        // Local list that holds only this order's products
                        // and becomes the header's item list.
                        ArrayList<OrderEntity> products = new ArrayList<>();
                        // getJSONArray throws when "prolist" is missing, which sends the whole
                        // page to Failure.
                        JSONArray productArray = jsonObject.getJSONArray("prolist");
                        for (int k = 0; k < productArray.length(); k++) {
                            JSONObject object = productArray.getJSONObject(k);
                            JSONObject vender = object.optJSONObject("vender");
                            // A product without a vender object is read as an empty one, so the
                            // seller name and id become empty strings.
                            if (vender == null) {
                                vender = new JSONObject();
                            }
                            String venderName = vender.optString("name");
                            // Each product overwrites the header's seller, so the header ends up
                            // showing the seller of the order's last product.
                            orderHeaderEntity.setSellerID(vender.optString("id"));
                            orderHeaderEntity.setSellerName(venderName);

                            OrderEntity orderEntity = new OrderEntity();
                            orderEntity.setProductID(object.optString("id"));
                            orderEntity.setContent(object.optString("majorTitle"));
                            orderEntity.setCount(object.optString("col1"));
                            orderEntity.setType(2);
                            // Every "|" is removed before the image base URL is prefixed, e.g.
                            // "a|b.jpg" becomes the base URL followed by "ab.jpg".
                            String imgUrl = object.optString("majorImg").replace("|", "");
                            orderEntity.setImgUrl(MyHttps.getInstance().getImgUrl() + imgUrl);
                            orderEntity.setPrice(object.optDouble("majorPrice"));
                            orderEntity.setTitle(object.optString("majorProName"));
                            orderEntity.setSellCount(object.optString("majorCount"));
                            // majorType is read from the order object, not the product, so all
                            // products of one order get the same type name. A value of 1 picks the
                            // first name, and any other value, including a missing one, picks the
                            // second.
                            int majorType = jsonObject.optInt("majorType");
                            String typeName = "";
                            if (majorType == 1) {
                                typeName = "牛饲料";
                            } else {
                                typeName = "羊饲料";
                            }
                            orderEntity.setSiLiaoType(typeName);
                            orderEntity.setUnit("元/吨");
                            orderEntity.setOrderID(jsonObject.optString("id"));
                            // getJSONObject throws if "cate" is missing. As with the seller, the
                            // header's shop ends up taken from the order's last product.
                            JSONObject cate = object.getJSONObject("cate");
                            orderHeaderEntity.setShopName(cate.optString("cateName"));
                            orderHeaderEntity.setShopID(cate.optString("id"));
                            // Each product row points back to its header, which is what the item
                            // click listener sends to the detail screen.
                            orderEntity.setHeaderEntity(orderHeaderEntity);
                            products.add(orderEntity);
                            newList.add(orderEntity);
                        }
                        orderHeaderEntity.setItemList(products);

                        // Footer row carrying the status and totals that the action bar and the
                        // total-price text need.
                        OrderEntity orderBottomEntity = new OrderEntity();
                        orderBottomEntity.setOrderID(jsonObject.optString("id"));
                        orderBottomEntity.setTotalPrice(jsonObject.optString("ordPrices"));
                        orderBottomEntity.setOrderID(jsonObject.optString("id"));
                        // optInt gives 0 when "ordStatus" is missing, which selects the unpaid
                        // layout with the pay and cancel buttons.
                        orderBottomEntity.setBottomType(jsonObject.optInt("ordStatus"));
                        orderBottomEntity.setPayPrice(jsonObject.optString("payment"));
                        orderBottomEntity.setType(3);
                        newList.add(orderBottomEntity);
                    }
                    // The list is changed only after the whole page has parsed, so a parse error
                    // leaves the shown rows as they were.
                    setData(isLoadMore, newList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is handled as a failure with a generic message. setData is not
                    // reached, so curPage stays the same.
                    Failure(jsonObj, "网络异常");
                }
            }

            @Override
            public void Failure(Object jsonObj, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed load-more only ends paging and keeps the rows already shown. A failed
                // refresh empties the list and shows the tips view with the message, and a tap on
                // that view retries.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String error) {
                // Errors show the tips view with the error text in both refresh and load-more
                // mode; a failed load-more also shows the footer's retry view.
                mSwipeRefreshLayout.setRefreshing(false);
                tvTips.setText(error);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
            }
        }, MyApplication.getLoadingContent(getActivity()), false);
    }
}
