package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Asks the IM server for a user, by id or by name and app key, and saves it. The server is asked each time:
 * the flags before {@code sync} do not change the request.
 */
public final class GetUserInfoTask extends ServerTask {
    private final String path;

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean flag1, boolean flag2, boolean sync) {
        super(callback, sync);
        // Asked by numeric id; the no-argument flags do not enter the path.
        this.path = "/users/" + uid;
    }

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean flag1,
            boolean flag2, boolean sync) {
        super(callback, sync);
        // Both values are URL-encoded, e.g. "a b" becomes "a+b". String.valueOf sends a null app
        // key as the text "null".
        this.path = "/users?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&appkey=" + URLEncoder.encode(String.valueOf(appKey), StandardCharsets.UTF_8);
    }

    @Override
    String path() {
        return path;
    }

    @Override
    void onSuccess(String json) {
        UserEntity user = JsonUtil.fromJson(json, UserEntity.class);
        // Saved with no relation flags, so the stored blacklist, no-disturb and friend data are
        // kept.
        saveUsers(Collections.singletonList(user), false, false, false);
        CallbackUtil.doCallback(callback, 0, "", user);
    }
}
