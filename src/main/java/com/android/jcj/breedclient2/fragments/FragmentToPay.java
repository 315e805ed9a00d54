/*
 * Shows the user's orders of ordType "0" as a paged, pull-to-refresh list, flattening each order
 * into one header row, one row per product and one bottom row that carries the action buttons.
 * getData requests a page using the shared curPage counter. Its callback turns the JSON into
 * OrderEntity rows and hands them to setData, which either replaces listDatas (the list the
 * adapter displays) or appends to it. Taps on the bottom-row buttons open dialogs that call
 * cancelOrder or confirmOrder, or they start the payment screen. A successful cancel or confirm,
 * an OK result from the detail or payment screen, and the fragment becoming visible again all
 * reload from page 0.
 */
package com.android.jcj.breedclient2.fragments;

import android.app.Activity;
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
import com.android.jcj.breedclient2.activitys.PayActivity;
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
 * 待付款界面
 */
public class FragmentToPay extends BaseFragment {
    private View      mRootView;
    private RecyclerView      mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    /**
     * Row list shared with the adapter. The constructor, setData and Failure all pass this same
     * object to it, and the item click listener reads positions from it, so a refresh must
     * reassign this field and hand it to the adapter together.
     */
    private List<OrderEntity> listDatas = new ArrayList<>();
    private TextView tvTips;
    private View tipsView;
    /**
     * Index of the next page to request. getData(false) resets it to 0 and setData increments it
     * after each parsed response, so a failed load-more asks for the same page again.
     */
    private int curPage;
    /**
     * Compared in setData with the number of rows built for a page, which counts header and bottom
     * rows as well as products, not with the number of orders.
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
        // Used as the adapter's empty view when a page-0 load fails or errors, and tapping it
        // retries from page 0.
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
                // Called by the adapter when the list nears its end; it appends the page at
                // curPage without resetting anything.
                getData(true);
            }
        }, mRecycleView);
        //下拉刷新
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only product rows (type 2) open the detail screen, and they send their order's
                // header entity rather than the product. Request code 10030 is matched in
                // onActivityResult so the list reloads when that screen returns OK.
                if (listDatas.get(position).getType() == 2) {
                    OrderEntity headerEntity = listDatas.get(position).getHeaderEntity();
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("data", headerEntity);
                    startActivityForResult(intent, 10030);
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, run once the host activity exists, because getData and its callbacks use
        // getActivity().
        getData(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads when the fragment is shown again. It is skipped while the refresh indicator is
        // on, which getData(false) turns on and only its callbacks turn off.
        if (!hidden && !mSwipeRefreshLayout.isRefreshing()) {
            getData(false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10030 is used for the detail screen and 10123 for the payment screen, and an OK result
        // from either reloads page 0.
        if (requestCode == 10030 || requestCode == 10123) {
            if (Activity.RESULT_OK == resultCode) {
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    getData(false);
                }
            }
        }
    }

    //取消订单
    private void cancelOrder(String id) {
        // Sends only the order id to delOrder. On success the response text is shown as a toast
        // and the list reloads from page 0, so the rows are rebuilt from the server's data.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrder(id);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String Message) {
                UIHelper.showToastAsCenter(getActivity(), response.toString());
                getData(false);
            }

            @Override
            public void Failure(Object response, String Message) {
                UIHelper.showToastAsCenter(getActivity(), Message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(getActivity(), message);
            }
        }, MyApplication.getLoadingContent(getActivity()), true);
    }

    //确认订单
    private void confirmOrder(final String id) {
        // The request body pairs the order id with the user id held in MyApplication. On success
        // the list reloads from page 0, the same as in cancelOrder.
        Map<String, String> map = new HashMap<>();
        map.put("ordId", id);
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().confirmOrdEntry(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String Message) {
                UIHelper.showToastAsCenter(getActivity(), response.toString());
                getData(false);
            }

            @Override
            public void Failure(Object response, String Message) {
                UIHelper.showToastAsCenter(getActivity(), Message);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(getActivity(), message);
            }
        }, MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * Maps each row type to its layout: 1 for the order header, 2 for a product and 3 for the
     * bottom bar. getData sets these types while parsing.
     */
    public class MyAdapter extends BaseMultiItemQuickAdapter<OrderEntity, BaseViewHolder> {

        public MyAdapter(List<OrderEntity> datas) {
            super(datas);
            addItemType(1, R.layout.view_order_item_head);
            addItemType(2, R.layout.view_order_item_middle);
            addItemType(3, R.layout.view_order_item_bottom);
        }

