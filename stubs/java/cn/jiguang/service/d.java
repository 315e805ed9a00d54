/* Stand-in for a task of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.service;

import android.os.Bundle;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.d.d.j;
import cn.jpush.android.service.PushService;

/**
 * The push service was created: asks the core for an immediate RTC (heartbeat) request
 * (ServiceRunner.runPushServiceTask).
 */
final class d implements Runnable {

    private final PushService service;

    d(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!JCoreInterface.isInited(service)) {
            cn.jiguang.e.d.c("ServiceRunner", "push service task: core not started");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("rtc_delay", 0);
        bundle.putString("rtc", "rtc");
        j.a().b(service.getApplicationContext(), j.ACTION_RTC, bundle);
    }
}
