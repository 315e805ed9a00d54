/*
 * Shows the current user's notices as a paged, pull-to-refresh list, marks unread ones with a
 * badge and opens a detail screen when a row is tapped. getData fetches a page and builds a
 * NoticeEntity with its own badge view for each item, then passes the page to setData, which
 * replaces or extends the list. Tapping an unread row clears its badge and reports it as read
 * through sendData; the detail opens only after that call succeeds, and the list reloads when the
 * detail returns RESULT_OK. Read rows open the detail directly. On each resume setBadgeData checks
 * the stored push record for notices, reloads if it holds -1 and clears the notice badge on the
 * tab screen.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.adapters.RecycleViewDivider;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.UIHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.ConversationEntity;
import com.entitys.NoticeEntity;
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

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * 通知公告
 */
public class NoticeActivity extends RxActivity {
    /**
     * True between onResume and onPause; other classes can read it without a reference to the
     * activity.
     */
    public static boolean isForeground = false;
    private RecyclerView mRecycleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyAdapter adapter;
    private List<NoticeEntity> listDatas = new ArrayList<NoticeEntity>();
    /**
     * Custom footer the adapter uses to show the load-more states.
     */
    private CusLoadMoreView cusLoadMoreView;
    private TitleView titleView;
    private View tipsView;
    private TextView tvTips;
    private int curPage;
    private int PAGE_SIZE = 8;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this activity exists;
     * refreshData is public for callers holding it.
     */
    public static NoticeActivity noticeInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        noticeInstance = NoticeActivity.this;
        mRecycleView = (RecyclerView) findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

        //1、初始化
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(listDatas);

