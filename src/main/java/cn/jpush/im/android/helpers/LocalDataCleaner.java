package cn.jpush.im.android.helpers;

import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.UserInfoManager;

/** Drops the cached conversations and users of a user that the server deleted. */
public final class LocalDataCleaner {

    private LocalDataCleaner() {
    }

    /**
     * Empties the conversation cache first, then the user info cache.
     */
    public static void clear() {
        ConversationCache.getInstance().clearAll();
        UserInfoManager.clearCache();
    }
}
