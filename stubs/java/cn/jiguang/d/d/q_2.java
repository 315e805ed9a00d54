/* Stand-in for the report-history sender of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.d.d;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the reports queued in the core (cn.jiguang.a.c.c) as history. There is no report server
 * here: a sent batch is kept (the last 500 reports) and the calls are counted.
 */
public final class q_2 {

    private static final int KEEP = 500;
    private static final List<JSONObject> SENT = new ArrayList<JSONObject>();
    private static int calls;

    private q_2() {
    }

    public static void a(Context context) {
        List<JSONObject> batch = cn.jiguang.a.c.c.takePending();
        synchronized (q_2.class) {
            calls++;
            SENT.addAll(batch);
            while (SENT.size() > KEEP) {
                SENT.remove(0);
            }
        }
        cn.jiguang.e.d.debug("ReportHistory", "sent " + batch.size() + " report(s)");
    }

    public static synchronized int calls() {
        return calls;
    }

    /** Reports sent so far, oldest first. */
    public static synchronized List<JSONObject> sent() {
        return new ArrayList<JSONObject>(SENT);
    }
}
