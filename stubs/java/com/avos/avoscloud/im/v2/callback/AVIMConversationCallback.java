/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

/**
 * Result of a conversation operation such as sending a message: e is null on success.
 */
public abstract class AVIMConversationCallback {

    public abstract void done(AVIMException e);
}
