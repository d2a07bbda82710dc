/*
 * Static entry points that the SDK's own code calls. Some answer at once from cached state: the
 * user cache keyed by the uid in ClientConfig, or the conversation cache. The others build a task,
 * call execute() and return nothing, so their result reaches the caller only through the callback.
 * logout clears only the state that ClientConfig holds.
 */
package cn.jpush.im.android.api;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

/** The SDK's entry points that its own code calls. */
public final class JMessageClient {
    private static final String SDK_VERSION = "1.0";

    private JMessageClient() {
    }

    public static String getSdkVersionString() {
        return SDK_VERSION;
    }

    /** The logged-in user, as cached. */
    public static UserInfo getMyInfo() {
        // The uid comes from ClientConfig, so after logout the lookup is made with uid 0.
        return UserInfoManager.getUser(ClientConfig.getUid());
    }

    public static void logout() {
        ClientConfig.logout();
    }

    /** Asks the IM server for a user of this app by name. */
    public static void getUserInfo(String username, GetUserInfoCallback callback) {
        // The app key comes from JCoreInterface rather than from a parameter, so the lookup is
        // always for a user of the current app.
        new GetUserInfoTask(username, JCoreInterface.getAppKey(), callback, false, false, false).execute();
    }

    public static void getBlacklist(GetUserInfoListCallback callback) {
        new GetBlackListTask(callback, false).execute();
    }

    public static void getNoDisturblist(BasicCallback callback) {
        new GetNoDisturbListTask(callback, false).execute();
    }

    public static void getBlockedGroupsList(BasicCallback callback) {
        new GetBlockedGroupsTask(callback, false).execute();
    }

    public static boolean deleteGroupConversation(long groupId) {
        // The cache keys group conversations by text, so the numeric id is turned into its decimal
        // string, e.g. 1001 becomes "1001"; the third argument is the empty string, and the
        // cache's boolean is returned as is.
        return ConversationCache.getInstance().deleteConversation(ConversationType.group, String.valueOf(groupId), "");
    }
}
