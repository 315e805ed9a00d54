/* Stand-in for the JCore log helper of the JPush SDK (not served by any registry here): only the members this app calls. */
package cn.jiguang.e;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Log helper of the push core. Warnings always go to logcat and are kept (the last 200) so they
 * can be read back; debug lines go to logcat only while debug mode is on.
 */
public final class d {

    private static final int KEEP = 200;
    private static final LinkedList<String> LINES = new LinkedList<String>();
    private static volatile boolean debug;

    private d() {
    }

    /** Debug mode on or off (set through JCoreInterface.setDebugMode). */
    public static void setDebug(boolean on) {
        debug = on;
    }

    /** Debug line. */
    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    /** Warning line: logged and kept. */
    public static void c(String tag, String msg) {
        Log.w(tag, msg);
        synchronized (LINES) {
            LINES.add(tag + ": " + msg);
            while (LINES.size() > KEEP) {
                LINES.removeFirst();
            }
        }
    }

    /** The kept warning lines, oldest first. */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<String>(LINES);
        }
    }
}
