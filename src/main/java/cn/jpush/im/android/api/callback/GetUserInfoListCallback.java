package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/**
 * Turns BasicCallback's generic results into a typed call that carries a list of users, which is
 * null when no result object came back.
 */
public abstract class GetUserInfoListCallback extends BasicCallback {
    /**
     * Leaves the choice of thread to BasicCallback's own default constructor.
     */
    public GetUserInfoListCallback() {
    }

    public GetUserInfoListCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        // The cast selects the List overload; a bare null would match both this overload and the
        // varargs one.
        gotResult(responseCode, responseMessage, (List<UserInfo>) null);
    }

    /**
     * Generics are erased, so the cast only checks for a List: a non-List first element throws at
     * once, and wrong elements fail only when they are read.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        gotResult(responseCode, responseMessage, result.length > 0 ? (List<UserInfo>) result[0] : null);
    }
}
