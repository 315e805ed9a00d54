/* Stand-in for the UnionPay SDK (not served by any registry here): only the members this app calls. */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * UnionPay payment plugin access. The plugin is not installed here and cannot be installed, so
 * no payment is ever started: every call answers "not installed", and a pay asked for is cancelled.
 */
public class UPPayAssistEx {

    /** Same values as PayActivity's PLUGIN_* constants. */
    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;

    public static final String SE_ERROR_NOT_SUPPORTED = "not_supported";

    private static final String TAG = "UPPayAssistEx";

    private UPPayAssistEx() {
    }

    public static boolean checkInstalled(Context context) {
        return false;
    }

    /** Would open the plugin with the trade number tn; answers PLUGIN_NOT_INSTALLED. */
    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Log.w(TAG, "startPay tn=" + tn + " mode=" + mode + ": payment plugin not installed, pay cancelled");
        return PLUGIN_NOT_INSTALLED;
    }

    /** Tells the callback that the plugin is not installed and the pay is cancelled; returns PLUGIN_NOT_INSTALLED. */
    public static int getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        if (callback != null) {
            callback.onError("", "", SE_ERROR_NOT_SUPPORTED, "payment plugin not installed, pay cancelled");
        }
        return PLUGIN_NOT_INSTALLED;
    }

    /** There is no plugin package to install from; returns false. */
    public static boolean installUPPayPlugin(Context context) {
        Log.w(TAG, "installUPPayPlugin: no plugin package available");
        return false;
    }
}
