/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;

import java.util.List;

/**
 * A conversation as one client sees it: its members, the messages sent in it (kept for the life
 * of the process) and the client's unread count.
 */
public class AVIMConversation {

    private final AVIMClient client;
    private final ImStore.ConversationData data;

    AVIMConversation(AVIMClient client, ImStore.ConversationData data) {
        this.client = client;
        this.data = data;
    }

    public String getConversationId() {
        return data.id;
    }

    public List<String> getMembers() {
        return data.members;
    }

    /** All messages, oldest first. */
    public List<AVIMMessage> getMessages() {
        return ImStore.messages(data);
    }

    public AVIMMessage getLastMessage() {
        return ImStore.lastMessage(data);
    }

    public int getUnreadMessagesCount() {
        return ImStore.unread(data, client.getClientId());
    }

    /** Marks everything read for this client; the handler hears of it when the count changed. */
    public void read() {
        if (ImStore.clearUnread(data, client.getClientId())) {
            ImStore.post(new Runnable() {
                @Override
                public void run() {
                    AVIMMessageHandler handler = AVIMMessageManager.getDefaultHandler();
                    if (handler != null) {
                        handler.onUnreadMessagesCountUpdated(client, AVIMConversation.this);
                    }
                }
            });
        }
    }

    /**
     * Sends message from this client. The other members' open clients get it through the message
     * handler; closed ones find it unread when they open. Fails when the client is not open.
     */
    public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
        if (!client.isOpen()) {
            ImStore.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(new AVIMException("Client " + client.getClientId() + " is not open."));
                }
            });
            return;
        }
        final List<AVIMClient> online = ImStore.deliver(data, message, client.getClientId());
        AVOSCloud.log("client " + client.getClientId() + " sent " + message.getMessageId() + " to " + data.id);
        ImStore.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null);
                }
                AVIMMessageHandler handler = AVIMMessageManager.getDefaultHandler();
                if (handler != null) {
                    for (AVIMClient receiver : online) {
                        AVIMConversation conversation = receiver.conversationOf(data);
                        handler.onMessage(message, conversation, receiver);
                        handler.onUnreadMessagesCountUpdated(receiver, conversation);
                    }
                }
            }
        });
    }
}
