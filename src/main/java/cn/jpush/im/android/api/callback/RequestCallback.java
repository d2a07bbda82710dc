package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

/** A callback whose result is one object (a list of chat rooms, ...). */
public abstract class RequestCallback extends BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage, Object result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        // Without the cast, null would go to the varargs overload as a null array, and
        // result.length would throw.
        gotResult(responseCode, responseMessage, (Object) null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        // The first result is handed on as is, or null when there is none.
        gotResult(responseCode, responseMessage, result.length > 0 ? result[0] : null);
    }
}
