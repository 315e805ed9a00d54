/*
 * Callback contract that receives the sender and the clicked item's position.
 */
package com.android.jcj.breedclient2.dialog;

/**
 * 条目点击事件监听
 *
 */
public interface OnItemClickListener {
    void onItemClick(Object sender, int position);

}
