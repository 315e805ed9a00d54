/*
 * Callback contract that receives the sender when a dialog is dismissed.
 */
package com.android.jcj.breedclient2.dialog;

/**
 * dialog消失接口申明
 *
 */
public interface OnDismissListener {
    void onDismiss(Object sender);
}
