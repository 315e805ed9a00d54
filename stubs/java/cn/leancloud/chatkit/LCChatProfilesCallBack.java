/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit;

import java.util.List;

/**
 * Answer of a profile provider: the profiles it knows of the ids asked for, or an error.
 */
public interface LCChatProfilesCallBack {

    void done(List<LCChatKitUser> userList, Exception exception);
}
