package cn.jpush.im.android.helpers;

import cn.jpush.im.android.ClientConfig;

/** Ends the session of a user that the server deleted. */
public final class SessionCleaner {

    private SessionCleaner() {
    }

    /**
     * Only logs the user out through ClientConfig; no cache is cleared here.
     */
    public static void clear() {
        ClientConfig.logout();
    }
}
