/* Stand-in for the JPush SDK (not served by any registry here): only the members this app calls. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.service.ServiceRunner;
import cn.jpush.android.service.PushService;

import java.util.UUID;

/**
 * Push entry points. init starts the core (which needs the JPUSH_APPKEY meta-data); after it, on the
 * core's task thread, the install gets a registration id (told to the app once by the REGISTRATION
 * broadcast) and the push service starts unless push was stopped. The stopped flag, the
 * registration id and the alias are kept in SharedPreferences. No push server is reachable here,
 * so messages reach the app only as the broadcasts below.
 */
public final class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    /** sdktype of this SDK in the core's dispatch. */
    public static final String SDK_TYPE = "JPUSH";

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "cn.jpush.android.prefs";
    private static final String KEY_STOPPED = "push_stopped";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_ALIAS_SEQUENCE = "alias_sequence";
    private static final int ALIAS_MAX_LENGTH = 40;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        JCoreInterface.setDebugMode(debug);
    }

    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        // Broadcasts the core passes on (boot, unlock, connectivity...) restart the push service
        // unless push was stopped.
        cn.jiguang.d.d.b.register(SDK_TYPE, new cn.jiguang.d.d.b.Handler() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!isPushStopped(ctx)) {
                    startPushService(ctx);
                }
            }
        });
        ServiceRunner.runContextTask(app);
        // The core starts on its task thread; registering follows it there (tasks keep their order).
        cn.jiguang.d.g.i.a().b(new Runnable() {
            @Override
            public void run() {
                register(app);
            }
        });
    }

    /** Gives the install its registration id once and starts the push service, once the core runs. */
    private static void register(Context app) {
        if (!JCoreInterface.isInited(app)) {
            cn.jiguang.e.d.c(TAG, "init: core not started, push stays off");
            return;
        }
        SharedPreferences sp = prefs(app);
        if (sp.getString(KEY_REGISTRATION_ID, null) == null) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_REGISTRATION_ID, id).apply();
            Intent intent = new Intent(ACTION_REGISTRATION_ID);
            intent.putExtra(EXTRA_REGISTRATION_ID, id);
            sendToApp(app, intent);
        }
        if (!isPushStopped(app)) {
            startPushService(app);
        }
    }

    public static void resumePush(Context context) {
        Context app = context.getApplicationContext();
        prefs(app).edit().putBoolean(KEY_STOPPED, false).apply();
        startPushService(app);
    }

    public static void stopPush(Context context) {
        Context app = context.getApplicationContext();
        prefs(app).edit().putBoolean(KEY_STOPPED, true).apply();
        app.stopService(new Intent(app, PushService.class));
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    /**
     * Sets the alias of this install. An empty alias, one longer than 40 characters or one with
     * white space is refused (logged, nothing stored).
     */
    public static void setAlias(Context context, int sequence, String alias) {
        if (alias == null || alias.trim().length() == 0 || alias.length() > ALIAS_MAX_LENGTH
                || !alias.equals(alias.replaceAll("\\s", ""))) {
            cn.jiguang.e.d.c(TAG, "setAlias #" + sequence + ": invalid alias \"" + alias + "\"");
            return;
        }
        prefs(context).edit().putString(KEY_ALIAS, alias).putInt(KEY_ALIAS_SEQUENCE, sequence).apply();
        cn.jiguang.e.d.debug(TAG, "setAlias #" + sequence + ": " + alias);
    }

    /** The alias stored for this install, or null. */
    public static String getAlias(Context context) {
        return prefs(context).getString(KEY_ALIAS, null);
    }

    /** The registration id given by init, or null before it. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, null);
    }

    private static void startPushService(Context context) {
        try {
            context.startService(new Intent(context, PushService.class));
        } catch (RuntimeException e) {
            // background start limits or a missing declaration
            cn.jiguang.e.d.c(TAG, "push service not started: " + e);
        }
    }

    private static void sendToApp(Context context, Intent intent) {
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
