/*
 * Fetches /users/{uid}/nodisturb, which holds users and groups in one JSON object. Each one gets
 * no-disturb set to 1 and is saved, users through saveUsers and groups through GroupCache, before
 * the callback is answered.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.api.BasicCallback;

/** Asks the IM server for the users and groups that the logged-in user set no-disturb on, and saves them so. */
public final class GetNoDisturbListTask extends ServerTask {

    public GetNoDisturbListTask(BasicCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/users/" + ClientConfig.getUid() + "/nodisturb";
    }

    @Override
    void onSuccess(String json) {
        JsonModels.NoDisturbEntity list = JsonUtil.fromJson(json, JsonModels.NoDisturbEntity.class);
        for (UserEntity user : list.users) {
            user.setNoDisturb(1);
        }
        // Only withNoDisturb is true, so stored blacklist and friend state of these users stays as
        // it was.
        saveUsers(list.users, false, true, false);
        for (GroupEntity group : list.groups) {
            group.setNoDisturb(1);
            GroupCache.saveGroup(group);
        }
        // The callback gets two results: the user list first, then the group list.
        CallbackUtil.doCallback(callback, 0, "", list.users, list.groups);
    }
}