        @Override
        protected void convert(BaseViewHolder helper, OrderEntity item) {
            switch (helper.getItemViewType()) {
                case 1://第一行
                    // The header's seller name comes from the last product parsed for that order,
                    // and it stays unset if the order has no products.
                    helper.setText(R.id.tv_company, item.getSellerName());
                    break;
                case 2://第二行
                    helper.setText(R.id.tv_count, "数量：" + item.getCount());
                    helper.setText(R.id.tv_title, item.getTitle());
                    helper.setText(R.id.tv_price, "单价：" + item.getPrice());
                    // The image URL was already built in getData from the image base URL and the
                    // cleaned majorImg value.
                    MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.iv_icon), item.getImgUrl());
                    break;
                case 3://第三行
                    helper.setText(R.id.tv_total_price, "合计：" + "¥" + item.getTotalPrice());
                    int bottomType = item.getBottomType();
                    // bottomType holds ordStatus. 0 shows pay and cancel; 1 shows only cancel,
                    // with confirm kept invisible so it holds its space; 2 shows confirm and
                    // cancel; 4 and other values hide the bar, so a recycled view keeps no other
                    // order's buttons.
                    switch (bottomType) {
                        case 0:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            // A new listener that holds this item is set on each bind, so a
                            // recycled view's buttons act on the order shown now.
                            helper.getView(R.id.iv_order_pay).setOnClickListener(new OnClickListen(item));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(item));
                            break;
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
                        case 4:
                            helper.getView(R.id.layout_bottom).setVisibility(View.GONE);
                            break;
                        default:
                            helper.getView(R.id.layout_bottom).setVisibility(View.GONE);
                            break;
                    }
                    break;

            }
        }

        /**
         * Holds the row whose buttons were bound. The tapped view's id picks the action, and the
         * bottom row's copy of ordStatus decides what cancel does.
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
                        // Cancelling is offered only for status 0 or 1. Status 2 shows a notice
                        // that can phone a fixed number instead, and any other status does nothing
                        // here; convert hides the bar for those statuses anyway.
                        int bottomType = entity.getBottomType();
                        if (bottomType == 1 || bottomType == 0) {
                            new AlertView("确认取消该订单吗？", null, "取消", new String[]{"确定"}, null,
                                    getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        cancelOrder(entity.getOrderID());
                                    }
                                }
                            }).setCancelable(false).show();
                        } else if (bottomType == 2) {
                            new AlertView("温馨提示", "订单已发货，请与工作人员进行联系", "取消", new String[]{"确定"}, null,
                                    getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        // ACTION_CALL places the call directly rather than opening
                                        // the dialer, which on Android needs the CALL_PHONE
                                        // permission.
                                        MobileUtils.callPhoneActivity(getActivity(), "13300000000", Intent.ACTION_CALL);
                                    }
                                }
                            }).setCancelable(false).show();
                        }
                        break;
                    case R.id.iv_order_confirm:
                        new AlertView("确认收货？", null, "取消", new String[]{"确定"}, null,
                                getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    Log.e("lp", "确认收货  " + entity.getOrderID());
                                    // Sends the confirm request for this order, and that request
                                    // reloads the list on success.
                                    confirmOrder(entity.getOrderID());
                                }
                            }
                        }).setCancelable(false).show();
                        break;
                    case R.id.iv_order_pay:
                        // 跳转支付界面
                        Intent intent = new Intent(getActivity(), PayActivity.class);
                        // The payment screen receives the payable amount (the "payment" field)
                        // under the key "totalPrice", not the order total, along with the expiry
                        // time. Result code 10123 reloads the list on OK.
                        intent.putExtra("orderId", entity.getOrderID());
                        intent.putExtra("totalPrice", entity.getPayPrice());
                        intent.putExtra("time", entity.getExpireTime());
                        startActivityForResult(intent, 10123);
                        break;
                }
            }
        }
    }

    private void setData(boolean isLoadMore, List<OrderEntity> list) {
        // Counts every parsed response, even an empty one, so the next load-more asks for the
        // following page.
        curPage++;
        // The size counts flattened rows. For example, two orders with one product each give 2 × 3
        // = 6 rows.
        int size = list == null ? 0 : list.size();
        if (isLoadMore) {
            if (size > 0) {
                this.listDatas.addAll(list);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Re-enables the load-more that getData(false) switched off, and replaces all rows
            // with the new page.
            adapter.setEnableLoadMore(true);
            this.listDatas = list;
            adapter.setNewData(this.listDatas);
        }

        // With the 6-row example, 6 < 8 ends load-more. Three such orders give 9 rows, so
        // loadMoreComplete keeps load-more open for page curPage.
        if (size < PAGE_SIZE) {//数据加载完了
            adapter.loadMoreEnd(isLoadMore);
        } else {//可能还有数据
            adapter.loadMoreComplete();
        }
    }


    //请求数据
    private void getData(final boolean isLoadMore) {
        // A refresh turns off load-more before resetting curPage to 0, so a load-more cannot start
        // while page 0 is loading. setData turns load-more back on.
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        Map map = new HashMap();
        map.put("cusId", MyApplication.USER_ID);//用户id
        // The page number is sent as a string, and ordType "0" selects the orders this screen
        // lists.
        map.put("page", curPage + "");
        map.put("ordType", "0");
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrderList(map);
        MyHttps.getInstance().request(getActivity(), observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String Message) {
                try {
                    // Stops the indicator before parsing starts, so it is already off if parsing
                    // throws; Failure stops it again.
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The response text is expected to be a JSON array with one object per order.
                    JSONArray jsonArray = new JSONArray(response.toString());
                    ArrayList<OrderEntity> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        OrderEntity header = new OrderEntity();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        header.setNumber(obj.optString("ordCode"));//订单号
                        header.setType(1);
                        header.setOrderID(obj.optString("id"));
                        // ordStatus is stored as bottomType on both the header row and the bottom
                        // row. convert and the button listener read the bottom row's copy.
                        header.setBottomType(obj.optInt("ordStatus"));
                        header.setTotalPrice(obj.optString("ordPrices"));//总价
                        header.setExpireTime(obj.optLong("expireTime"));
                        header.setPayPrice(obj.optString("payment"));//实际支付的价钱
                        list.add(header);
                        ArrayList<OrderEntity> subItems = new ArrayList<>();
                        // "prolist" is required. getJSONArray throws if it is missing, which sends
                        // the whole page to Failure with a fixed message and discards the rows
                        // built so far.
                        JSONArray prolist = obj.getJSONArray("prolist");

                        for (int j = 0; j < prolist.length(); j++) {
                            JSONObject product = prolist.getJSONObject(j);
                            JSONObject vender = product.optJSONObject("vender");
                            // A missing vender object is replaced by an empty one, so optString
                            // gives empty strings for the seller name and id.
                            if (vender == null) {
                                vender = new JSONObject();
                            }
                            String venderName = vender.optString("name");
                            String venderId = vender.optString("id");
                            // The header's seller and shop fields are overwritten for every
                            // product, so the last product in prolist wins.
                            header.setSellerID(venderId);
                            header.setSellerName(venderName);
                            OrderEntity entity = new OrderEntity();
                            entity.setProductID(product.optString("id"));
                            entity.setContent(product.optString("majorTitle"));
                            entity.setCount(product.optString("col1"));
                            entity.setType(2);
                            String majorImg = product.optString("majorImg");
                            // Removes every "|" and then adds the image base URL in front; for
                            // example, "a|b.jpg" becomes the base URL followed by "ab.jpg".
                            majorImg = majorImg.replace("|", "");
                            entity.setImgUrl(MyHttps.getInstance().getImgUrl() + majorImg);
                            entity.setPrice(product.optDouble("majorPrice"));
                            entity.setTitle(product.optString("majorProName"));
                            entity.setSellCount(product.optString("majorCount"));//总共数量
                            // majorType is read from the order object, not the product, so all
                            // products of one order get the same label. A value of 1 gives the
                            // first label, and any other value, including a missing one (0), gives
                            // the second.
                            int type = obj.optInt("majorType");
                            entity.setSiLiaoType(type == 1 ? "牛饲料" : "羊饲料");
                            entity.setUnit("元/吨");
                            entity.setOrderID(obj.optString("id"));
                            // "cate" is required, and a missing one throws JSONException exactly
                            // as a missing "prolist" does.
                            JSONObject cateJo = product.getJSONObject("cate");
                            String cateName = cateJo.optString("cateName");
                            String cateId = cateJo.optString("id");
                            header.setShopName(cateName);
                            header.setShopID(cateId);
                            // Links the product row to its order's header, which the item click
                            // listener sends to the detail screen.
                            entity.setHeaderEntity(header);
                            subItems.add(entity);
                            list.add(entity);
                        }
                        header.setItemList(subItems);
                        // The bottom row repeats the order fields that convert and the buttons
                        // use: id, status, total, payable amount and expiry time.
                        OrderEntity bottom = new OrderEntity();
                        bottom.setOrderID(obj.optString("id"));
                        bottom.setTotalPrice(obj.optString("ordPrices"));
                        bottom.setOrderID(obj.optString("id"));
                        bottom.setBottomType(obj.optInt("ordStatus"));
                        bottom.setExpireTime(obj.optLong("expireTime"));
                        bottom.setPayPrice(obj.optString("payment"));//实际支付的价钱
                        bottom.setType(3);
                        list.add(bottom);
                    }
                    setData(isLoadMore, list);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parsing errors take the Failure path with a fixed network-error message. For
                    // a refresh, this clears the list and shows the tip view.
                    Failure(response, "网络异常");
                }
            }

            @Override
            public void Failure(Object response, String Message) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed load-more ends loading but keeps the rows already shown. A failed
                // refresh clears the rows, because listDatas is the adapter's list, and shows the
                // message in the tip view.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(Message);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String message) {
                // Errors show the tip view whether or not this was a load-more; a failed
                // load-more also shows the footer's retry view.
                mSwipeRefreshLayout.setRefreshing(false);
                // Unlike Failure, this path does not clear the rows, so for a refresh the tip view
                // appears only if the list is already empty.
                tvTips.setText(message);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
            }
        }, MyApplication.getLoadingContent(getActivity()), false);
    }
}
