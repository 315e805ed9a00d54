/*
 * Shows the user's points total and a two-column, paged grid of products bought with points, and
 * opens JiFenDetailActivity for a tapped item. Each return to the screen through onResume, a
 * pull-to-refresh and a tap on the tips view call getData(false), which starts again from page 0,
 * while the adapter's load-more callback calls getData(true). The comProductList reply is parsed
 * into one JiFenEntity that carries the page's items and the total. setData then applies those
 * items to listDatas, advances curPage and updates the total text. curPage and listDatas are the
 * state the two paths share.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.JiFenEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiFenActivity extends BaseActivity {

    private TitleView titleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    private RecyclerView mRecycleView;
    private View tipsView;
    private TextView tvTips;
    /**
     * Shows the points total from the latest successful reply.
     */
    private TextView tvTotal;
    /**
     * Zero-based page index for the next request; each refresh resets it to 0 and setData advances
     * it once per parsed reply, so the first load-more asks for page 1.
     */
    private int curPage;
    private List<JiFenEntity> listDatas = new ArrayList<>();
    /**
     * Eight items fill a page; a shorter page ends load-more.
     */
    private int PAGE_SIZE = 8;

    /**
     * Each grid cell shows the item's points, name and image; the points value is turned into text
     * by concatenation.
     */
    public class MyAdapter extends BaseQuickAdapter<JiFenEntity, BaseViewHolder> {
        public MyAdapter(List<JiFenEntity> data) {
            super(R.layout.view_jifen_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, JiFenEntity item) {
            helper.setText(R.id.tv_jiFen,item.getProIntegral()+"");
            helper.setText(R.id.tv_name,item.getProName()+"");
            MyHttps.getInstance().loadBitmap((ImageView) helper.getView(R.id.iv_icon), item.getProImg());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jifen);

        tvTotal = (TextView) findViewById(R.id.tv_total);
        // A tap on the rule row only shows a centred toast with the conversion rule and makes no
        // request.
        findViewById(R.id.ll_jifen_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 UIHelper.showToastAsCenter(JiFenActivity.this,"1吨等于10积分哦！");
            }
        });
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

        // Two items per row.
        mRecycleView.setLayoutManager(new GridLayoutManager(this,2));
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        // Inflated without a parent so it can serve as the adapter's empty view; tapping it
        // reloads from page 0.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips, null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData(false);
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
                Intent intent = new Intent(JiFenActivity.this, JiFenDetailActivity.class);
                intent.putExtra("data",listDatas.get(position));
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The first load happens here rather than in onCreate, so coming back from
        // JiFenDetailActivity also reloads page 0 and the total.
        getData(false);
    }

    /**
     * entity wraps the page: its item list holds the rows and its totalCount holds the balance. On
     * a refresh the field is pointed at that list, which the adapter then shares, and on both
     * paths the total text is set after the load-more state.
     */
    private void setData(boolean isLoadMore, JiFenEntity entity) {
        curPage++;
        int size = entity.getItemList() == null ? 0 : entity.getItemList().size();
        if (isLoadMore) {
            if (size > 0) {
                listDatas.addAll(entity.getItemList());
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter.setEnableLoadMore(true);
            this.listDatas = entity.getItemList();
            adapter.setNewData(listDatas);
        }
        // a page shorter than PAGE_SIZE means there is nothing more to load
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
        tvTotal.setText(entity.getTotalCount()+"");
    }


    /**
     * Requests comProductList for the signed-in user and page curPage. A refresh first turns off
     * load-more, resets curPage to 0 and shows the spinner, so the footer stays idle while page 0
     * loads.
     */
    private void getData(final boolean isLoadMore) {
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("userId", MyApplication.USER_ID);
        map.put("page", curPage + "");
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().comProductList(map);
        MyHttps.getInstance().request(JiFenActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object data, String msg) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The reply is an array of objects, each with an "account" total and a
                    // "prolist" of products; each object replaces the item list, so the page uses
                    // the products and account of the last object.
                    JSONArray array = new JSONArray(data.toString());
                    JiFenEntity jiFenEntity = new JiFenEntity();
                    // Starts with an empty list so that an empty reply array still reaches setData
                    // with size 0 and ends load-more.
                    jiFenEntity.setItemList(new ArrayList<JiFenEntity>());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        JSONArray proList = json.optJSONArray("prolist");
                        jiFenEntity.setTotalCount(json.optDouble("account"));

                        ArrayList<JiFenEntity> arrayList = new ArrayList<>();
                        // A missing prolist reads as null and gives an empty list rather than an
                        // exception.
                        for (int j = 0; proList != null && j < proList.length(); j++) {
                            JiFenEntity entity = new JiFenEntity();
                            JSONObject proJson = proList.getJSONObject(j);
                            entity.setProId(proJson.optString("proId"));
                            // Every "|" is stripped from the image path before the image base URL
                            // is prefixed.
                            String imgPath = proJson.optString("proImg").replace("|", "");
                            entity.setProImg(MyHttps.getInstance().getImgUrl() + imgPath);
                            entity.setProIntegral(proJson.optInt("proIntegral"));
                            entity.setProName(proJson.optString("proName"));
                            // Each item also carries the account of the object it came from.
                            entity.setTotalCount(json.optDouble("account"));
                            arrayList.add(entity);
                        }
                        jiFenEntity.setItemList(arrayList);
                    }
                    setData(isLoadMore, jiFenEntity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Failure(Object data, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    adapter.loadMoreEnd();
                } else {
                    // Clearing the shared list empties the grid, so the tips view with the message
                    // becomes visible.
                    listDatas.clear();
                    adapter.setNewData(listDatas);
                    tvTips.setText(msg);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    adapter.loadMoreFail();
                }
                // Error shows the tips view without setting its text, so tvTips keeps whatever
                // message it last held.
                adapter.setEmptyView(tipsView);
            }
        }, MyApplication.getLoadingContent(this), true);
    }

}
