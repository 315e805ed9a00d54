/* Stand-in for the sdktype dispatcher of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.d.d;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a broadcast to the SDK named by its "sdktype" extra, or to every registered SDK when the
 * extra is missing. Each dispatch is kept (the last 200) so it can be read back.
 */
public final class b {

    /** An SDK that takes broadcasts from the core. */
    public interface Handler {
        void onReceive(Context context, Intent intent);
    }

    /** One dispatch: the sdktype asked for (may be null), the action and who took it. */
    public static final class Dispatch {
        public final String sdkType;
        public final String action;
        public final List<String> handledBy;

        Dispatch(String sdkType, String action, List<String> handledBy) {
            this.sdkType = sdkType;
            this.action = action;
            this.handledBy = handledBy;
        }

        @Override
        public String toString() {
            return sdkType + " " + action + " -> " + handledBy;
        }
    }

    private static final int KEEP = 200;
    private static b instance;

    private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
    private final List<Dispatch> dispatches = new ArrayList<Dispatch>();

    private b() {
    }

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /** Registers (or replaces) the SDK of this type. */
    public static void register(String sdkType, Handler handler) {
        b self = a();
        synchronized (self) {
            self.handlers.put(sdkType, handler);
        }
    }

    public static void a(Context context, String sdkType, Intent intent) {
        b self = a();
        List<Map.Entry<String, Handler>> targets = new ArrayList<Map.Entry<String, Handler>>();
        synchronized (self) {
            for (Map.Entry<String, Handler> entry : self.handlers.entrySet()) {
                if (sdkType == null || sdkType.equals(entry.getKey())) {
                    targets.add(entry);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Handler> entry : targets) {
            entry.getValue().onReceive(context, intent);
            names.add(entry.getKey());
        }
        synchronized (self) {
            self.dispatches.add(new Dispatch(sdkType, intent == null ? null : intent.getAction(), names));
            while (self.dispatches.size() > KEEP) {
                self.dispatches.remove(0);
            }
        }
    }

    /** Kept dispatches, oldest first. */
    public synchronized List<Dispatch> dispatches() {
        return new ArrayList<Dispatch>(dispatches);
    }
}
