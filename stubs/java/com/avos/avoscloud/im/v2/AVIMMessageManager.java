/* Stand-in for the AVOSCloud IM SDK (not served by any registry here): only the members this app calls. */
package com.avos.avoscloud.im.v2;

/**
 * Holds the handler that receives messages for every open client in this process.
 */
public class AVIMMessageManager {

    private static volatile AVIMMessageHandler defaultHandler;

    private AVIMMessageManager() {
    }

    public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        defaultHandler = handler;
    }

    static AVIMMessageHandler getDefaultHandler() {
        return defaultHandler;
    }
}
