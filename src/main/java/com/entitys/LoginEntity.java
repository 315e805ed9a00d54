/*
 * Single shared holder of login data (user id, type, nickname, photo and the list of the user's
 * companies), reached through getInstance and filled via setters.
 */
package com.entitys;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The login state of the app (one instance). It is written with Java serialization to the
 * cached users file and read back at the next start.
 */
public class LoginEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so Java serialization skips it; an object read back from the file is a new instance,
     * and getInstance keeps returning the one it created itself.
     */
    private static LoginEntity instance;

    /**
     * Synchronized so two threads making the first call cannot each create an instance.
     */
    public static synchronized LoginEntity getInstance() {
        if (instance == null) {
            instance = new LoginEntity();
        }
        return instance;
    }

    private String userID;
    private String userType;
    private String nickName;
    private String photo;
    /**
     * Serialized along with the entity, together with its elements, which are UserCompanyEntity
     * objects and implement Serializable.
     */
    private ArrayList<UserCompanyEntity> userCompanyEntities;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ArrayList<UserCompanyEntity> getUserCompanyEntities() {
        return userCompanyEntities;
    }

    public void setUserCompanyEntities(ArrayList<UserCompanyEntity> userCompanyEntities) {
        this.userCompanyEntities = userCompanyEntities;
    }
}
