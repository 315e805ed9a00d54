/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit;

/**
 * The profile shown for a chat user id: a name and an avatar URL.
 */
public class LCChatKitUser {

    private final String userId;
    private final String name;
    private final String avatarUrl;

    public LCChatKitUser(String userId, String name, String avatarUrl) {
        this.userId = userId;
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
