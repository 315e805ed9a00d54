/* Stand-in for a task of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.service;

import android.app.Service;
import android.content.Context;

import cn.jiguang.api.JCoreInterface;

/**
 * A service of the SDK started: starts the core from it and records the service as running
 * (ServiceRunner.runServiceTask).
 */
final class c implements Runnable {

    private final Context context;
    private final Service service;

    c(Context context, Service service) {
        this.context = context;
        this.service = service;
    }

    @Override
    public void run() {
        if (!JCoreInterface.init(context, true)) {
            cn.jiguang.e.d.c("ServiceRunner", "service task: core init failed for " + service.getClass().getName());
            return;
        }
        JCoreInterface.serviceStarted(service);
    }
}
