package com.android.jcj.breedclient2.base;

import android.app.TabActivity;

/**
 * Base of the tab host screen (getTabHost). It stays off MyApplication's activity stack: the
 * callers of clearAllActivity that keep the tabs (the push receiver's notices route, the pay and
 * order screens) rely on it surviving, and those that close it (exit, password change) finish it
 * themselves.
 */
public class BaseTabActivity extends TabActivity {
}
