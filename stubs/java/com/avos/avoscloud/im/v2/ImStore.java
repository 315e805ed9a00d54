/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): the in-process store that
   plays the IM server for AVIMClient and AVIMConversation; not part of the SDK's API. */
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Process-wide state shared by all clients: which clients are open, the conversations with their
 * members and messages, and each member's unread count. All callbacks go through post(), so they
 * run on the main thread after the call returns, as they would after a network round trip.
 */
final class ImStore {

    static final class ConversationData {
        final String id;
        final List<String> members;
        final List<AVIMMessage> messages = new ArrayList<AVIMMessage>();
        final Map<String, Integer> unread = new HashMap<String, Integer>();

        ConversationData(String id, List<String> members) {
            this.id = id;
            this.members = Collections.unmodifiableList(new ArrayList<String>(members));
        }

        long lastTime() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getTimestamp();
        }
    }

    private static final Map<String, AVIMClient> clients = new HashMap<String, AVIMClient>();
    private static final Set<String> openClients = new HashSet<String>();
    private static final Map<String, ConversationData> conversations = new LinkedHashMap<String, ConversationData>();

    private ImStore() {
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static synchronized AVIMClient client(String clientId) {
        AVIMClient client = clients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            clients.put(clientId, client);
        }
        return client;
    }

    static synchronized void setOpen(String clientId, boolean open) {
        if (open) {
            openClients.add(clientId);
        } else {
            openClients.remove(clientId);
        }
    }

    static synchronized boolean isOpen(String clientId) {
        return openClients.contains(clientId);
    }

    static synchronized ConversationData find(String conversationId) {
        return conversationId == null ? null : conversations.get(conversationId);
    }

    /** The conversation whose member set is exactly members, made if there is none yet. */
    static synchronized ConversationData findOrCreate(LinkedHashSet<String> members) {
        for (ConversationData data : conversations.values()) {
            if (data.members.size() == members.size() && members.containsAll(data.members)) {
                return data;
            }
        }
        ConversationData data = new ConversationData(newId(), new ArrayList<String>(members));
        conversations.put(data.id, data);
        return data;
    }

    /** Conversations of clientId that hold unread messages for it, oldest last message first. */
    static synchronized List<ConversationData> withUnread(String clientId) {
        List<ConversationData> result = new ArrayList<ConversationData>();
        for (ConversationData data : conversations.values()) {
            if (unread(data, clientId) > 0) {
                result.add(data);
            }
        }
        Collections.sort(result, new Comparator<ConversationData>() {
            @Override
            public int compare(ConversationData a, ConversationData b) {
                return Long.compare(a.lastTime(), b.lastTime());
            }
        });
        return result;
    }

    /**
     * Stores message as sent by from and counts it unread for every other member. Returns the
     * other members whose clients are open now, who get it at once; the rest find it at open().
     */
    static synchronized List<AVIMClient> deliver(ConversationData data, AVIMMessage message, String from) {
        long time = System.currentTimeMillis();
        if (!data.messages.isEmpty()) {
            time = Math.max(time, data.lastTime());
        }
        message.markSent(from, data.id, newId(), time);
        data.messages.add(message);
        List<AVIMClient> online = new ArrayList<AVIMClient>();
        for (String member : data.members) {
            if (!member.equals(from)) {
                data.unread.put(member, unread(data, member) + 1);
                if (openClients.contains(member)) {
                    online.add(client(member));
                }
            }
        }
        return online;
    }

    static synchronized int unread(ConversationData data, String clientId) {
        Integer count = data.unread.get(clientId);
        return count == null ? 0 : count;
    }

    /** Sets clientId's unread count to 0; true when it was above 0. */
    static synchronized boolean clearUnread(ConversationData data, String clientId) {
        Integer count = data.unread.remove(clientId);
        return count != null && count > 0;
    }

    static synchronized List<AVIMMessage> messages(ConversationData data) {
        return new ArrayList<AVIMMessage>(data.messages);
    }

    static synchronized AVIMMessage lastMessage(ConversationData data) {
        return data.messages.isEmpty() ? null : data.messages.get(data.messages.size() - 1);
    }
}
