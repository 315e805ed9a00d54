/*
 * Plain holder for one conversation row. It carries a nullable Long key, string ids and display
 * fields, an int push type and badge count, and two long time values. Values arrive either all at
 * once through the eleven-argument constructor, or one by one through setters after the empty
 * constructor. Every getter and setter only reads or writes its own field, so nothing here ties
 * the fields together or checks badge counts or times.
 */
package com.entitys;

/**
 * One row of table CONVERSATION_ENTITY (see dao/ConversationEntityDao). The push store keeps a
 * badge state per (pushType, userID) in it. Constructor order follows the column order.
 */
public class ConversationEntity {

    /**
     * Boxed Long, unlike the primitive fields, so it can hold null; the empty constructor leaves
     * it null while pushType, badgeNumber, totalTime and remainTime start at 0.
     */
    private Long _id;
    private String conversationID;
    private String userID;
    private int pushType;
    private int badgeNumber;
    private String conversationName;
    private String loginAccount;
    private String headerUrl;
    private String orderId;
    private long totalTime;
    private long remainTime;

    public ConversationEntity() {
    }

    /**
     * Arguments are copied straight to the fields in declaration order; several neighbours share a
     * type (conversationID and userID are both String, totalTime and remainTime both long), so
     * swapped arguments compile and are stored without any error.
     */
    public ConversationEntity(Long _id, String conversationID, String userID, int pushType,
            int badgeNumber, String conversationName, String loginAccount, String headerUrl,
            String orderId, long totalTime, long remainTime) {
        this._id = _id;
        this.conversationID = conversationID;
        this.userID = userID;
        this.pushType = pushType;
        this.badgeNumber = badgeNumber;
        this.conversationName = conversationName;
        this.loginAccount = loginAccount;
        this.headerUrl = headerUrl;
        this.orderId = orderId;
        this.totalTime = totalTime;
        this.remainTime = remainTime;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getConversationID() {
        return conversationID;
    }

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(long remainTime) {
        this.remainTime = remainTime;
    }
}
