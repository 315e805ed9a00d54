package com.android.jcj.breedclient2.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Small UI helpers shared by the screens.
 */
public class UIHelper {

    /**
     * Shows a short toast in the middle of the screen. A null context (a fragment already
     * detached) shows nothing.
     */
    public static void showToastAsCenter(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
