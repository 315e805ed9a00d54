/*
 * Lists the current user's advice entries, fetched one page at a time, with pull-to-refresh,
 * load-more paging and a tappable tips view that retries after a failed request. getData builds
 * the request from MyApplication.USER_ID and curPage, parses the JSON array reply into
 * AdviceEntity objects, and hands the page to setData, which either replaces or extends the list
 * and moves the page counter on. A refresh resets curPage to 0; each successful parse increments
 * it. Tapping an entry opens AdviceDetailActivity, and a successful return from
 * SubmitAdviceActivity triggers a fresh first-page load.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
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
import com.android.jcj.breedclient2.utils.StringUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.entitys.AdviceEntity;
import com.views.TitleView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceListActivity extends BaseActivity {

    private TitleView titleView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecycleView;
    /**
     * On refresh, setData replaces this reference with the new page list and gives the same object
     * to the adapter. The item click handler can therefore index it directly with the adapter
     * position.
     */
    private List<AdviceEntity> listDatas = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Page number sent with the next request. It is 0 for a refresh and increases by one after
     * each page that parses successfully.
     */
    private int curPage;
    /**
     * Threshold for ending paging: any page with fewer entries than this is treated as the last
     * one.
     */
    private int PAGE_SIZE = 8;
    private View tipsView;
    private TextView tvTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_list);
        mRecycleView = findViewById(R.id.recycleView);
        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(listDatas);
        mRecycleView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 10,
                this.getResources().getColor(R.color.gray)));
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_BOTTOM);
        mRecycleView.setAdapter(adapter);
        // Shown as the adapter's empty view after a failed or errored request; tapping it retries
        // a first-page load.
        tipsView = LayoutInflater.from(AdviceListActivity.this).inflate(R.layout.view_tips , null);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData(false);
            }
        });
        tvTips = tipsView.findViewById(R.id.tipText);

        titleView = findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setRightTextViewName("我有疑问");
        titleView.setRightRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdviceListActivity.this , SubmitAdviceActivity.class);
                // The same request code is checked in onActivityResult, so only a successful
                // submission reloads the list.
                AdviceListActivity.this.startActivityForResult(intent,10099);
            }
        });
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getData(false);
        // The listener is bound to the RecyclerView, so scrolling near the bottom requests the
        // next page with loadMore set to true.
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
                AdviceEntity adviceEntity = listDatas.get(position);
                Intent intent = new Intent(AdviceListActivity.this , AdviceDetailActivity.class);
                intent.putExtra("data",adviceEntity);
                startActivity(intent);
            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 10099 && resultCode == RESULT_OK){
            getData(false);
        }
    }

    private void setData(boolean loadMore, List<AdviceEntity> datas) {
        // The counter moves on before the page is applied. For example, a refresh that succeeds on
        // page 0 leaves curPage at 1, so the next load-more asks for page 1.
        curPage++;
        // A null page counts as zero entries, so it appends nothing and ends paging.
        final int size = datas == null ? 0 : datas.size();
        if (loadMore) {
            if (size > 0) {
                listDatas.addAll(datas);
                adapter.notifyDataSetChanged();
            }
        } else {
            // Re-enables the paging that getData switched off at the start of the refresh, then
            // installs the new page as the whole list.
            adapter.setEnableLoadMore(true);
            listDatas = datas;
            adapter.setNewData(listDatas);
        }
        // A full page of 8 calls loadMoreComplete and lets the user load more. A page of 5 calls
        // loadMoreEnd, passing loadMore as its argument, and stops further requests.
        if (size < PAGE_SIZE) {
            adapter.loadMoreEnd(loadMore);
        } else {
            adapter.loadMoreComplete();
        }
    }
    private void getData(boolean loadMore) {
        // A refresh turns paging off while it runs so a load-more cannot interleave with it, and
        // it restarts from page 0 with the spinner shown.
        if(!loadMore) {
            adapter.setEnableLoadMore(false);
            curPage = 0;
            mSwipeRefreshLayout.setRefreshing(true);
        }
        Map<String , String> param = new HashMap<>();
        param.put("cusId", MyApplication.USER_ID);
        // The page number is sent as a decimal string because the parameter map holds only
        // strings.
        param.put("page",curPage+"");
        Observable<Object> observable = MyHttps.getInstance().getRetrofitService().comProblemList(param);
        MyHttps.getInstance().request(AdviceListActivity.this, observable, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object result, String desc) {
                try {
                    // The spinner is stopped before parsing, so it also stops when the reply
                    // cannot be parsed.
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The reply body must be a JSON array. If it is not, the JSONException is only
                    // printed and setData is skipped, which leaves the list and curPage unchanged.
                    JSONArray jsonArray = new JSONArray(result.toString());
                    // This local list is what setData appends or installs.
                    ArrayList<AdviceEntity> pageDatas = new ArrayList<>();
                    for(int i = 0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // "vender" may be missing or not an object; an empty object then makes the
                        // company id and name empty strings.
                        JSONObject vendorObject = jsonObject.optJSONObject("vender");
                        if (vendorObject == null) {
                            vendorObject = new JSONObject();
                        }
                        ArrayList<String> oldImgs = new ArrayList<>();
                        ArrayList<String> newImgs = new ArrayList<>();
                        AdviceEntity entity = new AdviceEntity();
                        entity.setTitle(jsonObject.optString("title"));
                        entity.setContent(jsonObject.optString("content"));
                        entity.setPhone(jsonObject.optString("phone"));
                        entity.setCompanyID(vendorObject.optString("id"));
                        entity.setCompanyName(vendorObject.optString("name"));
                        // optString yields the text "null" for a JSON null, so that text is
                        // rejected along with an empty value.
                        String photos = jsonObject.optString("photos");
                        if(!StringUtil.isEmpty(photos) && !photos.equals("null")){
                            // Splits on a literal pipe, escaped because a bare | is regex
                            // alternation. Empty pieces are dropped and the others are prefixed
                            // with the image base URL, so "a.jpg||b.jpg" gives two URLs.
                            String[] images = photos.split("\\|");
                            for(String s : images){
                                if(!StringUtil.isEmpty(s)){
                                    s = MyHttps.getInstance().getImgUrl()+s;
                                    oldImgs.add(s);
                                }
                            }

                        }
                        entity.setOldImgList(oldImgs);
                        entity.setDate(jsonObject.optString("makeDate"));
                        // A missing "state" becomes 0, which the detail screen treats like any
                        // status other than 1 and shows the reply block.
                        entity.setStatus(jsonObject.optInt("state"));
                        String handleImages = jsonObject.optString("handleImages");
                        if(!StringUtil.isEmpty(handleImages) && !handleImages.equals("null")){
                            String[] handleImgs = handleImages.split("\\|");
                            for(String s : handleImgs){
                                if(!StringUtil.isEmpty(s)){
                                    s = MyHttps.getInstance().getImgUrl()+s;
                                    newImgs.add(s);
                                }
                            }
                        }
                        entity.setNewImgList(newImgs);
                        entity.setAnswerContent(jsonObject.optString("handleContent"));
                        pageDatas.add(entity);
                    }
                    // Called only after every element has parsed, so a bad element anywhere stops
                    // the whole page from being added.
                    setData(loadMore,pageDatas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void Failure(Object result, String desc) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (loadMore) {
                    adapter.loadMoreEnd();
                } else {
                    tvTips.setText(desc);
                    adapter.setEmptyView(tipsView);
                }
            }
            @Override
            public void Error(String content) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (loadMore) {
                    adapter.loadMoreFail();
                }
                tvTips.setText(content);
                adapter.setEmptyView(tipsView);
            }
        },MyApplication.getLoadingContent(this), true);
    }

    public class MyAdapter extends BaseQuickAdapter<AdviceEntity, BaseViewHolder> {

        public MyAdapter(List<AdviceEntity> datas) {
            super(R.layout.view_advice_list_item, datas);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, AdviceEntity adviceEntity) {
            baseViewHolder.setText(R.id.tv_content,adviceEntity.getContent());
            baseViewHolder.setText(R.id.tv_date,adviceEntity.getDate());
            baseViewHolder.setText(R.id.tv_title,adviceEntity.getTitle());
            baseViewHolder.setText(R.id.tv_company,adviceEntity.getCompanyName());
            if(adviceEntity.getStatus()==1){
                baseViewHolder.setImageResource(R.id.iv_status,R.mipmap.bg_shouli_zhong);
            }else{
                baseViewHolder.setImageResource(R.id.iv_status,R.mipmap.bg_shouli);
            }

        }
    }
}
