package com.android.jcj.breedclient2.interfaces;

/**
 * pushType carries the merged value, so types 5 and 6 arrive here as 3.
 */
public interface BadgeListener {
	/**
	 * 未读消息条目通知
	 *
	 * @param pushType     类型 5 或者 6 合并为3
	 * @param badgeNumber 未读消息数
	 */
	void noticeBadge(int pushType, int badgeNumber);

}
