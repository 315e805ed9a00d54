package com.android.jcj.breedclient2.base;

import android.app.TabActivity;
import android.os.Bundle;

import com.android.jcj.breedclient2.application.MyApplication;

/**
 * Base of the tab host screen (getTabHost). Keeps the screen on MyApplication's activity stack,
 * so clearAllActivity can close it.
 */
public class BaseTabActivity extends TabActivity {

    /** Set while this screen takes itself off the stack, so popActivity does not finish it again. */
    private boolean leavingStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getAppInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        leavingStack = true;
        try {
            MyApplication.getAppInstance().popActivity(this);
        } finally {
            leavingStack = false;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (leavingStack) {
            return;
        }
        super.finish();
    }
}
