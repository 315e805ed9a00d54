/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.utils;

/**
 * Intent extra keys of LCIMConversationActivity.
 */
public final class LCIMConstants {

    /** The user id to chat one-to-one with. */
    public static final String PEER_ID = "peer_id";
    /** The id of an existing conversation to show. */
    public static final String CONVERSATION_ID = "conversation_id";

    private LCIMConstants() {
    }
}
