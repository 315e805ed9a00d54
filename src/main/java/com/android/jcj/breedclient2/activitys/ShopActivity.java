/*
 * Runs a shopping cart screen built on a flat list, where each seller header row (itemType 0) is
 * followed by that seller's product rows (itemType 1). Each product row points back to its header
 * through groupEntity, and each header keeps its products in itemList. getData loads pages from
 * the server, and setData replaces the list on refresh or appends to it on load-more. The adapter
 * reports checks, edits, deletes and clicks through the CarListener callbacks. These flip flags on
 * the entities, then updateAllState syncs the select-all box and handleAllCost recomputes the
 * total and count shown in the bottom bar. Settlement collects the checked products with their
 * headers and sends them to ConfirmOrderActivity.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.adapters.ShopAdapter;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.dialog.AlertView;
import com.android.jcj.breedclient2.dialog.OnItemClickListener;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.interfaces.CarListener;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.entitys.CartEntity;
import com.trello.rxlifecycle2.components.RxActivity;
import com.views.CusLoadMoreView;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends RxActivity implements CarListener {
    private RecyclerView mRecycleView;
    private ShopAdapter adapter;
    private CusLoadMoreView cusLoadMoreView;
    private LinearLayout mLayoutBottom;
    private TextView mAllCostView;
    private TextView mSettlementButton;
    private CheckBox mAllCheckView;
    private View tipsView;
    private TextView tvTips;
    private TitleView titleView;
    /**
     * The same list the adapter shows. On refresh, setData swaps in the server list and passes it
     * to setNewData, so this field and the adapter keep one list between them.
     */
    private List<CartEntity> listDatas = new ArrayList<CartEntity>();
    /**
     * Mirrors the select-all box. It is toggled on click and recomputed by updateAllState from the
     * header flags.
     */
    private boolean isAllChecked;// 全选
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The page to request next. getData resets it to 0 on refresh, and setData adds 1 after each
     * loaded page; a refresh asks for page 0 and leaves it at 1, so the first load-more asks for
     * page 1.
     */
    private int curPage;
    /**
     * Compared with the row count, which includes header rows. Two sellers with three products
     * each make 8 rows, so loading more continues; 7 rows end it.
     */
    private int PAGE_SIZE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShopAdapter(listDatas, this);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        cusLoadMoreView = new CusLoadMoreView();
        adapter.setLoadMoreView(cusLoadMoreView);

        mLayoutBottom = (LinearLayout) findViewById(R.id.llayout_bottom);
        mAllCostView = (TextView) findViewById(R.id.all_cost);
        mSettlementButton = (TextView) findViewById(R.id.settlement);
        mAllCheckView = (CheckBox) findViewById(R.id.all_check);
        // Inflated once and reused as the empty view for failures and an emptied cart; tapping it
        // runs a full refresh.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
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
                getData(true);
            }
        }, mRecycleView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });
        adapter.setListener(this);
        mAllCheckView.setOnClickListener(new OnClickListen());
        mSettlementButton.setOnClickListener(new OnClickListen());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart reloads each time the screen comes back to the front. onCreate starts no load,
        // so this is also the first load.
        getData(false);
    }

    /**
     * Returns true as soon as any product row is checked; header flags are not looked at.
     */
    private boolean verifyCart() {
        for (CartEntity cartEntity : listDatas) {
            if (cartEntity.getItemType() == 1) {
                if (cartEntity.isChildCheck()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets both flags on every row, headers and products alike, then redraws and recomputes the
     * total.
     */
    private void setAllCheck(boolean isAllChecked) {
        for (CartEntity cartEntity : listDatas) {
            cartEntity.setGroupCheck(isAllChecked);
            cartEntity.setChildCheck(isAllChecked);
        }
        adapter.notifyDataSetChanged();
        handleAllCost();
    }

    /**
     * A null list counts as size 0. A refresh turns load-more back on, because getData switched it
     * off for the duration of the request.
     */
    private void setData(boolean isLoadMore, List<CartEntity> listEntitys) {
        curPage++;
        int size = (listEntitys == null) ? 0 : listEntitys.size();
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(listEntitys);
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.setEnableLoadMore(true);
            listDatas = listEntitys;
            adapter.setNewData(listDatas);

        }
        // A page shorter than PAGE_SIZE rows is taken as the last one; otherwise the adapter is
        // told this load finished and may ask for more.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    @Override
    protected void onPause() {
        // Any view attached to the window gives a usable token; the settlement button is used
        // here.
        super.onPause();
        // 隐藏输入法
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mSettlementButton.getWindowToken(), 0);
    }

    private class OnClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.all_check:
                    // The flag is flipped here rather than read from the CheckBox, and then pushed
                    // to every row.
                    isAllChecked = !isAllChecked;
                    setAllCheck(isAllChecked);
                    break;

                case R.id.settlement:
                    if (!verifyCart()) {
                        UIHelper.showToastAsCenter(ShopActivity.this, "请选择商品");
                        return;
                    }
                    // Built in list order, with each header put before its first checked product.
                    // With seller A and checked products a1 and a2, the result is [A, a1, a2]; the
                    // contains check keeps A from being added again for a2.
                    ArrayList<CartEntity> orderDatas = new ArrayList<CartEntity>();
                    for (CartEntity cartEntity : listDatas) {
                        if (cartEntity.getItemType() == 1) {
                            if (cartEntity.isChildCheck()) {
                                if (!orderDatas.contains(cartEntity
                                        .getGroupEntity())) {
                                    Log.e("lp", "cartEntity.getGroupEntity()  " + cartEntity.getGroupEntity().getSellerId());
                                    orderDatas.add(cartEntity.getGroupEntity());
                                }
                                orderDatas.add(cartEntity);
                            }
                        }
                    }
                    Intent intent = new Intent(ShopActivity.this, ConfirmOrderActivity.class);
                    // The list goes through the Serializable overload of putExtra.
                    intent.putExtra("data", orderDatas);
                    intent.putExtra("ordStype", 1);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * A refresh switches off load-more so the two requests don't overlap, resets the page to 0 and
     * shows the spinner. Load-more keeps curPage as setData left it.
     */
    private void getData(final boolean isLoadMore) {
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("page", curPage + "");
        map.put("cusId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrdCartList(map);

        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String msg) {
                try {
                    // On refresh the select-all state is cleared on the rows still shown, before
                    // the new list replaces them.
                    if (!isLoadMore) {
                        isAllChecked = false;
                        setAllCheck(isAllChecked);
                        mAllCheckView.setChecked(isAllChecked);
                        mLayoutBottom.setVisibility(View.VISIBLE);
                    }
                    mSwipeRefreshLayout.setEnabled(true);
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray sellerArray = new JSONArray(response.toString());
                    List<CartEntity> listEntitys = new ArrayList<CartEntity>();
                    // Each seller becomes one header row followed by its products. For example, a
                    // seller whose one cart entry holds two details yields [header, child1,
                    // child2], with both children's groupEntity set to that header.
                    for (int i = 0; i < sellerArray.length(); i++) {
                        JSONObject jsonObject = sellerArray.getJSONObject(i);
                        CartEntity cartEntity = new CartEntity();
                        String sellerId = jsonObject.optString("venderId");
                        String sellerName = jsonObject.optString("venderName");
                        cartEntity.setSellerId(sellerId);
                        cartEntity.setSellerName(sellerName);
                        cartEntity.setItemType(0);
                        cartEntity.setGroupEdit(false);
                        // 添加区头
                        listEntitys.add(cartEntity);
                        JSONArray cartJson = jsonObject.optJSONArray("cartList");
                        // One list per seller collects the products of all its cart entries. It is
                        // stored as the header's itemList after each entry, so it always holds the
                        // same instance.
                        ArrayList<CartEntity> childEntitys = new ArrayList<CartEntity>();
                        for (int j = 0; cartJson != null && j < cartJson.length(); j++) {
                            JSONObject cartObject = cartJson.optJSONObject(j);
                            JSONObject cate = cartObject.getJSONObject("cate");
                            JSONObject vender = cate.getJSONObject("vender");
                            String cateName = cate.getString("cateName");
                            // Every cart entry overwrites the header's shopId, so the id of the
                            // last entry's cate remains.
                            cartEntity.setShopId(cate.getString("id"));
                            JSONArray detailArray = cartObject.getJSONArray("detailList");
                            for (int k = 0; k < detailArray.length(); k++) {
                                JSONObject detailObject = detailArray.getJSONObject(k);
                                JSONObject major = detailObject.getJSONObject("major");

                                String majorProName = major.optString("majorProName");
                                // The stored path is prefixed with the image base URL from
                                // MyHttps.
                                String majorImg = MyHttps.getInstance().getImgUrl() + major.optString("majorImg");
                                String majorTitle = major.optString("majorTitle");
                                String majorCount = major.optString("majorCount");
                                String productId = major.optString("id");
                                // optDouble gives NaN when the key is missing, and that value
                                // would carry into handleAllCost.
                                double majorPrice = detailObject.optDouble("majorPrice");

                                String majorNum = detailObject.optString("majorNum");
                                CartEntity childeEntity = new CartEntity();
                                childeEntity.setItemType(1);// 子项类型
                                childeEntity.setGroupEntity(cartEntity);// 群主
                                childeEntity.setSellCount(majorCount);
                                childeEntity.setProductName(majorProName);
                                childeEntity.setImgUrl(majorImg);
                                childeEntity.setContent(majorTitle);
                                childeEntity.setGroupEdit(false);
                                childeEntity.setProductPrice(majorPrice);
                                childeEntity.setProductCount(majorNum);
                                childeEntity.setProductId(productId);
                                childeEntity.setGroupName(cateName);
                                childeEntity.setSellerName(sellerName);
                                // A majorModel of 1 picks the first label. Every other value picks
                                // the second, including a missing key, where optInt gives 0.
                                childeEntity.setType(major.optInt("majorModel") == 1 ? "牛饲料" : "羊饲料");
                                childeEntity.setUnit(major.optString("majorWay"));
                                childeEntity.setShopId(cate.getString("id"));
                                childeEntity.setCart_id(cartObject.optString("cart_id"));
                                // The product's own sellerId comes from the vender inside cate,
                                // while grouping code compares its header's sellerId, which came
                                // from venderId.
                                childeEntity.setSellerId(vender.optString("id"));
                                childEntitys.add(childeEntity);
                                listEntitys.add(childeEntity);
                            }
                            cartEntity.setItemList(childEntitys);
                        }
                    }
                    setData(isLoadMore, listEntitys);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable reply ends the refresh or load-more as a failed request does.
                    Failure(response, "网络异常");
                }

            }

            // A failed load-more just ends loading. A failed refresh empties the list, puts the
            // message in the tip view, shows that as the empty view and hides the bottom bar.
            @Override
            public void Failure(Object errorEvent, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                    mLayoutBottom.setVisibility(View.INVISIBLE);
                }
            }

            // Only a load-more is marked as failed here. On refresh the list is kept, and the tip
            // view keeps whatever text it last had, since tvTips is not updated.
            @Override
            public void Error(String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
                adapter.setEmptyView(tipsView);

            }
        }, null, false);
    }


    /**
     * Position is the header's index in the flat list. Its toggled flag is copied to every product
     * whose header has the same sellerId, then the select-all box and the total are updated.
     */
    @Override
    public void groupCheck(int position) {
        CartEntity cartEntity = listDatas.get(position);
        cartEntity.setGroupCheck(!cartEntity.isGroupCheck());
        for (CartEntity entity : listDatas) {
            if (entity.getItemType() == 1) {
                if (entity.getGroupEntity().getSellerId().equals(cartEntity.getSellerId())) {
                    entity.setChildCheck(cartEntity.isGroupCheck());
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateAllState();
        handleAllCost();
    }

    /**
     * The header counts as checked only when every product in its itemList is checked; with three
     * products, checking the last while the other two are already checked sets the header to true.
     */
    @Override
    public void childCheck(CartEntity cartEntity) {
        boolean isGroupCheck = true;
        CartEntity groupEntity = cartEntity.getGroupEntity();
        cartEntity.setChildCheck(!cartEntity.isChildCheck());// 更新子项
        List<CartEntity> childList = groupEntity.getItemList();
        for (int i = 0; i < childList.size(); i++) {
            CartEntity child = childList.get(i);
            if (child.isChildCheck() == false) {
                //当条目有一个为false的时候，全选按钮为false
                isGroupCheck = false;
            }
        }
        groupEntity.setGroupCheck(isGroupCheck);// 更新该项的全选状态
        adapter.notifyDataSetChanged();
        updateAllState();
        handleAllCost();
    }

    /**
     * Toggles edit mode on the header and flips the flag on each of its products. pro_nums covers
     * every product in the whole cart, as "id,count;" per row, e.g. "12,3;15,1;". It is sent only
     * when the header leaves edit mode.
     */
    @Override
    public void groupEdit(int groupPosition) {
        CartEntity cartEntity = listDatas.get(groupPosition);
        cartEntity.setGroupEdit(!cartEntity.isGroupEdit());
        String pro_nums = "";
        for (CartEntity entity : listDatas) {
            if (entity.getItemType() == 1) {
                pro_nums += (entity.getProductId() + "," + entity.getProductCount() + ";");

                if (entity.getGroupEntity().getSellerId().equals(cartEntity.getSellerId())) {
                    entity.setGroupEdit(!entity.isGroupEdit());
                }
            }
        }
        Log.e("lp", "pro_nums  " + pro_nums);
        adapter.notifyDataSetChanged();
        if (!cartEntity.isGroupEdit()) {
            editProductCount(pro_nums);
        }
    }

    /**
     * The delete request is sent only for the first button of the confirmation dialog.
     */
    @Override
    public void childDelete(final CartEntity cartEntity) {
        new AlertView("确定删除该商品吗?", null,
                "取消", new String[]{"确定"},
                null, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    deleteProduct(cartEntity);
                }
            }
        }).setCancelable(true).show();
    }

    @Override
    public void childClick(CartEntity cartEntity) {
        // Selections and edit modes are cleared after leaving, so the cart comes back with nothing
        // checked.
        Intent intent = new Intent(this, GoodsDetailActivity.class);
        intent.putExtra("data", cartEntity);
        startActivity(intent);
        resetAllState();
    }

    @Override
    public void groupClick(CartEntity cartEntity) {
        Intent intent = new Intent(this, HomeDetailActivity.class);
        intent.putExtra("data", cartEntity);
        startActivity(intent);
        resetAllState();
    }

    /**
     * Unchecks every row, resets edit mode on all of them, and redraws again after the edit flags
     * change.
     */
    private void resetAllState() {
        isAllChecked = false;
        mAllCheckView.setChecked(isAllChecked);
        setAllCheck(isAllChecked);
        for (int i = 0; i < listDatas.size(); i++) {
            CartEntity cartEntity = listDatas.get(i);
            cartEntity.setGroupEdit(isAllChecked);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * True only if every header row is checked, so an empty list also leaves the select-all box
     * checked.
     */
    private void updateAllState() {
        isAllChecked = true;
        for (int i = 0; i < listDatas.size(); i++) {
            CartEntity cartEntity = listDatas.get(i);
            if (cartEntity.getItemType() == 0) {
                if (!cartEntity.isGroupCheck()) {
                    isAllChecked = false;
                }
            }
        }
        mAllCheckView.setChecked(isAllChecked);
    }

    /**
     * After the server accepts the deletion, the product is removed from its header's itemList,
     * the header is removed once it has no products, and the product is removed from the flat
     * list. The total is then recomputed and an empty cart shows the tip view; the toast shows the
     * server's reply text.
     */
    private void deleteProduct(final CartEntity cartEntity) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("cusId", MyApplication.USER_ID);
        map.put("proId", cartEntity.getProductId());
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().delOrdCartList(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String msg) {
                CartEntity groupEntity = cartEntity.getGroupEntity();
                ArrayList<CartEntity> childs = groupEntity.getItemList();
                if (childs != null) {
                    childs.remove(cartEntity);
                }
                if (childs.isEmpty()) {
                    listDatas.remove(groupEntity);
                }
                listDatas.remove(cartEntity);
                adapter.notifyDataSetChanged();
                handleAllCost();
                if (listDatas.isEmpty()) {
                    mLayoutBottom.setVisibility(View.INVISIBLE);
                    tvTips.setText("暂无购物车信息");
                    adapter.setEmptyView(tipsView);
                }
                UIHelper.showToastAsCenter(ShopActivity.this, response.toString());

            }

            @Override
            public void Failure(Object errorEvent, String msg) {
                UIHelper.showToastAsCenter(ShopActivity.this, msg);

            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(ShopActivity.this, msg);
            }
        }, MyApplication.getLoadingContent(this),
                true);
    }


    /**
     * Sends the counts of all products. On success only the local total is recomputed from the
     * counts already held; the reply is not read.
     */
    private void editProductCount(String pro_nums) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cusId", MyApplication.USER_ID);
        map.put("pro_nums", pro_nums);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().findOrdShopcarNum(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object response, String msg) {
                handleAllCost();
            }

            @Override
            public void Failure(Object errorEvent, String msg) {
                UIHelper.showToastAsCenter(ShopActivity.this, msg);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(ShopActivity.this, msg);
            }
        }, MyApplication.getLoadingContent(this),
                true);
    }

    /**
     * Adds price × count for each checked product row using the MyApplication helpers. The count
     * string goes through Double.parseDouble, so a non-numeric count throws NumberFormatException.
     * Example: 12.5 × "2" plus 10 × "1" gives "￥35.00" and "结算(2)"; number counts rows, not units.
     */
    private void handleAllCost() {
        double cost = 0D;
        int number = 0;
        for (int i = 0; i < listDatas.size(); i++) {
            CartEntity cartEntity = listDatas.get(i);
            if (cartEntity.getItemType() == 1) {
                if (cartEntity.isChildCheck()) {
                    // 商品数量
                    double productCount = Double.parseDouble(cartEntity
                            .getProductCount());
                    double productPrice = cartEntity.getProductPrice();
                    double totalPrice = MyApplication.doubleMulti(productPrice, productCount);
                    // 加上商品的总价
                    cost = MyApplication.doubleAdd(cost, totalPrice);
                    number++;
                }
            }
        }
        mAllCostView.setText("￥" + String.format("%.2f", cost));
        mSettlementButton.setText("结算(" + number + ")");
        // The bar is only hidden here; it is shown again by a successful refresh in getData.
        if (listDatas.isEmpty()) {
            mLayoutBottom.setVisibility(View.INVISIBLE);
        }
    }
}
