/*
 * Holds one shared instance that checks a TagAliasBean and turns only one case into a push call:
 * an alias action with action ACTION_SET and a non-empty alias becomes JPushInterface.setAlias.
 * Any other bean is logged with its sequence number and dropped, so no call reaches the push
 * library. The sequence is passed to setAlias unchanged.
 */
package com.android.jcj.breedclient2.application;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

/**
 * Carries out push alias actions (only "set alias" is used: after login the user id becomes the
 * alias of this install).
 */
public class TagAliasOperatorHelper {

    private static final String TAG = "TagAliasOperatorHelper";

    /** action value of TagAliasBean: set the alias. */
    public static final int ACTION_SET = 2;

    private static TagAliasOperatorHelper mInstance;

    /**
     * A plain request object: action picks the operation, alias is the value, and isAliasAction
     * must be true for handleAction to act.
     */
    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;

        @Override
        public String toString() {
            return "TagAliasBean{action=" + action + ", alias=" + alias + ", isAliasAction=" + isAliasAction + "}";
        }
    }

    private TagAliasOperatorHelper() {
    }

    public static synchronized TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TagAliasOperatorHelper();
        }
        return mInstance;
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        // A null context or bean is logged and ignored instead of throwing.
        if (context == null || tagAliasBean == null) {
            Log.w(TAG, "handleAction #" + sequence + ": no context or no bean");
            return;
        }
        // Tag operations are turned down before the action is looked at.
        if (!tagAliasBean.isAliasAction) {
            Log.w(TAG, "handleAction #" + sequence + ": tag actions are not supported, " + tagAliasBean);
            return;
        }
        switch (tagAliasBean.action) {
            case ACTION_SET:
                // TextUtils.isEmpty covers both null and "", so neither reaches setAlias.
                if (TextUtils.isEmpty(tagAliasBean.alias)) {
                    Log.w(TAG, "handleAction #" + sequence + ": empty alias");
                    return;
                }
                JPushInterface.setAlias(context, sequence, tagAliasBean.alias);
                break;
            default:
                // Any action other than ACTION_SET is only logged.
                Log.w(TAG, "handleAction #" + sequence + ": unsupported action " + tagAliasBean.action);
                break;
        }
    }
}
