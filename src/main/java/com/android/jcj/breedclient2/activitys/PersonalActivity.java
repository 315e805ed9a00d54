/*
 * Shows the user's personal center: the name, phone and photo fetched from the server, rows
 * leading to orders, points, advice, messages and payment management, and count badges on several
 * rows. onCreate binds the views, creates the badges and click handlers, and registers with
 * EventBus. onResume opens the chat client, fills badges from PushDao and requests the user's
 * profile. The static personInstance gives other code access to the live activity between onCreate
 * and onDestroy. refreshTips and setBadgeData read push counts by type for MyApplication.USER_ID
 * and close the DAO when done.
 */
package com.android.jcj.breedclient2.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.android.jcj.breedclient2.https.BaseObserver;
import com.android.jcj.breedclient2.https.MyHttps;
import com.android.jcj.breedclient2.utils.StringUtil;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.entitys.ConversationEntity;
import com.entitys.UserEntity;
import com.trello.rxlifecycle2.components.RxActivity;
import com.views.CircleImageView;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * 个人中心
 */
public class PersonalActivity extends RxActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so other code must null-check it before calling
     * refreshTips or setBadgeData.
     */
    public static PersonalActivity personInstance;
    private LinearLayout llCustomOrder, rlOrder, rlJiFen, rlQuestion, rlMsg, rlPay;
    /**
     * Tab index sent to OrderActivity as "pos": rl_order 0, ll_order_toPay 1, ll_order_toSend 2,
     * ll_order_take 3, ll_order_done 4; each click overwrites the starting value of 1 before it is
     * used.
     */
    private int curSelectPos = 1;
    private TextView tvName, tvTel;
    private ImageView ivBangDing;
    private CircleImageView photoImage;
    /**
     * Shared UserEntity instance; getData fills it and the edit button hands it to ModifyActivity.
     */
    private UserEntity user = UserEntity.getInstance();
    private View viewLine;
    private LinearLayout llDone;
    private LinearLayout llTake;
    private LinearLayout llToPay;
    private LinearLayout llToSend;
    private TextView tvQuestion, tvCustomOrder, tvMsg,tvConversation,tvOrder;
    private Badge payBadge;
    private Badge toSendBadge;
    private Badge takeBadge;
    private Badge doneBadge;
    private Badge questionBadge;
    private Badge cusOrderBadge;
    private Badge msgBadge;
    private Badge conversationBadge;
    private Badge orderBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal);
        personInstance = this;
        llToSend = findViewById(R.id.ll_order_toSend);
        llTake = findViewById(R.id.ll_order_take);
        llDone = findViewById(R.id.ll_order_done);
        llToPay = findViewById(R.id.ll_order_toPay);
        rlOrder = findViewById(R.id.rl_order);
        rlJiFen = findViewById(R.id.rl_jifen);
        rlQuestion = findViewById(R.id.rl_advice);
        rlMsg = findViewById(R.id.rl_msg);
        rlPay = findViewById(R.id.rl_pay);
        tvName = findViewById(R.id.tv_username);
        tvTel = findViewById(R.id.tv_usertel);
        ivBangDing = findViewById(R.id.iv_bangding);
        photoImage = findViewById(R.id.iv_smHeader);
        llCustomOrder = findViewById(R.id.rl_custom_order);
        viewLine = findViewById(R.id.view_line);
        tvQuestion = findViewById(R.id.tv_question);
        tvCustomOrder = findViewById(R.id.tv_custom_order);
        tvMsg = findViewById(R.id.tv_msg);
        tvConversation = findViewById(R.id.tv_conversation);
        tvOrder = findViewById(R.id.tv_order);

        // The badges must exist before onResume, onEvent or outside callers set numbers on them.
        initBadge();

        llDone.setOnClickListener(new MyClickListen());
        llToSend.setOnClickListener(new MyClickListen());
        llTake.setOnClickListener(new MyClickListen());
        llToPay.setOnClickListener(new MyClickListen());
        rlOrder.setOnClickListener(new MyClickListen());
        rlJiFen.setOnClickListener(new MyClickListen());
        rlQuestion.setOnClickListener(new MyClickListen());
        rlMsg.setOnClickListener(new MyClickListen());
        rlPay.setOnClickListener(new MyClickListen());
        // The messages row stays unclickable until the chat client opens successfully in onResume.
        rlMsg.setClickable(false);
        // Only user type "2" reveals the custom-order row and its separator line; for other types
        // they keep their layout visibility.
        if (MyApplication.USER_TYPE.equals("2")) {
            llCustomOrder.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        }
        // 点击编辑
        findViewById(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalActivity.this, ModifyActivity.class);
                // The editor receives the shared user object, which holds the values getData last
                // loaded.
                intent.putExtra("data", user);
                startActivity(intent);
            }
        });
        // 点击设置
        findViewById(R.id.rl_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        // 点击消息
        findViewById(R.id.rl_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalActivity.this, MsgListActivity.class);
                startActivity(intent);
            }
        });
        llCustomOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalActivity.this, CusOrderActivity.class);
                startActivity(intent);
            }
        });
        // Registering lets onEvent receive LCIMIMTypeMessageEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    /**
     * The order-status rows use a horizontal offset of 60 and the text labels use 70, both with a
     * vertical offset of 10.
     */
    private void initBadge() {
        payBadge = setBadge(llToPay, 60, 10);
        toSendBadge = setBadge(llToSend, 60, 10);
        takeBadge = setBadge(llTake, 60, 10);
        doneBadge = setBadge(llDone, 60, 10);
        questionBadge = setBadge(tvQuestion, 70, 10);
        cusOrderBadge = setBadge(tvCustomOrder, 70, 10);
        msgBadge = setBadge(tvMsg, 70, 10);
        conversationBadge = setBadge(tvConversation, 70, 10);
        orderBadge = setBadge(tvOrder, 70, 10);
    }

    /**
     * Attaches a QBadgeView to the top-start corner of view, shifted by x and y; the true flags
     * make the offset and the 14 text size density-independent units.
     */
    private Badge setBadge(View view, int x, int y) {
        Badge badge = new QBadgeView(this);
        badge.bindTarget(view);
        badge.setBadgeGravity(Gravity.START | Gravity.TOP);
        badge.setBadgeTextSize(14, true);
        badge.setGravityOffset(x, y, true);
        return badge;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference and unregistering together stop the destroyed activity
        // from being reached through personInstance or EventBus.
        personInstance = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * 刷新提示
     */
    public void refreshTips() {
        // Push type 5 takes priority over type 3 for orderBadge: with a type-5 count of 2 and a
        // type-3 count of 7 the badge shows 2, and type 3 is used only when there is no type-5
        // row. With neither row the badge keeps its old number.
        ConversationEntity toSendEntity = PushDao.getInstance().queryByPushType(5, MyApplication.USER_ID);
        ConversationEntity queryTipsEntity = PushDao.getInstance().queryByPushType(3, MyApplication.USER_ID);
        if (toSendEntity != null) {
            orderBadge.setBadgeNumber(toSendEntity.getBadgeNumber());
        } else if (queryTipsEntity != null) {
            orderBadge.setBadgeNumber(queryTipsEntity.getBadgeNumber());
        }

        if (MyApplication.USER_TYPE.equals("2")) {
            // 定制订单
            ConversationEntity cusEntity = PushDao.getInstance().queryByPushType(4, MyApplication.USER_ID);
            if (cusEntity != null) {
                cusOrderBadge.setBadgeNumber(cusEntity.getBadgeNumber());
            }
        }
        // The DAO is closed only after every query in this call has run.
        PushDao.getInstance().close();
    }

    // 设置Badge数据
    public void setBadgeData() {
        // isShow is true while orders or, for user type "2", custom orders have a count. For
        // example, an order count of 3 with a custom count of 0 keeps the tab dot; a missing
        // custom-order row clears it (below).
        boolean isShow = false;
        // Unlike refreshTips, only push type 3 feeds orderBadge here.
        ConversationEntity queryTipsEntity = PushDao.getInstance().queryByPushType(3, MyApplication.USER_ID);
        if (queryTipsEntity != null) {
            orderBadge.setBadgeNumber(queryTipsEntity.getBadgeNumber());
            isShow = queryTipsEntity.getBadgeNumber() != 0;
        }
        if (MyApplication.USER_TYPE.equals("2")) {
            // 定制订单，决定是否显示
            ConversationEntity cusEntity = PushDao.getInstance().queryByPushType(4, MyApplication.USER_ID);
            if (cusEntity != null) {
                cusOrderBadge.setBadgeNumber(cusEntity.getBadgeNumber());
                isShow = isShow || cusEntity.getBadgeNumber() != 0;
            } else {
                isShow = false;
            }
        }
        // 没有新订单时隐藏小蓝点
        if (!isShow) {
            // 通知底部导航condition false，去掉小蓝点
            if (TabMainActivity.tabInstance != null) {
                TabMainActivity.tabInstance.noticeBadge(TabMainActivity.TYPE_PERSON, 0);
            }
        }
        PushDao.getInstance().close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the chat client for USER_ID; only a successful open (e == null) makes the messages
        // row clickable, and a failure leaves it disabled.
        LCChatKit.getInstance().open(MyApplication.USER_ID, new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (e == null) {
                    rlMsg.setClickable(true);
                }
            }
        });
        // Badges come from local push data first, then the profile is requested from the server.
        setBadgeData();
        getData();
    }

    /**
     * EventBus calls this method because of its onEvent name; a badge number of -1 shows a dot
     * with no count on the conversation row.
     */
    public void onEvent(LCIMIMTypeMessageEvent event) {
        if (conversationBadge != null) {
            conversationBadge.setBadgeNumber(-1);
        }
    }

    private class MyClickListen implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_order:
                    curSelectPos = 0;
                    Intent intent = new Intent(PersonalActivity.this, OrderActivity.class);
                    intent.putExtra("pos", curSelectPos);
                    startActivity(intent);
                    break;
                case R.id.ll_order_toPay:
                    curSelectPos = 1;
                    intent = new Intent(PersonalActivity.this, OrderActivity.class);
                    intent.putExtra("pos", curSelectPos);
                    startActivity(intent);
                    break;
                case R.id.ll_order_toSend:
                    curSelectPos = 2;
                    intent = new Intent(PersonalActivity.this, OrderActivity.class);
                    intent.putExtra("pos", curSelectPos);
                    startActivity(intent);
                    break;
                case R.id.ll_order_take:
                    curSelectPos = 3;
                    intent = new Intent(PersonalActivity.this, OrderActivity.class);
                    intent.putExtra("pos", curSelectPos);
                    startActivity(intent);
                    break;
                case R.id.ll_order_done:
                    curSelectPos = 4;
                    intent = new Intent(PersonalActivity.this, OrderActivity.class);
                    intent.putExtra("pos", curSelectPos);
                    startActivity(intent);
                    break;
                case R.id.rl_jifen:
                    intent = new Intent(PersonalActivity.this, JiFenActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_advice:
                    intent = new Intent(PersonalActivity.this, AdviceListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_msg:
                    if (conversationBadge != null) {
                        // Opening the conversation list clears the dot set by onEvent.
                        conversationBadge.setBadgeNumber(0);
                    }
                    intent = new Intent(PersonalActivity.this, ConversationActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_pay:
                    intent = new Intent(PersonalActivity.this, ManagePayActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * 获取数据
     */
    private void getData() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", MyApplication.USER_ID);
        // Requests the profile of USER_ID; the activity is passed along with the callback to
        // request.
        Observable<Object> call = MyHttps.getInstance().getRetrofitService().userInfo(MyApplication.USER_ID);
        MyHttps.getInstance().request(this, call, new BaseObserver.HttpCallBack() {
            @Override
            public void Success(Object json, String msg) {
                try {
                    // optString returns an empty string for a missing key, so absent fields become
                    // blank text instead of raising JSONException.
                    JSONObject jsonObject = new JSONObject(json.toString());
                    String userName = jsonObject.optString("loginName");
                    String name = jsonObject.optString("name");
                    String tel = jsonObject.optString("tel");
                    String email = jsonObject.optString("email");
                    // Every "|" is removed before the image base URL is prefixed, e.g. "a|b.jpg"
                    // becomes the base URL followed by "ab.jpg".
                    String photo = jsonObject.optString("photo").replace("|", "");
                    user.setEmail(email);
                    user.setName(name);
                    user.setPhoto(MyHttps.getInstance().getImgUrl() + photo);
                    user.setTel(tel);
                    user.setUserName(userName);
                    tvName.setText(name);
                    // The phone and the binding icon are shown only when tel is non-empty;
                    // otherwise those views keep their layout state.
                    if (!StringUtil.isEmpty(tel)) {
                        tvTel.setText(tel);
                        ivBangDing.setVisibility(View.VISIBLE);
                    }
                    // default_head is passed for both image placeholders, so the default head
                    // picture stands in for the photo.
                    MyHttps.getInstance().loadBitmap(photoImage, user.getPhoto(), R.mipmap.default_head, R.mipmap.default_head);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Error(String msg) {

            }

            @Override
            public void Failure(Object object, String msg) {

            }
        }, null, false);
    }

}
