/* Stand-in for the AVOSCloud SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud;

/**
 * Error handed to the SDK callbacks; the message says what went wrong.
 */
public class AVException extends Exception {

    private static final long serialVersionUID = 1L;

    public AVException(String message) {
        super(message);
    }
}
