/* Stand-in for the JPush SDK's push service (not served by any registry here): only the members this app calls. */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jiguang.service.ServiceRunner;
import cn.jpush.android.api.JPushInterface;

/**
 * The push service: reports to the core when created, passes its start intents to the core and
 * goes away at once when push was stopped.
 */
public class PushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceRunner.runServiceTask(this);
        ServiceRunner.runPushServiceTask(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (JPushInterface.isPushStopped(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        ServiceRunner.runPushServiceIntentTask(this, intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no bound interface
        return null;
    }

    @Override
    public void onDestroy() {
        ServiceRunner.runOtherPushServiceTask(this);
        super.onDestroy();
    }
}