        mRecycleView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL,
                10, getResources().getColor(R.color.gray)));
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);

        cusLoadMoreView = new CusLoadMoreView();
        adapter.setLoadMoreView(cusLoadMoreView);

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

        //下拉刷新
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(false);
            }
        });

        // Child clicks fire only for views registered with addOnClickListener in convert, here the
        // row root.
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                NoticeEntity entity = listDatas.get(position);
                // State 0 is the unread value from readFlag. The badge is cleared locally before
                // the read report is sent, so it disappears even if the report then fails.
                if (entity.getState() == 0) {
                    entity.setBadgeCount(0);
                    NoticeActivity.this.adapter.notifyDataSetChanged();
                    sendData(entity);
                } else {
                    Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                    intent.putExtra("title", entity.getTitle());
                    intent.putExtra("date", entity.getDate());
                    intent.putExtra("content", entity.getContent());
                    intent.putExtra("company", entity.getCompany());
                    startActivity(intent);
                }
            }
        });

        //1、获取最新的数据
        getData(false);
    }

    /**
     * Looks up the stored push record of type 8 for the current user. A badge number of -1 is
     * reset to 0, saved, and followed by a fresh load. Whenever the record exists, the tab
     * screen's notice badge is cleared if that screen is alive. The DAO is closed on every path,
     * including when no record is found.
     */
    private void setBadgeData() {
        ConversationEntity conversation = PushDao.getInstance().queryByPushType(8, MyApplication.USER_ID);
        if (conversation != null) {
            //更新数据库
            if (conversation.getBadgeNumber() == -1) {
                conversation.setBadgeNumber(0);
                PushDao.getInstance().update(conversation);
                refreshData();
            }
            // tabInstance is null when the tab screen does not exist, and then the badge call is
            // skipped.
            if (TabMainActivity.tabInstance != null) {
                TabMainActivity.tabInstance.noticeBadge(TabMainActivity.TYPE_NOTICE, 0);
            }
        }
        PushDao.getInstance().close();
    }

    public void refreshData() {
        getData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // Runs on every resume, including the first one after onCreate, so the first visit may
        // issue a second page-0 load when the stored badge was -1.
        setBadgeData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        noticeInstance = null;//Activity解除引用
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one sendData uses when opening the detail for an unread notice; a
        // RESULT_OK return reloads from page 0.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getData(false);
        }
    }

    /**
     * Reports the notice as read using its id and the user id. The detail opens only on success,
     * through startActivityForResult with code 1; a failure or error shows a centred toast
     * instead.
     */
    private void sendData(final NoticeEntity entity) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("notifyId", entity.getId());
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().cmsArticleUpdate(map);
        MyHttps.getInstance().request(this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String message) {
                Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
                intent.putExtra("title", entity.getTitle());
                intent.putExtra("date", entity.getDate());
                intent.putExtra("content", entity.getContent());
                intent.putExtra("company", entity.getCompany());
                startActivityForResult(intent, 1);
            }

            @Override
            public void Failure(Object o, String message) {
                UIHelper.showToastAsCenter(NoticeActivity.this, message);
            }

            @Override
            public void Error(String msg) {
                UIHelper.showToastAsCenter(NoticeActivity.this, msg);
            }
        }, "", false);
    }

    /**
     * Fetches one page of notices. A fresh load disables load-more, resets curPage to 0 and shows
     * the spinner before sending; load-more sends curPage as setData last left it.
     */
    public void getData(final boolean isLoadMore) {
        if (!isLoadMore) {
            adapter.setEnableLoadMore(false);
            this.curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("page", curPage + "");
        map.put("userId", MyApplication.USER_ID);
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().cmsArticleList(map);
        MyHttps.getInstance().request(NoticeActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object o, String message) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray dataArray = new JSONArray(o.toString());
                    List<NoticeEntity> pageDatas = new ArrayList<NoticeEntity>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataJson = dataArray.getJSONObject(i);
                        NoticeEntity entity = new NoticeEntity();
                        entity.setId(dataJson.optString("id"));
                        entity.setDate(dataJson.optString("createDate"));
                        entity.setTitle(dataJson.optString("title"));
                        entity.setContent(dataJson.optString("content"));
                        // 通知公司
                        JSONObject vender = dataJson.optJSONObject("vender");
                        // A missing vender object gives an empty company name.
                        entity.setCompany(vender == null ? "" : vender.optString("name"));
                        // Each entity gets its own badge view, which convert binds to the row root
                        // every time the row is bound.
                        Badge badge = new QBadgeView(NoticeActivity.this);
                        badge.setBadgeGravity(Gravity.TOP | Gravity.START);
                        badge.setBadgeTextSize(14.0f, true);
                        badge.setGravityOffset(0, 15, false);
                        // getInt throws JSONException when readFlag is missing or not numeric,
                        // unlike the optString reads above, and that exception sends the whole
                        // page to Failure.
                        int state = dataJson.getInt("readFlag");
                        entity.setState(state);
                        // 未读公告显示小红点
                        if (state == 0) {
                            // This number is what convert passes to setBadgeNumber; clicking an
                            // unread row later sets it to 0, which removes the badge.
                            entity.setBadgeCount(-1);
                        } else {
                            entity.setBadgeCount(0);
                        }
                        entity.setBadge(badge);
                        pageDatas.add(entity);
                    }
                    setData(isLoadMore, pageDatas);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors are routed to Failure with a fixed network-error text, so the
                    // spinner, footer and tips view behave as they do for a failed request.
                    Failure(o, "网络异常");
                }
            }

            @Override
            public void Failure(Object o, String message) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    // On load-more the footer is ended and the loaded rows stay; a fresh-load
                    // failure shows the message in the tips view.
                    adapter.loadMoreEnd();
                } else {
                    tvTips.setText(message);
                    adapter.setEmptyView(tipsView);
                }
            }

            @Override
            public void Error(String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (isLoadMore) {
                    // Error also sets the message as the empty view during load-more; that view
                    // shows only while there are no rows.
                    adapter.loadMoreFail();
                }
                tvTips.setText(msg);
                adapter.setEmptyView(tipsView);
            }
        }, null, false);
    }

    /**
     * With PAGE_SIZE 8, a fresh page of 8 rows completes load-more so the next page can be
     * requested, while a page of 5 ends it; null counts as 0 rows and appends nothing.
     */
    private void setData(boolean isLoadMore, List<NoticeEntity> listDatas) {
        // The next page to ask for: 1 after a fresh load (page 0), one more after each load-more.
        curPage = isLoadMore ? curPage + 1 : 1;
        int size = listDatas == null ? 0 : listDatas.size();
        if (isLoadMore) {
            if (size > 0) {
                this.listDatas.addAll(listDatas);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Turns load-more back on after getData disabled it for the fresh load.
            adapter.setEnableLoadMore(true);
            // Swapping the field keeps listDatas.get(position) in the click handler aligned with
            // the adapter's rows.
            this.listDatas = listDatas;
            adapter.setNewData(this.listDatas);
        }
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(isLoadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }

    private class MyAdapter extends BaseQuickAdapter<NoticeEntity, BaseViewHolder> {


        public MyAdapter(List<NoticeEntity> listDatas) {
            super(R.layout.view_notice_item, listDatas);

        }

        @Override
        protected void convert(BaseViewHolder helper, NoticeEntity item) {
            // Registers the row root for the child-click listener set in onCreate; without this
            // the rows would not react to taps.
            helper.addOnClickListener(R.id.layout_root);

            helper.setText(R.id.tv_tite, item.getTitle());
            helper.setText(R.id.tv_date, item.getDate());
            helper.setText(R.id.tv_content, item.getContent());
            helper.setText(R.id.tv_company, item.getCompany());

            // bindTarget reattaches this entity's badge to whichever row view is being bound, so a
            // recycled view shows the badge state of its current item.
            item.getBadge().bindTarget(helper.getView(R.id.layout_root)).setBadgeNumber(item.getBadgeCount());
        }
    }
}
