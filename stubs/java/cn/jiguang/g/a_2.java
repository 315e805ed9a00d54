/* Stand-in for a device-state helper of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.g;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the package manager and the connectivity manager.
 */
public final class a_2 {

    private a_2() {
    }

    /** True when the package is installed. */
    public static boolean i(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the active network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean c(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
