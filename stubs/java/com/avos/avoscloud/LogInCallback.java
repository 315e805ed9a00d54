/* Stand-in for the AVOSCloud SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud;

/**
 * Result of AVUser.logInInBackground: the logged-in user and null, or null and the error.
 */
public abstract class LogInCallback<T extends AVUser> {

    public abstract void done(T user, AVException e);
}
