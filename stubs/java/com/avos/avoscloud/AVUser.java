/* Stand-in for the AVOSCloud SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A user account kept in process memory. There is no user directory here: the first login of a
 * user name creates its account with that password and a new object id; later logins of the same
 * name must give the same password. The logged-in user is kept until logOut.
 */
public class AVUser {

    private static final Map<String, String[]> accounts = new HashMap<String, String[]>();
    private static AVUser currentUser;

    private String objectId;
    private String username;

    public String getObjectId() {
        return objectId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Checks the name and password and, on success, makes a new clazz instance the current user.
     * The callback runs later on the main thread, as for a network call.
     */
    public static <T extends AVUser> void logInInBackground(final String username, final String password,
                                                          final LogInCallback<T> callback, final Class<T> clazz) {
        T user = null;
        AVException error = null;
        if (username == null || username.trim().length() == 0) {
            error = new AVException("Username is empty.");
        } else if (password == null || password.length() == 0) {
            error = new AVException("Password is empty.");
        } else {
            synchronized (AVUser.class) {
                String[] account = accounts.get(username);
                if (account == null) {
                    account = new String[]{password, UUID.randomUUID().toString().replace("-", "").substring(0, 24)};
                    accounts.put(username, account);
                }
                if (!account[0].equals(password)) {
                    error = new AVException("The username and password mismatch.");
                } else {
                    try {
                        user = clazz.getConstructor().newInstance();
                    } catch (Exception e) {
                        error = new AVException("Cannot create " + clazz.getName() + ": " + e);
                    }
                    if (user != null) {
                        AVUser created = user;
                        created.username = username;
                        created.objectId = account[1];
                        currentUser = created;
                    }
                }
            }
        }
        AVOSCloud.log("logIn " + username + (error == null ? " ok" : " failed: " + error.getMessage()));
        final T result = user;
        final AVException resultError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(result, resultError);
                }
            }
        });
    }

    public static synchronized AVUser getCurrentUser() {
        return currentUser;
    }

    /** The current user if it is a clazz, else null. */
    public static synchronized <T extends AVUser> T getCurrentUser(Class<T> clazz) {
        return clazz.isInstance(currentUser) ? clazz.cast(currentUser) : null;
    }

    public static synchronized void logOut() {
        AVOSCloud.log("logOut " + (currentUser == null ? "(nobody)" : currentUser.username));
        currentUser = null;
    }
}
