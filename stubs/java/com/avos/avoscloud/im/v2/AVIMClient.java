/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The IM connection of one client id. There is one instance per id in the process; it must be
 * opened before it can start conversations or send, and receives messages only while open.
 */
public class AVIMClient {

    private final String clientId;
    private final Map<String, AVIMConversation> conversations = new HashMap<String, AVIMConversation>();

    AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static AVIMClient getInstance(String clientId) {
        if (clientId == null || clientId.length() == 0) {
            throw new IllegalArgumentException("clientId is empty");
        }
        return ImStore.client(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isOpen() {
        return ImStore.isOpen(clientId);
    }

    /**
     * Connects. After the callback the message handler is told about every conversation that
     * holds messages this client has not read yet (sent while it was closed).
     */
    public void open(final AVIMClientCallback callback) {
        ImStore.setOpen(clientId, true);
        AVOSCloud.log("client " + clientId + " open");
        final List<ImStore.ConversationData> waiting = ImStore.withUnread(clientId);
        ImStore.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(AVIMClient.this, null);
                }
                AVIMMessageHandler handler = AVIMMessageManager.getDefaultHandler();
                if (handler != null) {
                    for (ImStore.ConversationData data : waiting) {
                        handler.onUnreadMessagesCountUpdated(AVIMClient.this, conversationOf(data));
                    }
                }
            }
        });
    }

    public void close(final AVIMClientCallback callback) {
        ImStore.setOpen(clientId, false);
        AVOSCloud.log("client " + clientId + " close");
        ImStore.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(AVIMClient.this, null);
                }
            }
        });
    }

    /** The conversation with this id as this client sees it, or null when there is none. */
    public AVIMConversation getConversation(String conversationId) {
        ImStore.ConversationData data = ImStore.find(conversationId);
        return data == null ? null : conversationOf(data);
    }

    /**
     * Finds the conversation of exactly this client and members, or starts it. Fails when the
     * client is not open or a member id is empty.
     */
    public void createConversation(List<String> members, final AVIMConversationCreatedCallback callback) {
        AVIMConversation conversation = null;
        AVIMException error = null;
        if (!isOpen()) {
            error = new AVIMException("Client " + clientId + " is not open.");
        } else {
            LinkedHashSet<String> all = new LinkedHashSet<String>();
            all.add(clientId);
            if (members != null) {
                for (String member : members) {
                    if (member == null || member.length() == 0) {
                        error = new AVIMException("Member id is empty.");
                        break;
                    }
                    all.add(member);
                }
            }
            if (error == null) {
                conversation = conversationOf(ImStore.findOrCreate(all));
                AVOSCloud.log("client " + clientId + " conversation " + conversation.getConversationId() + " " + all);
            }
        }
        final AVIMConversation result = conversation;
        final AVIMException resultError = error;
        ImStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    AVIMConversation conversationOf(ImStore.ConversationData data) {
        synchronized (conversations) {
            AVIMConversation conversation = conversations.get(data.id);
            if (conversation == null) {
                conversation = new AVIMConversation(this, data);
                conversations.put(data.id, conversation);
            }
            return conversation;
        }
    }
}
