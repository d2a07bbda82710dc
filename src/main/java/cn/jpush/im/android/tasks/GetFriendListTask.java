/*
 * Fetches the logged-in user's friends from /users/{uid}/friends, marks each one a friend, saves
 * them with only the friend fields applied, and gives the list to the callback with code 0.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Asks the IM server for the logged-in user's friends and saves them as friends. */
public final class GetFriendListTask extends ServerTask {

    public GetFriendListTask(GetUserInfoListCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/users/" + ClientConfig.getUid() + "/friends";
    }

    @Override
    void onSuccess(String json) {
        List<UserEntity> friends = JsonUtil.fromJson(json, new TypeToken<List<UserEntity>>() {
        });
        for (UserEntity friend : friends) {
            // Set before saving, because saveUsers with withFriendInfo true copies isFriend, note
            // name and note text from these entities.
            friend.setFriend(true);
        }
        saveUsers(friends, false, false, true);
        CallbackUtil.doCallback(callback, 0, "", friends);
    }
}
