/* Stand-in for a task of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.service;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.android.service.PushService;

/**
 * The push service is going away: the core no longer counts it as running
 * (ServiceRunner.runOtherPushServiceTask).
 */
final class f implements Runnable {

    private final PushService service;

    f(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        JCoreInterface.serviceStopped(service);
    }
}
