/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.event;

import com.avos.avoscloud.im.v2.AVIMConversation;

/**
 * Posted on the default EventBus when the current chat user's unread count in a conversation
 * changes (new messages, messages waiting when the client opened, or read).
 */
public class LCIMOfflineMessageCountChangeEvent {

    public final AVIMConversation conversation;

    public LCIMOfflineMessageCountChangeEvent(AVIMConversation conversation) {
        this.conversation = conversation;
    }
}
