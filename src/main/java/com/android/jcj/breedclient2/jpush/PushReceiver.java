/*
 * Handles JPush broadcasts. A custom message is recorded as an unread conversation row for its
 * push type and forwarded to whichever screen is on top; a tap on a notification uses the type
 * remembered for that message id to open the sales-order, after-sales-order or notice screen.
 * onReceive dispatches on the intent action: for a custom message it first calls
 * processCustomMessage, which writes through PushDao, then stores message id to type in
 * MyApplication.pushMaps, which a later notification-opened broadcast reads. Routing depends on
 * the static instance fields of TabMainActivity, OrderActivity and CusOrderActivity, and falls
 * back to MyApplication.tmpPushType when no listed screen is on top.
 */
package com.android.jcj.breedclient2.jpush;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.jcj.breedclient2.activitys.CusOrderActivity;
import com.android.jcj.breedclient2.activitys.LoginActivity;
import com.android.jcj.breedclient2.activitys.OrderActivity;
import com.android.jcj.breedclient2.activitys.TabMainActivity;
import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.db.PushDao;
import com.entitys.ConversationEntity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Log tag for every message this receiver writes.
     */
    private static final String TAG = "lp";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception below ends handling of this broadcast; it is logged.
        try {
            // If the intent has no extras, bundle is null, and printBundle throws before any
            // branch runs; the catch below then only logs it.
            Bundle bundle = intent.getExtras();
            Log.e(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                Log.e(TAG, "[MyReceiver] 接收Registration Id : " + bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                Log.e(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                // Runs before the map entry is stored, so if it throws (for example on a
                // non-numeric content type), the message id is never recorded and a later tap on
                // it routes nowhere.
                processCustomMessage(context, bundle);
                String cType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
                // The content type is parsed again here and stored raw, so types 5 and 6 stay
                // distinct for routing even though processCustomMessage files both under 3.
                int pushType = Integer.parseInt(cType);
                MyApplication.getAppInstance().pushMaps.put(bundle.getString(JPushInterface.EXTRA_MSG_ID), pushType);
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                Log.e(TAG, "[MyReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                Log.e(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Log.e(TAG, "[MyReceiver] 用户点击打开了通知");
                // A message id never recorded (e.g. after the process restarted) routes to no tab.
                String msgId = bundle.getString(JPushInterface.EXTRA_MSG_ID);
                int action = MyApplication.getAppInstance().pushMaps.containsKey(msgId)
                        ? MyApplication.getAppInstance().pushMaps.get(msgId) : -1;
                // With no main screen instance, the tap goes to LoginActivity with the push extras
                // attached, clearing activities above it in its task.
                if (TabMainActivity.tabInstance == null) {
                    Intent login = new Intent(context, LoginActivity.class);
                    login.putExtras(bundle);
                    login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(login);
                } else {
                    // Type 5 opens the order screen only when no instance exists; if one already
                    // exists, nothing is started.
                    if (action == 5) {//销售单
                        if (OrderActivity.orderInstance == null) {
                            Intent it = new Intent(context, OrderActivity.class);
                            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(it);
                        }
                    } else if (action == 6) {//售后单
                        if (CusOrderActivity.cusOrderInstance == null) {
                            Intent cusOrder = new Intent(context, CusOrderActivity.class);
                            // a receiver context needs a new task to start an activity
                            cusOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(cusOrder);
                        }
                    } else if (action == 8) {
                        if (!TabMainActivity.isForeground) {
                            MyApplication.getAppInstance().clearAllActivity();
                        }
                        TabMainActivity.tabInstance.setTabItemChange(TabMainActivity.TYPE_NOTICE);
                    }
                }

            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                Log.e(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Log.e(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.e(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Log.e(TAG, "[MyReceiver] onReceive failed - " + intent.getAction(), e);
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds a log-only dump of the extras. Int and boolean keys are read with their typed
        // getters so they print their values.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty JSON extra adds nothing to the dump and is skipped.
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }
                try {
                    // Each JSON key becomes its own line, e.g. {"a":"1","b":"2"} adds "[a - 1]"
                    // and "[b - 2]"; unparsable JSON is logged and the loop goes on to the next
                    // key.
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }

    // 发送广播，在此处加入消息盒子未读消息数的计算
    //    JPushInterface.EXTRA_MESSAGE: logistics
    //    JPushInterface.EXTRA_CONTENT_TYPE 类型
    //0聚存购申请;1销售单报价及聚存购;2售后单报价;3销售单结算;4聚存购结算;5销售单发货(AE);6售后单发货提醒(AGE);7 销售单(AD或B);8(完结)经销商发送订单时提醒客户
    //    JPushInterface.EXTRA_MSG_ID: 唯一值
    private void processCustomMessage(Context context, Bundle bundle) {
        String sType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
        int type = Integer.parseInt(sType);
        // Merges sales-order delivery (5) and after-sales delivery (6) into one "delivery
        // reminder" row, so a type 6 message looks up and updates the row for type 3.
        if (type == 5 || type == 6) {//更新“发货提醒”列表
            type = 3;
        }
        // Rows are scoped to the current MyApplication.USER_ID, so each user keeps separate rows
        // per push type.
        ConversationEntity currItem = PushDao.getInstance().queryByPushType(type, MyApplication.USER_ID);
        if (currItem == null) {
            currItem = new ConversationEntity();
            currItem.setPushType(type);
            currItem.setBadgeNumber(-1);//第一次收到推送消息，标记成未读
            currItem.setUserID(MyApplication.USER_ID);
            PushDao.getInstance().insert(currItem);
        } else {
            // The existing row's badge is overwritten with the same -1 unread marker, not
            // incremented, so repeated messages of one type leave a single unread flag.
            currItem.setBadgeNumber(-1);
            PushDao.getInstance().update(currItem);
        }
        PushDao.getInstance().close();

        //在各个页面处理消息
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top activity of the most recent task; with no task the type is only remembered.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;
        // With no running task, the name is empty, matches none of the screens below, and the type
        // is only remembered.
        String activityName = cn == null ? "" : cn.getClassName();
        Log.e(TAG, "activityName " + activityName);
        // The main screen on top gets a local broadcast, which reaches only receivers registered
        // with LocalBroadcastManager in this process under the same action string. pushType
        // carries the merged type.
        if (activityName.equals(TabMainActivity.class.getName())) {
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Intent msgIntent = new Intent("com.android.jcj.MESSAGE_RECEIVED_ACTION");
            msgIntent.putExtra("pushType", type);
            msgIntent.putExtra("message", message);
            // Extras are attached only when they parse as a JSON object with at least one key;
            // "{}" or invalid JSON sends the broadcast without extras.
            if (!ExampleUtil.isEmpty(extras)) {
                try {
                    JSONObject extraJson = new JSONObject(extras);
                    if (null != extraJson && extraJson.length() > 0) {
                        msgIntent.putExtra("extras", extras);
                    }
                } catch (JSONException e) {

                }
            }
            // sendBroadcast returns whether any registered receiver matched, which is what this
            // logs.
            Log.e(TAG, "广播? " + LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent));
        } else if (activityName.equals(OrderActivity.class.getName())) {
            // Refreshes the visible order screen directly through its static instance.
            OrderActivity.orderInstance.setData();
        } else if (activityName.equals(CusOrderActivity.class.getName())) {
            CusOrderActivity.cusOrderInstance.setData();
        } else {
            // A single slot: a later message arriving while no listed screen is on top overwrites
            // the earlier type.
            MyApplication.getAppInstance().tmpPushType = type;
        }
    }

}
