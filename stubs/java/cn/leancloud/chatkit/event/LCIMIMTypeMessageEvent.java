/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.event;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * Posted on the default EventBus when a message reaches the current chat user.
 */
public class LCIMIMTypeMessageEvent {

    public final AVIMMessage message;
    public final AVIMConversation conversation;

    public LCIMIMTypeMessageEvent(AVIMMessage message, AVIMConversation conversation) {
        this.message = message;
        this.conversation = conversation;
    }
}
