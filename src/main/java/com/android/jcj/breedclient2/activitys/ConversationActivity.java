/*
 * Shows the signed-in chat client's conversations as a list, in the order the chat kit's
 * conversation item cache sorts them. Every refresh goes through updateConversationList, which
 * rebuilds the whole adapter list from the cache's IDs. It runs on start, on resume, and whenever
 * the event bus delivers a new-message, offline-count or long-click event. The activity stays
 * subscribed from onCreate to onDestroy, so events still reach it while it is in the background.
 */
package com.android.jcj.breedclient2.activitys;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.adapter.LCIMCommonListAdapter;
import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMConversationItemLongClickEvent;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.event.LCIMOfflineMessageCountChangeEvent;
import cn.leancloud.chatkit.view.LCIMDividerItemDecoration;
import cn.leancloud.chatkit.viewholder.LCIMConversationItemHolder;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.views.TitleView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends BaseActivity {

    /**
     * Generic chat kit adapter that builds one LCIMConversationItemHolder per AVIMConversation;
     * each refresh replaces its data list wholesale.
     */
    private LCIMCommonListAdapter<AVIMConversation> itemAdapter;
    private TitleView titleView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        titleView = (TitleView)findViewById(R.id.titleLayout);
        titleView.setLeftImageViewImage(R.mipmap.icon_back);
        titleView.setLeftRelativeLayoutClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.fragment_conversation_srl_pullrefresh);
        recyclerView = (RecyclerView)findViewById(R.id.fragment_conversation_srl_view);
        // Pull-to-refresh is turned off, so only lifecycle calls and events refresh the list.
        refreshLayout.setEnabled(false);

        layoutManager=new LinearLayoutManager(ConversationActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LCIMDividerItemDecoration(ConversationActivity.this));

        itemAdapter=new LCIMCommonListAdapter<AVIMConversation>(LCIMConversationItemHolder.class);
        recyclerView.setAdapter(itemAdapter);

        // Subscribes the onEvent methods below, which the event bus matches by method name and
        // parameter type; onDestroy undoes this.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a first start both onStart and onResume run, so the list is rebuilt twice; each
        // rebuild gives the same result and only costs the extra work.
        updateConversationList();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateConversationList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(LCIMIMTypeMessageEvent messageEvent) {
        updateConversationList();
    }

    /**
     * A long press removes the conversation ID from the item cache and then refreshes, so the row
     * disappears; an event with a null conversation is ignored.
     */
    public void onEvent(LCIMConversationItemLongClickEvent messageEvent) {
        if (null != messageEvent.conversation) {
            String conversationId = messageEvent.conversation.getConversationId();
            LCIMConversationItemCache.getInstance().deleteConversation(conversationId);
            updateConversationList();
        }
    }

    private void updateConversationList() {
        // The cache returns the IDs already ordered and the loop keeps that order; an empty cache
        // gives an empty list and a blank screen.
        List<String> conversationIdList = LCIMConversationItemCache.getInstance().getSortedConversationList();
        List<AVIMConversation> conversationList = new ArrayList<AVIMConversation>();
        for (String conversationId : conversationIdList) {
            AVIMConversation avimConversation = LCChatKit.getInstance().getClient().getConversation(conversationId);
            conversationList.add(avimConversation);
        }
        itemAdapter.setDataList(conversationList);
        itemAdapter.notifyDataSetChanged();
    }

    public void onEvent(LCIMOfflineMessageCountChangeEvent messageEvent) {
        updateConversationList();
    }

}
