/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.utils;

import cn.leancloud.chatkit.LCChatKit;

import com.avos.avoscloud.im.v2.AVIMConversation;

/**
 * Helpers shared by the conversation list row and the conversation screen.
 */
public final class LCIMConversationUtils {

    private LCIMConversationUtils() {
    }

    /** The other member of a one-to-one conversation (the current user when alone in it). */
    public static String getPeerId(AVIMConversation conversation) {
        String me = LCChatKit.getInstance().getCurrentUserId();
        for (String member : conversation.getMembers()) {
            if (!member.equals(me)) {
                return member;
            }
        }
        return me;
    }
}
