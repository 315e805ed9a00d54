/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2;

/**
 * A text message. The sender, conversation, id and time are filled in when it is sent.
 */
public class AVIMMessage {

    private String content;
    private String from;
    private String conversationId;
    private String messageId;
    private long timestamp;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFrom() {
        return from;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    void markSent(String from, String conversationId, String messageId, long timestamp) {
        this.from = from;
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.timestamp = timestamp;
    }
}
