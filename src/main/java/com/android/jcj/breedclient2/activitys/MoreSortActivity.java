/*
 * Shows a paged, pull-to-refresh list of categories fetched from the server, and opens a detail
 * screen for the tapped one. getData builds the request for the current page. It parses the JSON
 * array reply into CartEntity rows and hands them to setData, which either replaces the list on a
 * fresh load or appends to it on load-more, then tells the adapter whether more pages may follow.
 * Fresh loads come from onCreate, pull-down refresh and taps on the tips view; load-more comes
 * from the adapter when the end of the list is reached. curPage and listDatas are shared by all
 * these paths, so a fresh load resets curPage before building its request.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多类目
 */

public class MoreSortActivity extends BaseActivity {

    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    private List<CartEntity> listDatas = new ArrayList<CartEntity>();
    private TitleView titleView;
   /**
    * Colours for each row's line view, picked by adapter position modulo the 11 entries, so row 12
    * uses index 1 and the pattern repeats every 11 rows.
    */
   String[] lineColors = new String[]{"#f56e74", "#fea086", "#f4d266", "#fdf18f", "#d1fa78", "#95e59e",
            "#97c1e7", "#66a8ff", "#9fafff", "#dfc3fd", "#fe8bb2"};
    private View tipsView;
    private TextView tvTips;
    /**
     * Page number sent with the next request; a fresh load resets it to 0 and setData advances it
     * after each successful reply.
     */
    private int curPage;
    /**
     * A reply with fewer rows than this is taken as the last page.
     */
    private int PAGE_SIZE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_sort);

        mRecycleView = (RecyclerView)findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);

        //1、初始化
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts on the same list object as listDatas; setData swaps both together on
        // a fresh load.
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        mRecycleView.setAdapter(adapter);

        // Inflated without a parent so it can be handed to the adapter as its empty view; tapping
        // it runs a fresh load again.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
            }
        });
        tvTips = (TextView)tipsView.findViewById(R.id.tipText);

        titleView = (TitleView)findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // First fetch of page 0; the adapter must already exist here because getData calls it
        // before sending.
        getData(false);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                getData(true);
            }
        },mRecycleView);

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
                // Reads from the field, which setData keeps pointing at the adapter's current
                // data, so position indexes the row that was tapped.
                CartEntity entity = listDatas.get(position);
                Intent intent = new Intent(MoreSortActivity.this,HomeDetailActivity.class);
                intent.putExtra("data",entity);
                startActivity(intent);
            }
        });
    }

    /**
     * Applies one page of results. Example with PAGE_SIZE 8: a fresh load sends page 0 and gets 8
     * rows, curPage becomes 1 and loadMoreComplete lets the adapter ask for page 1. If that page
     * returns 3 rows they are appended, curPage becomes 2 and loadMoreEnd stops further requests.
     * A null page counts as 0 rows.
     */
    private void setData(boolean isLoadMore, List<CartEntity> listDatas) {
        curPage++;
        int size = listDatas == null ? 0 : listDatas.size();
        if (isLoadMore) {
            if (size > 0) {
                this.listDatas.addAll(listDatas);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Turns load-more back on, since getData disabled it for the duration of the fresh
            // load.
            adapter.setEnableLoadMore(true);
            // Replacing the field rather than copying into it keeps the click handler and later
            // appends working on the list the adapter now shows.
            this.listDatas = listDatas;
            adapter.setNewData(this.listDatas);
        }
        if (size < PAGE_SIZE) {
            // isLoadMore is passed through as the flag, so the end of paging is signalled
            // differently after a refresh than after an appended page.
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    public class MyAdapter extends BaseQuickAdapter<CartEntity,BaseViewHolder> {

        public MyAdapter(List<CartEntity> listDatas) {
            super(R.layout.view_more_sort_item,listDatas);

        }

        @Override
        protected void convert(BaseViewHolder helper, CartEntity item) {
            // The category name is stored in CartEntity's group-name field.
            helper.setText(R.id.tv_name, item.getGroupName());
            helper.getView(R.id.line).setBackgroundColor(Color.parseColor(lineColors[helper.getAdapterPosition() % lineColors.length]));
        }
    }

    /**
     * Fetches one page. For a fresh load it first disables load-more, so the adapter cannot ask
     * for the next page while curPage is reset to 0, and shows the refresh spinner. Load-more
     * reuses curPage as advanced by the last setData.
     */
    private void getData(final boolean isLoadMore) {
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            this.curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String,String> map = new HashMap<String, String>();
        map.put("page", curPage + "");
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().indexMoreCate(map);
        MyHttps.getInstance().request(MoreSortActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String message) {
                try {
                    // The spinner is stopped before parsing, so a malformed reply still clears it;
                    // a JSONException is then only printed and setData is not called.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray dataArray = new JSONArray(o.toString());
                    List<CartEntity> categories = new ArrayList<CartEntity>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataJson = dataArray.getJSONObject(i);
                        CartEntity entity = new CartEntity();
                        entity.setGroupName(dataJson.optString("cateName"));
                        // The category id goes into the shop-id field and reaches the detail
                        // screen inside the entity.
                        entity.setShopId(dataJson.optString("cateId"));
                        categories.add(entity);
                    }
                    setData(isLoadMore,categories);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void Failure(Object o, String message) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    // A failed page request ends load-more instead of showing the tips view, so
                    // rows already shown stay visible.
                    adapter.loadMoreEnd();
                }else {
                    tvTips.setText(message);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    // Unlike Failure, Error also sets the tips view as the empty view during
                    // load-more; that view appears only when the adapter holds no rows.
                    adapter.loadMoreFail();
                }
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
            }
        }, MyApplication.getLoadingContent(MoreSortActivity.this),true);
    }
}
