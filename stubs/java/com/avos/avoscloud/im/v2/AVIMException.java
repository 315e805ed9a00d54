/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;

/**
 * Error handed to the IM callbacks.
 */
public class AVIMException extends AVException {

    private static final long serialVersionUID = 1L;

    public AVIMException(String message) {
        super(message);
    }
}
