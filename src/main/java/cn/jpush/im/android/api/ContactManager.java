package cn.jpush.im.android.api;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.tasks.GetFriendListTask;

/** The contacts' entry points that the SDK's own code calls. */
public final class ContactManager {

    private ContactManager() {
    }

    public static void getFriendList(GetUserInfoListCallback callback) {
        // The friend list reaches only the callback; nothing comes back from this call.
        new GetFriendListTask(callback, false).execute();
    }
}
