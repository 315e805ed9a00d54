/*
 * Shows the user's orders as a paged list, turning each server order into a header row, one row
 * per product and a footer row that holds the total and the action buttons. getData asks for one
 * page. Its callback parses the JSON array into OrderEntity rows and passes them to setData, which
 * either replaces the list (refresh) or appends to it (load more) and advances curPage.
 * Pull-to-refresh, tapping the tips view, the fragment becoming visible again and a RESULT_OK from
 * the detail screen each reload from page 0, while scrolling to the end loads the next page.
 * Footer buttons open the pay screen, or show a confirmation dialog and then call cancelOrder or
 * confirmOrder, and both of those reload the list on success.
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

public class FragmentAll extends BaseFragment {

    private View mRootView;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    /**
     * Page index sent as "page". getData resets it to 0 on refresh and setData increments it after
     * each parsed response, so the next load-more asks for the following page.
     */
    private int curPage;

    private View tipsView;
    private TextView tvTips;

    /**
     * Backing list shared with the adapter. On refresh, setData replaces this reference with the
     * parsed list and passes that same list to setNewData, so the field and the adapter keep
     * pointing at one list.
     */
    private List<OrderEntity> listDatas = new ArrayList<>();
    /**
     * Compared with the number of rows, not orders. Two orders with two products each give 2 × (1
     * + 2 + 1) = 8 rows, so that page counts as full and more pages are expected.
     */
    private int PAGE_SIZE = 8;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.view_fg_all,null,false);
        mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeLayout);

        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter wraps listDatas directly, so later addAll calls on the field are what it
        // displays.
        adapter = new MyAdapter(listDatas);
        //设置默认的动画样式
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        // Shown as the adapter's empty view by Failure and Error, where its text holds the
        // message. Tapping it retries with a fresh page-0 load.
        tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tips,null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
            }
        });
        tvTips = (TextView) tipsView.findViewById(R.id.tipText);

        // Fires when the list is scrolled to its end and requests the page in curPage without
        // resetting it.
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

        // Only product rows (type 2) open the detail screen. What they send as "data" is the
        // parent order's header entity. Request code 10030 must match the check in
        // onActivityResult.
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if(listDatas.get(position).getType() == 2){
                    OrderEntity entity = listDatas.get(position).getHeaderEntity();
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("data",entity);
                    startActivityForResult(intent,10030);
                }

            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, from page 0.
        getData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the detail screen reports RESULT_OK for request 10030. The
        // isRefreshing check keeps a second page-0 request from starting while one is still
        // pending.
        if(requestCode == 10030){
            if(resultCode == getActivity().RESULT_OK){
                if(!mSwipeRefreshLayout.isRefreshing()){
                    getData(false);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called when the fragment is shown or hidden through a fragment transaction. The list
        // reloads each time it becomes visible, unless a refresh is already running.
        if(!hidden){
            if(!mSwipeRefreshLayout.isRefreshing()){
                getData(false);
            }
        }
    }

    /**
     * 取消订单
     */
    private void cancelOrder(String ordId) {
        // Sends only the order id. On success the server's message is toasted and the list reloads
        // from page 0, while failure and error only toast. Unlike getData, this passes the
        // fragment itself and true to request.
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrder(ordId);
        BaseObserver.HttpCallBack callBack = new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object obj, String discription) {
                UIHelper.showToastAsCenter(getActivity(), obj.toString());
                getData(false);
            }

            @Override
            public void Failure(Object obj, String discription) {
                UIHelper.showToastAsCenter(getActivity(), discription);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(getActivity(), message);
            }
        };
        MyHttps.getInstance().request(this, observable, callBack, MyApplication.getLoadingContent(getActivity()), true);
    }

    /**
     * 确认收货
     *
     * @param ordId
     */
    private void confirmOrder(String ordId) {
        // Sends the order id together with the logged-in user id. Success toasts the result and
        // reloads the whole list from page 0.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ordId", ordId);
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().confirmOrdEntry(map);
        BaseObserver.HttpCallBack callBack = new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object obj, String discription) {
                UIHelper.showToastAsCenter(getActivity(), obj.toString());
                getData(false);
            }

            @Override
            public void Failure(Object obj, String discription) {
                UIHelper.showToastAsCenter(getActivity(), discription);
            }

            @Override
            public void Error(String message) {
                UIHelper.showToastAsCenter(getActivity(), message);
            }
        };
        MyHttps.getInstance().request(this, observable, callBack, MyApplication.getLoadingContent(getActivity()), true);
    }


    /**
     * 更新列表显示
     */
    private void setData(boolean isLoadMore, List<OrderEntity> list) {
        // Increments even when the page is empty. For example, a refresh loads page 0, curPage
        // becomes 1, and the next load-more asks for page 1.
        curPage++;
        int size = list == null ? 0 : list.size();
        // On load-more, rows are appended only when some came back, and notifyDataSetChanged then
        // rebinds every row.
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(list);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Turns load-more back on after getData switched it off at the start of the refresh.
            adapter.setEnableLoadMore(true);
            listDatas = list;
            adapter.setNewData(listDatas);
        }

        // A short page, including an empty one, ends paging so the listener stops firing. A full
        // page completes the current load so the next scroll to the end can request another page.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    public void getData(final boolean isLoadMore) {
        // A refresh switches off load-more so scrolling can't start a page request while page 0
        // reloads. It also resets curPage and shows the spinner. Load-more leaves all three as
        // they are.
        if(isLoadMore == false){
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        Map<String, String> map = new HashMap<>();
        map.put("cusId", MyApplication.USER_ID);
        map.put("page", "" + curPage);
        map.put("ordType", "-1");

        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrderList(map);
        BaseObserver.HttpCallBack callBack = new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object obj, String discription) {
                try {
                    // The spinner is stopped before parsing, so it stops even when a JSONException
                    // routes to Failure.
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The payload's string form must be a JSON array of orders. Each order adds
                    // its rows in this order: one type-1 header, one type-2 row per "prolist"
                    // entry, then one type-3 footer. An order with three products therefore adds 5
                    // rows.
                    JSONArray jsonArray = new JSONArray(obj.toString());
                    List<OrderEntity> listPar = new ArrayList<OrderEntity>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        OrderEntity parOrder = new OrderEntity();
                        JSONObject json = jsonArray.getJSONObject(i);
                        parOrder.setNumber(json.optString("ordCode"));
                        parOrder.setType(1);
                        parOrder.setOrderID(json.optString("id"));
                        // ordStatus becomes the bottom type, and convert uses it to choose which
                        // footer buttons to show.
                        parOrder.setBottomType(json.optInt("ordStatus"));
                        parOrder.setTotalPrice(json.optString("ordPrices"));
                        parOrder.setPayPrice(json.optString("payment"));
                        parOrder.setExpireTime(json.optLong("expireTime"));
                        listPar.add(parOrder);

                        List<OrderEntity> listChild = new ArrayList<OrderEntity>();
                        // getJSONArray throws when "prolist" is missing, and then the whole page
                        // goes to Failure through the catch. The opt calls fall back to empty or
                        // zero defaults instead.
                        JSONArray products = json.getJSONArray("prolist");
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject product = products.getJSONObject(j);
                            JSONObject vender = product.optJSONObject("vender");
                            // A missing vendor object becomes an empty one, so the seller id and
                            // name become empty strings instead of causing a null dereference.
                            if (vender == null) {
                                vender = new JSONObject();
                            }
                            String name = vender.optString("name");
                            // Seller and shop fields on the shared header are written again for
                            // each product, so the header ends up with the values of the order's
                            // last product.
                            parOrder.setSellerID(vender.optString("id"));
                            parOrder.setSellerName(name);
                            OrderEntity entity = new OrderEntity();
                            entity.setProductID(product.optString("id"));
                            entity.setContent(product.optString("majorTitle"));
                            entity.setCount(product.optString("col1"));
                            entity.setType(2);
                            // Removes every "|" from the image path before prefixing the image
                            // base URL.
                            String url = product.optString("majorImg").replace("|", "");
                            entity.setImgUrl(MyHttps.getInstance().getImgUrl() + url);
                            entity.setPrice(product.optDouble("majorPrice"));
                            entity.setTitle(product.optString("majorProName"));
                            entity.setSellCount(product.optString("majorCount"));
                            entity.setSiLiaoType(json.optInt("majorType") == 1 ? "牛饲料" : "羊饲料");
                            entity.setUnit("元/吨");
                            entity.setOrderID(json.optString("id"));

                            // 此处为头部信息
                            JSONObject objCate = product.getJSONObject("cate");
                            parOrder.setShopName(objCate.optString("cateName"));
                            parOrder.setShopID(objCate.optString("id"));

                            // Each product row keeps a link to its order header, which the item
                            // click listener passes to the detail screen.
                            entity.setHeaderEntity(parOrder);
                            listChild.add(entity);
                            listPar.add(entity);
                        }
                        parOrder.setItemList(listChild);

                        // The footer row copies the order-level id, totals, status and expiry so
                        // its buttons can act without the header.
                        OrderEntity entity = new OrderEntity();
                        entity.setOrderID(json.optString("id"));
                        entity.setTotalPrice(json.optString("ordPrices"));
                        entity.setOrderID(json.optString("id"));
                        entity.setBottomType(json.optInt("ordStatus"));
                        entity.setExpireTime(json.optLong("expireTime"));
                        entity.setPayPrice(json.optString("payment"));
                        entity.setType(3);
                        listPar.add(entity);

                    }
                    // Even an empty array reaches setData, and on refresh that shows an empty list
                    // with paging ended.
                    setData(isLoadMore, listPar);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors reuse the Failure path with a fixed message.
                    Failure(obj, "网络异常");
                }

            }

            @Override
            public void Failure(Object error, String info) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(info);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String message) {
                mSwipeRefreshLayout.setRefreshing(false);
                tvTips.setText(message);
                adapter.setEmptyView(tipsView);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }

            }
        };

        // Unlike cancelOrder and confirmOrder, this passes the activity and false.
        MyHttps.getInstance().request(getActivity(), observable, callBack, MyApplication.getLoadingContent(getActivity()), false);

    }


    /**
     * The view types 1, 2 and 3 match the types that getData sets on header, product and footer
     * rows.
     */
    public class MyAdapter extends BaseMultiItemQuickAdapter<OrderEntity, BaseViewHolder> {

        public MyAdapter(List<OrderEntity> data) {
            super(data);
            addItemType(1, R.layout.view_order_item_head);
            addItemType(2, R.layout.view_order_item_middle);
            addItemType(3, R.layout.view_order_item_bottom);
        }

        @Override
        protected void convert(BaseViewHolder helper, final OrderEntity entity) {
            // Each case binds only the views of its own layout. A type-1 header shows the seller
            // name copied from the order's last product.
            switch (helper.getItemViewType()) {
                case 1:
                    helper.setText(R.id.tv_company, entity.getSellerName());
                    break;
                case 2:
                    // The unit price comes from the double in majorPrice, so it is shown in Java's
                    // default double formatting.
                    helper.setText(R.id.tv_count, "数量：" + entity.getCount());
                    helper.setText(R.id.tv_title, entity.getTitle());
                    helper.setText(R.id.tv_price, "单价：" + entity.getPrice());
                    MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.iv_icon), entity.getImgUrl());
                    break;
                case 3:
                    // The bottom type (ordStatus) selects the buttons. 0 shows pay and cancel, 1
                    // shows cancel only, with confirm INVISIBLE so it keeps its space, 2 shows
                    // confirm and cancel, 3 shows confirm only, and 4 hides the whole bar. Any
                    // other value changes nothing, so a recycled row keeps whatever visibility it
                    // had last. Listeners are set again on each bind because views are reused
                    // between orders.
                    helper.setText(R.id.tv_total_price, "合计：¥" + entity.getTotalPrice());
                    switch (entity.getBottomType()) {
                        case 0:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setOnClickListener(new OnClickListen(entity));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(entity));
                            break;
                        case 1:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.INVISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(entity));
                            break;
                        case 2:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setOnClickListener(new OnClickListen(entity));
                            helper.getView(R.id.iv_order_cancel).setOnClickListener(new OnClickListen(entity));
                            break;
                        case 3:
                            helper.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_confirm).setVisibility(View.VISIBLE);
                            helper.getView(R.id.iv_order_pay).setVisibility(View.GONE);
                            helper.getView(R.id.iv_order_cancel).setVisibility(View.INVISIBLE);
                            helper.getView(R.id.iv_order_confirm).setOnClickListener(new OnClickListen(entity));
                            break;
                        case 4:
                            helper.getView(R.id.layout_bottom).setVisibility(View.GONE);
                            break;
                    }
            }
        }

        /**
         * Keeps the footer entity it was bound with and decides the action from the id of the
         * clicked view.
         */
        private class OnClickListen implements View.OnClickListener {
            private OrderEntity entity;
            public OnClickListen(OrderEntity entity) {
                this.entity = entity;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_order_pay:
                        // The payment amount (payPrice) is what gets passed under the "totalPrice"
                        // key, together with the expire time.
                        String orderId = entity.getOrderID();
                        String totalPrice = entity.getPayPrice();
                        Intent intent = new Intent(getActivity(), PayActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("totalPrice", totalPrice);
                        intent.putExtra("time",entity.getExpireTime());
                        startActivity(intent);
                        break;
                    case R.id.iv_order_cancel:
                        // The dialog depends on the status. Status 0 or 1 asks for confirmation
                        // and then calls cancelOrder. Status 2 shows a shipped notice that offers
                        // a phone call. Any other status does nothing.
                        int type = entity.getBottomType();
                        if (type == 1 || type == 0) {
                            new AlertView("确认取消该订单吗？", null, "取消", new String[]{"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Position 0 is the first and only entry of the button array
                                    // passed to the dialog.
                                    if (position == 0) {
                                        cancelOrder(entity.getOrderID());
                                    }
                                }
                            }).setCancelable(false).show();
                        } else if (type == 2) {
                            new AlertView("温馨提示", "订单已发货，请与工作人员进行联系", "取消", new String[]{"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        // Uses ACTION_CALL, which Android only allows when the app
                                        // holds the CALL_PHONE permission.
                                        MobileUtils.callPhoneActivity(getActivity(), "13300000000", Intent.ACTION_CALL);
                                    }
                                }
                            }).setCancelable(false).show();
                        }
                        break;
                    case R.id.iv_order_confirm:
                        // After confirmation, confirmOrder posts the receipt and reloads the list
                        // on success.
                        new AlertView("确认收货？", null, "取消", new String[]{"确定"}, null, getActivity(), AlertView.Style.Alert, new com.android.jcj.breedclient2.dialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if (position == 0) {
                                    confirmOrder(entity.getOrderID());
                                }
                            }
                        }).setCancelable(false).show();
                        break;
                }
            }
        }
    }

}
