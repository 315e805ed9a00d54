package com.android.jcj.breedclient2.base;

import android.os.Bundle;

import com.android.jcj.breedclient2.application.MyApplication;
import com.trello.rxlifecycle2.components.RxActivity;

/**
 * Base of the plain screens. Gives the RxLifecycle binding used by MyHttps.request and keeps the
 * screen on MyApplication's activity stack, so clearAllActivity can close it.
 */
public class BaseActivity extends RxActivity {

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
