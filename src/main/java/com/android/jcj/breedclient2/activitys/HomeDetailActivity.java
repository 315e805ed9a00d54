/*
 * Shows a paged list of products for one category, taken from the CartEntity passed in the intent
 * under "data", and opens GoodsDetailActivity for a tapped row. The first load, pull-to-refresh
 * and a tap on the tips view call getData(false, id), which starts again from page 0, while the
 * adapter's load-more callback calls getData(true, id) for the next page. Each successful reply is
 * turned into products by productOf and handed to setData, which either replaces or extends the
 * list and tells the adapter whether more pages can follow. curPage and listDatas are the state
 * the two paths share: getData reads curPage for the request, and setData advances it and updates
 * listDatas.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.CartEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDetailActivity extends BaseActivity {

    private TitleView titleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    private RecyclerView mRecycleView;
    private View tipsView;
    private TextView tvTips;
    /**
     * Zero-based index of the next page to request; getData resets it to 0 on a refresh and
     * setData adds one per page received, so after the first page (page 0) a load-more asks for
     * page 1.
     */
    private int curPage;
    /**
     * The adapter's data list: after a refresh setData points this field at the new list and hands
     * the same list to the adapter, so an item click reads the row shown at that position.
     */
    private List<CartEntity> listDatas = new ArrayList<>();
    /**
     * Threshold for the end of paging: a reply of 8 items lets load-more continue, while a reply
     * of 5 ends it.
     */
    private int PAGE_SIZE = 8;
    private CartEntity shopEntity;
    /**
     * Category id taken from the intent's CartEntity, sent as cateId on every request and stored
     * as shopId on each parsed product.
     */
    private String id;

    /**
     * Draws each row through the static bind, so the row layout and the field mapping stay in one
     * place.
     */
    public class MyAdapter extends BaseQuickAdapter<CartEntity, BaseViewHolder> {
        public MyAdapter(List<CartEntity> data) {
            super(R.layout.view_home_list, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CartEntity item) {
            bind(helper, item);
        }
    }

    /** Binds a product card of R.layout.view_home_list. */
    static void bind(BaseViewHolder helper, CartEntity item) {
        helper.setText(R.id.tv_content, item.getContent());
        // The price is turned into text by concatenation, with no number formatting.
        helper.setText(R.id.tv_curPrice, item.getProductPrice() + "");
        helper.setText(R.id.tv_sellCount, "已售：" + item.getSellCount());
        helper.setText(R.id.tv_title, item.getProductName());
        helper.setText(R.id.tv_priceUnit, item.getUnit());
        helper.setText(R.id.tv_type, "类型：" + item.getType());
        helper.setText(R.id.tv_sellName, item.getSellerName());
        // The image is loaded through MyHttps from the absolute URL that productOf built.
        MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.iv_icon), item.getImgUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_detail);

        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecycleView.setAdapter(adapter);

        // Inflated without a parent because it is handed to the adapter as its empty view; tapping
        // it retries with a fresh first-page request.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false,id);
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


        // The first load comes from here: the intent is expected to carry a CartEntity under
        // "data", whose shop id becomes the cateId of every request.
        Intent intent = getIntent();
        if (intent != null) {
            shopEntity = (CartEntity) intent.getSerializableExtra("data");
            id = shopEntity.getShopId();
            getData(false,id);
        }

        // Load-more asks for the page in curPage and appends it, while refresh starts again from
        // page 0.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                getData(true,id);
            }
        }, mRecycleView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false,id);
            }
        });


        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Passes the tapped CartEntity itself under the same "data" key this activity was
                // started with.
                Intent intent = new Intent(HomeDetailActivity.this, GoodsDetailActivity.class);
                intent.putExtra("data", listDatas.get(position));
                startActivity(intent);
            }
        });
    }


    /**
     * Applies one received page: it advances curPage, then either appends the items (load-more) or
     * replaces the list (refresh), and finally sets the load-more state from the page size. An
     * empty page on a load-more adds nothing and ends paging.
     */
    private void setData(boolean isLoadMore, List<CartEntity> listData) {
        curPage++;
        int size = listData == null ? 0 : listData.size();
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(listData);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Re-enables the load-more that getData turned off when the refresh started.
            adapter.setEnableLoadMore(true);
            this.listDatas = listData;
            adapter.setNewData(listDatas);
        }
        // a page shorter than PAGE_SIZE means there is nothing more to load
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }


    /**
     * Builds the MoreProduct request from cateId, page and the signed-in user id, and routes the
     * reply to Success, Failure or Error. Only a refresh resets paging and shows the spinner; a
     * load-more uses curPage as setData left it.
     */
    private void getData(final boolean isLoadMore,String id) {
        if (!isLoadMore) {
            // Load-more is turned off first so the footer does not ask for another page while page
            // 0 is being fetched.
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("cateId", id);
        map.put("page", curPage + "");
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().MoreProduct(map);
        MyHttps.getInstance().request(HomeDetailActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                try {
                    // The spinner stops before parsing, so a malformed response still stops it. In
                    // that case setData is skipped, so curPage stays as it was, and the reply is
                    // handled as a failed request.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray array = new JSONArray(data.toString());
                    ArrayList<CartEntity> arrayList = new ArrayList<CartEntity>();
                    for (int i = 0; i < array.length(); i++) {
                        // Each element becomes one CartEntity; an element that is not an object
                        // throws JSONException and sends the whole page to Failure.
                        arrayList.add(productOf(array.getJSONObject(i), id));
                    }
                    setData(isLoadMore, arrayList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Failure(data, "网络异常");
                }
            }

            @Override
            public void Failure(Object data, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed load-more only ends paging, while a failed refresh puts the message
                // into the tips view, which the adapter shows once its list is empty.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                // An error shows the tips view whether it came from a refresh or a load-more; a
                // failed load-more also shows its retry footer.
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
            }
        }, null, false);
    }

    /** A product of the MoreProduct reply; id is the cateId it was asked for. */
    static CartEntity productOf(JSONObject json, String id) {
        CartEntity entity = new CartEntity();
        // Missing keys do not throw: optString gives "", optDouble gives NaN and optInt gives 0,
        // so a sparse element still yields an entity.
        entity.setContent(json.optString("majorTitle"));
        entity.setProductPrice(json.optDouble("majorSprice"));
        entity.setSellCount(json.optString("majorCount"));
        entity.setUnit(json.optString("majorWay"));
        entity.setProductName(json.optString("majorName"));
        entity.setSellerId(json.optString("venderId"));
        entity.setSellerName(json.optString("venderName"));
        // Every "|" is removed from the image path before the image base URL is prefixed, so
        // "a|b.jpg" becomes the base followed by "ab.jpg".
        String imgPath = json.optString("majorImg").replace("|", "");
        entity.setImgUrl(MyHttps.getInstance().getImgUrl() + imgPath);
        entity.setProductId(json.optString("majorId"));
        entity.setShopId(id);
        // Only majorModel 1 picks the first label; any other value, including a missing key read
        // as 0, picks the second.
        entity.setType(json.optInt("majorModel") == 1 ? "牛饲料" : "羊饲料");
        return entity;
    }
}
