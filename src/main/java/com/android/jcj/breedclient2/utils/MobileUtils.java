package com.android.jcj.breedclient2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Phone helpers.
 */
public class MobileUtils {

    /**
     * Starts the phone app on "tel:" + phone with the given action (ACTION_CALL or ACTION_DIAL).
     * When a direct call is refused (no CALL_PHONE grant), the number is opened in the dialer.
     */
    public static void callPhoneActivity(Context context, String phone, String action) {
        if (context == null) {
            return;
        }
        Uri uri = Uri.parse("tel:" + phone);
        try {
            context.startActivity(phoneIntent(context, action, uri));
        } catch (SecurityException e) {
            context.startActivity(phoneIntent(context, Intent.ACTION_DIAL, uri));
        }
    }

    private static Intent phoneIntent(Context context, String action, Uri uri) {
        Intent intent = new Intent(action, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
