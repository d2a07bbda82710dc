/*
 * Fetches /users/{uid}/blockedgroups, saves each returned group to GroupCache, and gives the list
 * to the callback as its one result with code 0. Unlike the user tasks, no flag is set on the
 * groups before saving.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Asks the IM server for the groups whose messages the logged-in user blocks, and saves them. */
public final class GetBlockedGroupsTask extends ServerTask {

    public GetBlockedGroupsTask(BasicCallback callback, boolean sync) {
        super(callback, sync);
    }

    @Override
    String path() {
        return "/users/" + ClientConfig.getUid() + "/blockedgroups";
    }

    @Override
    void onSuccess(String json) {
        List<GroupEntity> groups = JsonUtil.fromJson(json, new TypeToken<List<GroupEntity>>() {
        });
        for (GroupEntity group : groups) {
            // Saved before the callback is answered, so the cache already holds each group when
            // the callback runs.
            GroupCache.saveGroup(group);
        }
        CallbackUtil.doCallback(callback, 0, "", groups);
    }
}
