/* Stand-in for the report queue of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.a.c;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of reports waiting to be sent (cn.jiguang.d.d.q_2 takes them out) and the list of
 * packages seen changing (the last 200).
 */
public final class c {

    private static final int KEEP = 200;
    private static final List<JSONObject> PENDING = new ArrayList<JSONObject>();
    private static final List<String> PACKAGES = new ArrayList<String>();

    private c() {
    }

    /** Queues a report. */
    public static void a(Context context, JSONObject report) {
        if (report == null) {
            return;
        }
        synchronized (c.class) {
            PENDING.add(report);
        }
        cn.jiguang.e.d.debug("Report", "queued " + report);
    }

    /** Notes a package that was added or removed. */
    public static void a(Context context, String packageName) {
        if (packageName == null) {
            return;
        }
        synchronized (c.class) {
            PACKAGES.add(packageName);
            while (PACKAGES.size() > KEEP) {
                PACKAGES.remove(0);
            }
        }
    }

    /** Takes all queued reports out of the queue. */
    public static synchronized List<JSONObject> takePending() {
        List<JSONObject> batch = new ArrayList<JSONObject>(PENDING);
        PENDING.clear();
        return batch;
    }

    public static synchronized List<JSONObject> pending() {
        return new ArrayList<JSONObject>(PENDING);
    }

    public static synchronized List<String> changedPackages() {
        return new ArrayList<String>(PACKAGES);
    }
}
