/* Stand-in for the action dispatcher of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.d.d;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the core's actions ("intent.RTC" with its "rtc_delay", "intent.CONNECTIVITY_CHANGE" with
 * "connection-state", ...) and keeps them (the last 200) in arrival order. A change of the
 * connection state is also told to the app as the push SDK's CONNECTION broadcast.
 */
public final class j {

    public static final String ACTION_RTC = "intent.RTC";
    public static final String ACTION_CONNECTIVITY = "intent.CONNECTIVITY_CHANGE";
    private static final int KEEP = 200;
    private static final j INSTANCE = new j();

    /** One action handed to the core. */
    public static final class Request {
        public final String action;
        public final Bundle extras;
        public final long time;

        Request(String action, Bundle extras, long time) {
            this.action = action;
            this.extras = extras;
            this.time = time;
        }

        /** The "rtc_delay" of an RTC request in ms, -1 when absent. */
        public int rtcDelay() {
            return extras.getInt("rtc_delay", -1);
        }

        @Override
        public String toString() {
            return action + " " + extras;
        }
    }

    private final List<Request> requests = new ArrayList<Request>();
    private Boolean connected;

    private j() {
    }

    public static j a() {
        return INSTANCE;
    }

    public void b(Context context, String action, Bundle extras) {
        if (action == null) {
            cn.jiguang.e.d.c("Core", "action without a name dropped");
            return;
        }
        Bundle copy = extras == null ? new Bundle() : new Bundle(extras);
        Boolean changedTo = null;
        synchronized (this) {
            requests.add(new Request(action, copy, System.currentTimeMillis()));
            while (requests.size() > KEEP) {
                requests.remove(0);
            }
            if (ACTION_CONNECTIVITY.equals(action) && copy.containsKey("connection-state")) {
                boolean state = copy.getBoolean("connection-state");
                if (connected == null || connected.booleanValue() != state) {
                    changedTo = state;
                }
                connected = state;
            }
        }
        cn.jiguang.e.d.debug("Core", "action " + action + " " + copy);
        if (changedTo != null && context != null) {
            Intent intent = new Intent(JPushInterface.ACTION_CONNECTION_CHANGE);
            intent.putExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, changedTo.booleanValue());
            intent.addCategory(context.getPackageName());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /** All kept requests, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** The newest request with this action, or null. */
    public synchronized Request last(String action) {
        for (int k = requests.size() - 1; k >= 0; k--) {
            if (requests.get(k).action.equals(action)) {
                return requests.get(k);
            }
        }
        return null;
    }

    /** Last connection state told to the core, null before the first one. */
    public synchronized Boolean connectionState() {
        return connected;
    }
}
