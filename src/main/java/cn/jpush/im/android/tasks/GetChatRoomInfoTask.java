/*
 * Fetches chat rooms by id in one request and gives the parsed ChatRoomDetail list to the callback
 * with code 0; nothing is cached.
 */
package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.impl.ChatRoomDetail;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

/** Asks the IM server for chat rooms by id; the callback gets them as a list of ChatRoomInfo. */
public final class GetChatRoomInfoTask extends ServerTask {
    /**
     * Kept by reference and read only when path() runs, so changes made before the request starts
     * show up in the query.
     */
    private final Collection<Long> roomIds;

    public GetChatRoomInfoTask(Collection<Long> roomIds, RequestCallback callback, boolean sync) {
        super(callback, sync);
        this.roomIds = roomIds;
    }

    @Override
    String path() {
        // For example, ids [12, 34] give /chatrooms?ids=12,34; an empty collection gives "ids="
        // with nothing after it.
        return "/chatrooms?ids=" + TextUtils.join(",", roomIds);
    }

    @Override
    void onSuccess(String json) {
        List<ChatRoomDetail> rooms = JsonUtil.fromJson(json, new TypeToken<List<ChatRoomDetail>>() {
        });
        CallbackUtil.doCallback(callback, 0, "", rooms);
    }
}
