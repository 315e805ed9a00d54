/*
 * Shows the user's messages as a paged, pull-to-refresh list; rows have no click action. getData
 * requests one page for the current user, turns the JSON array reply into MessageEntity rows and
 * passes them to setData. setData replaces the list on a fresh load or appends on load-more, then
 * tells the adapter whether another page may exist. Fresh loads start from onCreate, pull-down
 * refresh and taps on the tips view, while load-more is triggered by the adapter at the end of the
 * list. curPage is reset to 0 by each fresh load and advanced after each successful reply.
 */
package com.android.jcj.breedclient2.activitys;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.adapters.RecycleViewDivider;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.MessageEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgListActivity extends BaseActivity {

    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    private List<MessageEntity> listDatas = new ArrayList<>();
    private TitleView titleView;

    private View tipsView;
    private TextView tvTips;
    /**
     * Index of the next page to request; fresh loads always send 0.
     */
    private int curPage;
    /**
     * A page shorter than 8 rows ends load-more.
     */
    private int PAGE_SIZE = 8;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        mRecycleView = (RecyclerView)findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);

        //1、初始化
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(listDatas);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        // Draws a divider of size 10 in the gray colour between rows.
        mRecycleView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL,
                10, getResources().getColor(R.color.gray)));
        mRecycleView.setAdapter(adapter);

        // Empty view reused for failure and error text; a tap reruns a fresh load.
        tipsView = LayoutInflater.from(this).inflate(R.layout.view_tips,null);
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

        // Initial page-0 request, made after the adapter is set, because getData disables
        // load-more on it and shows the spinner.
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
    }

    /**
     * Example: a fresh load of 8 messages sets curPage to 1 and completes load-more, so page 1 can
     * be requested. A later page of 0 rows adds nothing, sets curPage to 2 and ends load-more. A
     * null list counts as 0 rows.
     */
    private void setData(boolean isLoadMore, List<MessageEntity> listDatas) {
        curPage++;
        int size = listDatas == null ? 0 : listDatas.size();
        if (isLoadMore) {
            if (size > 0) {
                this.listDatas.addAll(listDatas);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Load-more was disabled by getData for the fresh load and is turned back on here.
            adapter.setEnableLoadMore(true);
            // The field is swapped for the new page so later appends go to the list the adapter
            // shows.
            this.listDatas = listDatas;
            adapter.setNewData(this.listDatas);
        }
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    public class MyAdapter extends BaseQuickAdapter<MessageEntity,BaseViewHolder> {

        public MyAdapter(List<MessageEntity> listDatas) {
            super(R.layout.view_msg_item,listDatas);
        }

        @Override
        protected void convert(BaseViewHolder helper, MessageEntity item) {
            // Each row shows title, date and content as plain text.
            helper.setText(R.id.tv_tite, item.getTitle());
            helper.setText(R.id.tv_date, item.getDate());
            helper.setText(R.id.tv_content, item.getContent());
        }
    }

    /**
     * Builds the request map from the user id and curPage. On a fresh load curPage is set to 0
     * first, so that case always sends page 0.
     */
    private void getData(final boolean isLoadMore) {
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            this.curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String,String> map = new HashMap<String, String>();
        map.put("userId", MyApplication.USER_ID);
        map.put("page", curPage + "");
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().comMessList(map);
        MyHttps.getInstance().request(MsgListActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String message) {
                try {
                    // The spinner is cleared before parsing; if parsing throws, the exception is
                    // printed and the list is left unchanged.
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray dataArray = new JSONArray(o.toString());
                    List<MessageEntity> messages = new ArrayList<MessageEntity>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataJson = dataArray.getJSONObject(i);
                        MessageEntity entity = new MessageEntity();
                        entity.setId(dataJson.optString("id"));
                        entity.setDate(dataJson.optString("createDate"));
                        // The title comes from the mtitle key; optString turns any missing key
                        // into an empty string.
                        entity.setTitle(dataJson.optString("mtitle"));
                        entity.setContent(dataJson.optString("content"));
                        messages.add(entity);
                    }
                    setData(isLoadMore,messages);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void Failure(Object o, String message) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    // On load-more the footer is ended and existing rows are kept; only a fresh
                    // load puts the message into the tips view.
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
                    // Error marks load-more as failed and also puts the message into the empty
                    // view, which shows only while the adapter has no rows.
                    adapter.loadMoreFail();
                }
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
            }
        }, MyApplication.getLoadingContent(MsgListActivity.this),true);
    }
}
