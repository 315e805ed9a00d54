package com.entitys;

import java.io.Serializable;

/**
 * A dealer the user is registered with: the user id at that dealer, the dealer id and name.
 * Kept inside the cached LoginEntity.
 */
public class UserCompanyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;
    private String companyID;
    private String content;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
