package com.entitys;

import com.avos.avoscloud.AVUser;

/**
 * The app's chat login user. Logging in and out are AVUser's (logInInBackground, logOut); this
 * class adds the id the chat client is opened with.
 */
public class LeanchatUser extends AVUser {

    /** The object id of the logged-in LeanchatUser, or null when nobody is logged in. */
    public static String getCurrentUserId() {
        LeanchatUser user = getCurrentUser(LeanchatUser.class);
        return user != null ? user.getObjectId() : null;
    }
}
