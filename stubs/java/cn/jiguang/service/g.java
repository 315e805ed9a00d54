/* Stand-in for a task of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.service;

import android.content.Context;
import android.content.Intent;

/**
 * A broadcast caught by the SDK's receiver: handled by ServiceRunner.handleReceive
 * (ServiceRunner.runReceiverTask).
 */
final class g implements Runnable {

    private final Context context;
    private final Intent intent;
    private final String action;

    g(Context context, Intent intent, String action) {
        this.context = context;
        this.intent = intent;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == null) {
            cn.jiguang.e.d.c("ServiceRunner", "broadcast without an action dropped");
            return;
        }
        ServiceRunner.handleReceive(context, intent, action);
    }
}
