/* Stand-in for a task of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.service;

import android.content.Intent;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.d.d.j;
import cn.jpush.android.service.PushService;

/**
 * An intent sent to the push service: its action and extras go to the core
 * (ServiceRunner.runPushServiceIntentTask).
 */
final class e implements Runnable {

    private final PushService service;
    private final Intent intent;

    e(PushService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        if (intent == null || intent.getAction() == null) {
            cn.jiguang.e.d.debug("ServiceRunner", "push service started without an action");
            return;
        }
        if (!JCoreInterface.isInited(service)) {
            cn.jiguang.e.d.c("ServiceRunner", "push service intent task: core not started");
            return;
        }
        j.a().b(service.getApplicationContext(), intent.getAction(), intent.getExtras());
    }
}
