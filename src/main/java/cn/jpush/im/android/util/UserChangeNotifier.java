package cn.jpush.im.android.util;

import bolts.Task;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users by id: from the caches first, else asked of the IM server (GetUserInfoTask); and the users' names and
 * ids, kept as users change.
 */
public final class UserChangeNotifier {
    /**
     * Keyed "appKey/userName", e.g. "key/bob"; filled only by notifyUserChanged and never emptied
     * here.
     */
    private static final Map<String, Long> userIds = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap refuses null keys and values: getUsername(null) and notifyUserChanged with
     * a null name throw.
     */
    private static final Map<Long, String> names = new ConcurrentHashMap<>();

    private UserChangeNotifier() {
    }

    /** Answers the user names of the users asked for. */
    public interface UsernamesCallback {
        void gotResult(int responseCode, String responseMsg, List<String> usernames);
    }

    /** Answers the user names of the changed users once they are fetched again. */
    public interface NotifyCallback extends UsernamesCallback {
    }

    public static void getUserInfo(long uid, GetUserInfoCallback callback) {
        UserEntity user = UserInfoManager.getUser(uid);
        if (user != null) {
            // A cached user is answered at once with code 0, without asking the server.
            CallbackUtil.doCallback(callback, 0, "", user);
        } else {
            fetchUserInfo(uid, callback);
        }
    }

    public static void fetchUserInfo(long uid, GetUserInfoCallback callback) {
        new GetUserInfoTask(uid, callback, false, false, false).execute();
    }

    /** The cached users, with the others fetched. */
    public static void getUserInfoList(Collection<Long> uids, GetUserInfoListCallback callback) {
        List<UserEntity> cached = UserInfoManager.getUsers(uids);
        List<Long> missing = new ArrayList<>(uids);
        for (UserEntity user : cached) {
            // One occurrence is dropped per cached user, so an id given twice keeps its other one
            // and is fetched.
            missing.remove(user.getUserID());
        }
        fetch(missing, cached, callback);
    }

    public static void fetchUserInfoList(Collection<Long> uids, GetUserInfoListCallback callback) {
        fetch(uids, new ArrayList<UserEntity>(), callback);
    }

    /** Asks the server for each user in the background; answers the users found and the last error code. */
    private static void fetch(final Collection<Long> uids, final List<UserEntity> found,
            final GetUserInfoListCallback callback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                // Starts from the cached users, so they come first in the answer.
                final List<UserInfo> users = new ArrayList<UserInfo>(found);
                // One-element arrays, since the anonymous callback can only write through
                // effectively final locals.
                final int[] code = {0};
                final String[] message = {""};
                for (long uid : uids) {
                    new GetUserInfoTask(uid, new GetUserInfoCallback(false) {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                            if (responseCode == 0) {
                                users.add(info);
                            } else {
                                code[0] = responseCode;
                                message[0] = responseMessage;
                            }
                        }
                    }, false, false, true).execute();
                }
                // Answered once the loop has run, with the users the tasks have added by then.
                CallbackUtil.doCallback(callback, code[0], message[0], users);
                return null;
            }
        });
    }

    /**
     * This goes through the caches; notifyChange below fetches every user again.
     */
    public static void fetchUsernames(Collection<Long> uids, UsernamesCallback callback) {
        getUserInfoList(uids, answerNames(callback));
    }

    /** The users changed on the server: fetches them again. */
    public static void notifyChange(List<Long> uids, NotifyCallback callback) {
        fetchUserInfoList(uids, answerNames(callback));
    }

    private static GetUserInfoListCallback answerNames(final UsernamesCallback callback) {
        return new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList) {
                List<String> usernames = new ArrayList<>();
                for (UserInfo user : userInfoList) {
                    usernames.add(user.getUserName());
                }
                // Names follow the order of the list; a user not found has no entry.
                callback.gotResult(responseCode, responseMessage, usernames);
            }
        };
    }

    /** The name of the user: from the users seen, else from the user cache. */
    public static String getUsername(Long uid) {
        String name = names.get(uid);
        if (name == null) {
            UserEntity user = UserInfoManager.getUser(uid);
            name = user == null ? null : user.getUserName();
        }
        return name;
    }

    public static void notifyUserChanged(String userName, String appKey, long userID) {
        userIds.put(appKey + '/' + userName, userID);
        names.put(userID, userName);
    }

    /** The id of the user of that name and app key: from the users seen, else from the user table. */
    public static long toUserId(String username, String appkey) {
        Long id = userIds.get(appkey + '/' + username);
        // Not yet seen: asks UserInfoManager by name and app key.
        return id != null ? id : UserInfoManager.queryUserIdByName(username, appkey);
    }
}
