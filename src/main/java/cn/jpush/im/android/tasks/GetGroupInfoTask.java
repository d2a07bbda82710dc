package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;

/**
 * Asks the IM server for a group (its information and member ids) and saves it. The server is asked each
 * time: the flags before {@code sync} do not change the request.
 */
public final class GetGroupInfoTask extends ServerTask {
    private final long groupId;

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean flag1, boolean flag2) {
        // Without a sync argument the task runs in the background.
        this(groupId, callback, flag1, flag2, false);
    }

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean flag1, boolean flag2, boolean sync) {
        super(callback, sync);
        this.groupId = groupId;
    }

    @Override
    String path() {
        return "/groups/" + groupId;
    }

    @Override
    void onSuccess(String json) {
        // Parsed into a GroupEntity, which saveGroup stores and the callback then receives.
        GroupEntity group = JsonUtil.fromJson(json, GroupEntity.class);
        GroupCache.saveGroup(group);
        CallbackUtil.doCallback(callback, 0, "", group);
    }
}
