/* Stand-in for the JPush SDK's system-broadcast receiver (not served by any registry here): only the members this app calls. */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.service.ServiceRunner;

/**
 * Catches the system broadcasts the push core cares about (boot, unlock, connectivity, package
 * added/removed, idle and power-save mode, report history) and hands them to the core.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            cn.jiguang.e.d.c("PushReceiver", "broadcast without an action");
            return;
        }
        ServiceRunner.runReceiverTask(context, intent, intent.getAction());
    }
}
