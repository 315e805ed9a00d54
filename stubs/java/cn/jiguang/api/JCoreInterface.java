/* Stand-in for the JCore part of the JPush SDK (not served by any registry here): only the members this app calls. */
package cn.jiguang.api;

import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry of the push core. init succeeds only when the application declares the
 * "JPUSH_APPKEY" meta-data in its manifest; the core then keeps the application context, the key
 * and the services that report to it.
 */
public final class JCoreInterface {

    public static final String META_APPKEY = "JPUSH_APPKEY";
    private static final String TAG = "JCoreInterface";

    private static Context appContext;
    private static String appKey;
    private static boolean lastFromService;
    private static int initCount;
    private static final List<String> RUNNING = new ArrayList<String>();

    private JCoreInterface() {
    }

    public static void setDebugMode(boolean debug) {
        cn.jiguang.e.d.setDebug(debug);
    }

    /**
     * Starts the core for this application. Returns false when there is no context or the manifest
     * has no app key.
     */
    public static boolean init(Context context, boolean fromService) {
        if (context == null) {
            cn.jiguang.e.d.c(TAG, "init: no context");
            return false;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String key = readAppKey(app);
        if (key == null) {
            cn.jiguang.e.d.c(TAG, "init: no " + META_APPKEY + " meta-data in the manifest of " + app.getPackageName());
            return false;
        }
        synchronized (JCoreInterface.class) {
            appContext = app;
            appKey = key;
            lastFromService = fromService;
            initCount++;
        }
        cn.jiguang.e.d.debug(TAG, "init ok, key " + key + (fromService ? " (from service)" : ""));
        return true;
    }

    @SuppressWarnings("deprecation")
    private static String readAppKey(Context app) {
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta == null || meta.get(META_APPKEY) == null) {
                return null;
            }
            String key = String.valueOf(meta.get(META_APPKEY)).trim();
            return key.length() == 0 ? null : key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True when the last successful init was for this context's application. */
    public static synchronized boolean isInited(Context context) {
        return appContext != null && context != null && appContext == context.getApplicationContext();
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized boolean isLastInitFromService() {
        return lastFromService;
    }

    public static synchronized int initCount() {
        return initCount;
    }

    /** A service of the SDK started and reports to the core. */
    public static synchronized void serviceStarted(Service service) {
        String name = service.getClass().getName();
        if (!RUNNING.contains(name)) {
            RUNNING.add(name);
        }
    }

    public static synchronized void serviceStopped(Service service) {
        RUNNING.remove(service.getClass().getName());
    }

    /** Class names of the SDK services running now. */
    public static synchronized List<String> runningServices() {
        return new ArrayList<String>(RUNNING);
    }
}
