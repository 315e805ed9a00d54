/* Stand-in for LeanCloud ChatKit (not served by any registry here): only the members this app calls. */
package cn.leancloud.chatkit;

import android.content.Context;

import cn.leancloud.chatkit.cache.LCIMConversationItemCache;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.event.LCIMOfflineMessageCountChangeEvent;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import de.greenrobot.event.EventBus;

/**
 * Entry point of the chat kit: keeps the profile provider and the user whose IM client is open.
 * Messages reaching that user update the conversation list (LCIMConversationItemCache) and are
 * posted on the default EventBus as LCIMIMTypeMessageEvent; unread count changes as
 * LCIMOfflineMessageCountChangeEvent.
 */
public final class LCChatKit {

    private static final LCChatKit INSTANCE = new LCChatKit();

    private Context context;
    private String appId;
    private LCChatProfileProvider profileProvider;
    private volatile String currentUserId;

    private LCChatKit() {
    }

    public static LCChatKit getInstance() {
        return INSTANCE;
    }

    /** Must run once (in Application.onCreate) before open. */
    public void init(Context context, String appId, String appKey) {
        if (context == null || appId == null || appId.length() == 0 || appKey == null || appKey.length() == 0) {
            throw new IllegalArgumentException("context, appId and appKey are required");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        AVIMMessageManager.registerDefaultMessageHandler(new KitMessageHandler());
        AVOSCloud.log("chat kit init for app " + this.appId);
    }

    public void setProfileProvider(LCChatProfileProvider profileProvider) {
        this.profileProvider = profileProvider;
    }

    public LCChatProfileProvider getProfileProvider() {
        return profileProvider;
    }

    /**
     * Opens the IM client of userId and makes it the current one. Fails (e not null) for an empty
     * id or before init.
     */
    public void open(final String userId, final AVIMClientCallback callback) {
        if (context == null || userId == null || userId.length() == 0) {
            final AVIMException error = new AVIMException(context == null
                    ? "LCChatKit.init() has not been called." : "userId is empty.");
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null, error);
                }
            });
            return;
        }
        AVIMClient.getInstance(userId).open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                if (e == null) {
                    currentUserId = userId;
                }
                if (callback != null) {
                    callback.done(client, e);
                }
            }
        });
    }

    /** Closes the current client; afterwards getClient() is null until the next open. */
    public void close(final AVIMClientCallback callback) {
        final String userId = currentUserId;
        if (userId == null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.done(null, new AVIMException("No chat client is open."));
                    }
                }
            });
            return;
        }
        currentUserId = null;
        AVIMClient.getInstance(userId).close(callback);
    }

    /** The client of the current user (it may have been closed by AVIMClient.close), or null. */
    public AVIMClient getClient() {
        String userId = currentUserId;
        return userId == null ? null : AVIMClient.getInstance(userId);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Keeps each client's conversation list and, for the current user, posts the events. */
    private class KitMessageHandler extends AVIMMessageHandler {

        @Override
        public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
            LCIMConversationItemCache.getInstance().insertConversation(client.getClientId(),
                    conversation.getConversationId());
            if (client.getClientId().equals(currentUserId)) {
                EventBus.getDefault().post(new LCIMIMTypeMessageEvent(message, conversation));
            }
        }

        @Override
        public void onUnreadMessagesCountUpdated(AVIMClient client, AVIMConversation conversation) {
            LCIMConversationItemCache cache = LCIMConversationItemCache.getInstance();
            if (conversation.getUnreadMessagesCount() > 0
                    && !cache.contains(client.getClientId(), conversation.getConversationId())) {
                cache.insertConversation(client.getClientId(), conversation.getConversationId());
            }
            if (client.getClientId().equals(currentUserId)) {
                EventBus.getDefault().post(new LCIMOfflineMessageCountChangeEvent(conversation));
            }
        }
    }
}
