package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the IM server for a group's members, saves them and sets them as the cached group's members. The
 * server is asked each time: the flag before {@code sync} does not change the request.
 */
public final class GetGroupMembersTask extends ServerTask {
    private final long groupId;

    public GetGroupMembersTask(long groupId, GetUserInfoListCallback callback, boolean flag, boolean sync) {
        super(callback, sync);
        this.groupId = groupId;
    }

    @Override
    String path() {
        return "/groups/" + groupId + "/members";
    }

    @Override
    void onSuccess(String json) {
        List<UserEntity> members = JsonUtil.fromJson(json, new TypeToken<List<UserEntity>>() {
        });
        // Users are saved before the group's member list is set, so every id set below has a saved
        // user.
        saveUsers(members, false, false, false);
        List<Long> ids = new ArrayList<>();
        for (UserEntity member : members) {
            ids.add(member.getUserID());
        }
        GroupEntity group = GroupCache.getGroupInfo(groupId);
        if (group != null) {
            // Replaces the members, in the order the server answered; an empty answer clears them.
            // With no cached group, only the users are saved.
            group.setMemberIds(ids);
        }
        CallbackUtil.doCallback(callback, 0, "", members);
    }
}
