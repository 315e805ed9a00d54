/*
 * Plain holder for one message's id, date, title and content, all strings set without checks; the
 * date stays text, so ordering or formatting is left to the code that fills or shows it.
 */
package com.entitys;

/**
 * A system message of the message list.
 */
public class MessageEntity {

    private String id;
    private String date;
    private String title;
    private String content;

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
