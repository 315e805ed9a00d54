/*
 * Single shared holder of the user's name, phone, email and photo, reached through getInstance and
 * filled via setters.
 */
package com.entitys;

import java.io.Serializable;

/**
 * The profile of the logged-in user (one instance for the app). Passed to the profile
 * screen as the "data" extra.
 */
public class UserEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so serialization does not write it; an object rebuilt from its serialized form is a
     * separate instance, and setters on it do not change the one getInstance returns.
     */
    private static UserEntity instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized UserEntity getInstance() {
        if (instance == null) {
            instance = new UserEntity();
        }
        return instance;
    }

    private String userName;
    private String name;
    private String tel;
    private String email;
    private String photo;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
