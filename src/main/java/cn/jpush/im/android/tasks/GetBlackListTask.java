/*
 * Fetches the logged-in user's blacklist from /users/{uid}/blacklist and marks each returned user
 * blocked. It saves them with only the blacklist flag applied, then gives the list to the callback
 * with code 0.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Asks the IM server for the logged-in user's blacklist and saves its users as blocked. */
public final class GetBlackListTask extends ServerTask {

    public GetBlackListTask(GetUserInfoListCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/users/" + ClientConfig.getUid() + "/blacklist";
    }

    @Override
    void onSuccess(String json) {
        List<UserEntity> users = JsonUtil.fromJson(json, new TypeToken<List<UserEntity>>() {
        });
        for (UserEntity user : users) {
            // Set before saving, because saveUsers is told to take the blacklist field from these
            // entities.
            user.setBlocked(1);
        }
        // Only withBlacklist is true, so stored no-disturb and friend state stays as it was.
        saveUsers(users, true, false, false);
        CallbackUtil.doCallback(callback, 0, "", users);
    }
}
