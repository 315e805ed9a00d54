/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit.cache;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.LCChatProfilesCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profiles by user id, kept in process memory. Ids not cached yet are asked of the profile
 * provider set on LCChatKit, and what it answers is cached.
 */
public class LCIMProfileCache {

    private static final LCIMProfileCache INSTANCE = new LCIMProfileCache();

    private final Map<String, LCChatKitUser> users = new HashMap<String, LCChatKitUser>();

    private LCIMProfileCache() {
    }

    public static LCIMProfileCache getInstance() {
        return INSTANCE;
    }

    /** Stores user under its id, replacing an older profile of that id. */
    public synchronized void cacheUser(LCChatKitUser user) {
        if (user != null && user.getUserId() != null) {
            users.put(user.getUserId(), user);
        }
    }

    public synchronized LCChatKitUser getCachedUser(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** The cached name of userId, or the id itself when no profile (or no name) is known. */
    public String getUserName(String userId) {
        LCChatKitUser user = getCachedUser(userId);
        return user != null && user.getName() != null && user.getName().length() > 0 ? user.getName() : userId;
    }

    /**
     * Answers the profiles of userIds: cached ones at once, the rest from the provider (then
     * cached). Ids neither knows are left out of the list.
     */
    public void getCachedUsers(List<String> userIds, final LCChatProfilesCallBack callBack) {
        final List<LCChatKitUser> found = new ArrayList<LCChatKitUser>();
        List<String> missing = new ArrayList<String>();
        for (String userId : userIds) {
            LCChatKitUser user = getCachedUser(userId);
            if (user != null) {
                found.add(user);
            } else if (userId != null && !missing.contains(userId)) {
                missing.add(userId);
            }
        }
        LCChatProfileProvider provider = LCChatKit.getInstance().getProfileProvider();
        if (missing.isEmpty() || provider == null) {
            callBack.done(found, null);
            return;
        }
        provider.fetchProfiles(missing, new LCChatProfilesCallBack() {
            @Override
            public void done(List<LCChatKitUser> userList, Exception exception) {
                if (userList != null) {
                    for (LCChatKitUser user : userList) {
                        cacheUser(user);
                        found.add(user);
                    }
                }
                callBack.done(found, exception);
            }
        });
    }
}
