/*
 * Shows one category's products in a two-column grid, with pull-to-refresh and load-more paging.
 * The category id comes from the productId of the CartEntity passed in as "data". getData requests
 * a page with that id, builds products through HomeDetailActivity.productOf, and setData replaces
 * or extends the list before resetting the adapter's data. curPage counts successful pages, and a
 * refresh resets it to 0. A failed refresh shows a tips view that retries when tapped, while a
 * failed load-more ends paging.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.android.jcj.breedclient2.R;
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

public class HomeCompanyActivity extends BaseActivity {
    private RecyclerView mRecycleView;
    private MyAdapter adapter;
    private ArrayList<CartEntity> listDatas = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Next page to request: set to 0 by a refresh and advanced by one on each successful page.
     */
    private int curPage;
    private View tipsView;
    private CartEntity cartEntity;
    private String id;
    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_company);
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        mRecycleView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        // Used as the empty view when a refresh fails or errors; tapping it reloads from page 0.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false, id);
            }
        });
        titleView = (TitleView) findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent it = getIntent();
        if (it != null) {
            // The passed entity's productId serves as the category id for every request on this
            // screen.
            cartEntity = (CartEntity) it.getSerializableExtra("data");
            id = cartEntity.getProductId();
            getData(false, id);
        }

        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                getData(true, id);
            }
        }, mRecycleView);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false, id);
            }
        });

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Log.e("lp", "onItemClick  " + position);
            }
        });

    }

    /**
     * Advances curPage after every successful page, even an empty one. A refresh replaces
     * listDatas with the new list, and a load-more appends to it. For example, a refresh fetches
     * page 0 and leaves curPage at 1, then a load-more fetches page 1 and leaves it at 2.
     */
    private void setData(boolean isLoadMore, ArrayList<CartEntity> datas) {
        curPage++;
        if (isLoadMore) {
            listDatas.addAll(datas);
        } else {
            listDatas = datas;
        }
        adapter.setNewData(listDatas);
        adapter.notifyDataSetChanged();
    }

    private void getData(boolean isLoadMore, String id) {
        // A refresh restarts from page 0 and shows the refresh spinner; a load-more keeps the
        // current page.
        if (!isLoadMore) {
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> params = new HashMap<>();
        params.put("cateId", id);
        params.put("page", curPage + "");
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().MoreProduct(params);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String msg) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray jsonArray = new JSONArray(o.toString());
                    ArrayList<CartEntity> cartEntities = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each product is built by HomeDetailActivity.productOf with this category
                        // id.
                        cartEntities.add(HomeDetailActivity.productOf(jsonArray.getJSONObject(i), id));
                    }
                    setData(isLoadMore, cartEntities);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is handled as a failure, so a refresh shows the tips view and
                    // a load-more ends.
                    Failure(o, "网络异常");
                }

            }

            @Override
            public void Failure(Object o, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // During a load-more, a failure marks paging as finished. On a refresh it shows
                // the tips view so the user can retry.
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Any error shows the tips view, even during a load-more, whose footer then offers a
                // retry.
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
                adapter.setEmptyView(tipsView);
            }
        }, null, false);

    }

    /**
     * Grid item adapter on the view_home_list layout; binding is delegated to
     * HomeDetailActivity.bind.
     */
    public class MyAdapter extends BaseQuickAdapter<CartEntity, BaseViewHolder> {
        public MyAdapter(List<CartEntity> listDatas) {
            super(R.layout.view_home_list, listDatas);

        }

        @Override
        protected void convert(BaseViewHolder helper, CartEntity item) {
            HomeDetailActivity.bind(helper, item);
        }
    }

}
