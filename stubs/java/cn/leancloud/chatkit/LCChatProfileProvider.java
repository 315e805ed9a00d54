/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit;

import java.util.List;

/**
 * Supplies the profiles (name, avatar) of chat user ids that are not in LCIMProfileCache yet.
 */
public interface LCChatProfileProvider {

    void fetchProfiles(List<String> userIdList, LCChatProfilesCallBack profilesCallBack);
}
