/* Stand-in for a task of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.service;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;

/**
 * Starts the core for an application context (ServiceRunner.runContextTask).
 */
final class b implements Runnable {

    private final Context context;

    b(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (!JCoreInterface.init(context, false)) {
            cn.jiguang.e.d.c("ServiceRunner", "context task: core init failed");
        }
    }
}
