/*
 * Turns BasicCallback's generic results into a typed call that carries one GroupInfo, which is
 * null when no result object came back.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetGroupInfoCallback extends BasicCallback {
    public GetGroupInfoCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        // The cast selects the GroupInfo overload; a bare null would match both this overload and
        // the varargs one, and the call would not compile.
        gotResult(responseCode, responseMessage, (GroupInfo) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        // Only the first element is used; an empty array gives null, and a non-GroupInfo first
        // element throws ClassCastException.
        gotResult(responseCode, responseMessage, result.length > 0 ? (GroupInfo) result[0] : null);
    }
}
