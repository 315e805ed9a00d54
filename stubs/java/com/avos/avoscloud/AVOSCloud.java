/* Stand-in for the AVOSCloud SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud;

import android.util.Log;

/**
 * Global switches of the SDK. With debug logging on, the in-process chat and user stand-ins log
 * what they do under the tag "AVOSCloud".
 */
public class AVOSCloud {

    private static volatile boolean debugLogEnabled;

    private AVOSCloud() {
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public static boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    /** Logs msg when debug logging is on; used by the other stand-ins. */
    public static void log(String msg) {
        if (debugLogEnabled) {
            Log.d("AVOSCloud", msg);
        }
    }
}
