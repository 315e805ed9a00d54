/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.cache;

import cn.leancloud.chatkit.LCChatKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each client's conversation list, kept in process memory: the ids of the conversations it has
 * sent or received messages in, most recently active first. Deleting removes the entry from the
 * list only; the conversation and its messages stay, and a new message brings the entry back.
 */
public class LCIMConversationItemCache {

    private static final LCIMConversationItemCache INSTANCE = new LCIMConversationItemCache();

    /** client id -> (conversation id -> order of last activity, higher is newer). */
    private final Map<String, Map<String, Long>> items = new HashMap<String, Map<String, Long>>();
    private long order;

    private LCIMConversationItemCache() {
    }

    public static LCIMConversationItemCache getInstance() {
        return INSTANCE;
    }

    /** The current user's conversation ids, newest activity first; empty when no client is open. */
    public synchronized List<String> getSortedConversationList() {
        String userId = LCChatKit.getInstance().getCurrentUserId();
        final Map<String, Long> mine = userId == null ? null : items.get(userId);
        List<String> ids = new ArrayList<String>();
        if (mine != null) {
            ids.addAll(mine.keySet());
            Collections.sort(ids, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Long.compare(mine.get(b), mine.get(a));
                }
            });
        }
        return ids;
    }

    /** Removes conversationId from the current user's list. */
    public synchronized void deleteConversation(String conversationId) {
        String userId = LCChatKit.getInstance().getCurrentUserId();
        Map<String, Long> mine = userId == null ? null : items.get(userId);
        if (mine != null) {
            mine.remove(conversationId);
        }
    }

    /** Puts conversationId at the top of clientId's list (adding it when absent). */
    public synchronized void insertConversation(String clientId, String conversationId) {
        Map<String, Long> mine = items.get(clientId);
        if (mine == null) {
            mine = new HashMap<String, Long>();
            items.put(clientId, mine);
        }
        mine.put(conversationId, ++order);
    }

    public synchronized boolean contains(String clientId, String conversationId) {
        Map<String, Long> mine = items.get(clientId);
        return mine != null && mine.containsKey(conversationId);
    }
}
