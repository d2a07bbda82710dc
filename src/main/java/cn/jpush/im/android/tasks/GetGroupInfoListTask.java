/*
 * Batch-fetches the groups whose ids are the keys of the given map. Each answered group is saved
 * to GroupCache and written into its map entry. The same map then goes to a
 * GetGroupInfoInBatchCallback. The nested callback class turns the varargs result into the typed
 * three-argument gotResult.
 */
package cn.jpush.im.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/** Asks the IM server for several groups at once, saves them and fills them into the entries asked for. */
public final class GetGroupInfoListTask extends ServerTask {
    /**
     * Keys are the group ids asked for; onSuccess fills the values in place.
     */
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups;

    public GetGroupInfoListTask(Context context, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups,
            GetGroupInfoInBatchCallback callback, boolean sync) {
        super(callback, sync);
        this.groups = groups;
    }

    @Override
    String path() {
        // Follows the map's key order; for example, keys 5 and 9 give /groups?ids=5,9.
        return "/groups?ids=" + TextUtils.join(",", groups.keySet());
    }

    @Override
    void onSuccess(String json) {
        List<GroupEntity> answer = JsonUtil.fromJson(json, new TypeToken<List<GroupEntity>>() {
        });
        for (GroupEntity group : answer) {
            GroupCache.saveGroup(group);
            // Each returned group id must be a key of the map; otherwise get yields null and this
            // line throws a NullPointerException.
            groups.get(group.getGroupID()).info = group;
        }
        // Passes the whole map, so entries the server did not answer keep the info they were built
        // with.
        CallbackUtil.doCallback(callback, 0, "", groups);
    }

    /** Answers the entries asked for, filled with what the server answered. */
    public abstract static class GetGroupInfoInBatchCallback extends BasicCallback {

        public abstract void gotResult(int responseCode, String responseMessage,
                Map<Long, GetGroupInfoListTaskMng.GroupEntity> resultInfos);

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            // A bare code and message, as from an error, reaches the typed method with a null map;
            // the cast picks that overload.
            gotResult(responseCode, responseMessage, (Map<Long, GetGroupInfoListTaskMng.GroupEntity>) null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void gotResult(int responseCode, String responseMessage, Object... result) {
            // Takes the first result as the map; when there is none, the typed method gets null.
            gotResult(responseCode, responseMessage,
                    result.length > 0 ? (Map<Long, GetGroupInfoListTaskMng.GroupEntity>) result[0] : null);
        }
    }
}
