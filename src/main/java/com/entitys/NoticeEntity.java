/*
 * Holds one notice's text fields, an int state, an unread count and a Badge object from the
 * badgeview library, each behind a plain getter and setter. Data and view state sit side by side:
 * badgeCount is a number, while badge is the widget object that shows it, and nothing here keeps
 * the two in step.
 */
package com.entitys;

import q.rorbin.badgeview.Badge;

/**
 * A dealer notice of the notice list, with its unread badge (-1 dot, 0 hidden).
 */
public class NoticeEntity {

    private String id;
    private String date;
    private String title;
    private String content;
    private String company;
    private int state;
    private int badgeCount;
    /**
     * Holds a reference to a view-side object, so that object stays reachable for as long as the
     * entity is referenced.
     */
    private Badge badge;

    public String getId() {
        return id;
    }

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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public Badge getBadge() {
        return badge;
    }

    public void setBadge(Badge badge) {
        this.badge = badge;
    }
}
