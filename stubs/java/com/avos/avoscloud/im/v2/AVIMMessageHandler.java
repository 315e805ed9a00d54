/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2;

/**
 * Told, on the main thread, about messages that reach an open client and about changes of a
 * client's unread count in a conversation (new messages, messages waiting at open, read()).
 */
public abstract class AVIMMessageHandler {

    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);

    public abstract void onUnreadMessagesCountUpdated(AVIMClient client, AVIMConversation conversation);
}
