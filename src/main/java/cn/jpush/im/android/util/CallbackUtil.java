package cn.jpush.im.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

/** The checks that calls make before they run, and the answering of callbacks. */
public final class CallbackUtil {
    private static final String TAG = "CallbackUtil";
    /**
     * Given to the callback when the SDK holds no context.
     */
    public static final int ERROR_NOT_INITIALIZED = 871308;
    public static final int ERROR_NOT_LOGGED_IN = 871300;
    /** The callbacks that wait for a message's send result. */
    private static final Map<String, BasicCallback> sendCallbacks = new ConcurrentHashMap<String, BasicCallback>();

    private CallbackUtil() {
    }

    /** True once the SDK holds a context. */
    public static boolean isInitialized(String caller) {
        // With no callback, a failing check only logs.
        return isInitialized(caller, null);
    }

    public static boolean isInitialized(String caller, BasicCallback callback) {
        if (ClientConfig.getContext() != null) {
            return true;
        }
        Logger.warn(TAG, caller + ": the SDK is not initialized");
        doCallback(callback, ERROR_NOT_INITIALIZED, "SDK not initialized");
        return false;
    }

    /** True once a user is logged in. */
    public static boolean checkUserLogin(String caller) {
        // An uid of 0 means no user is logged in.
        if (ClientConfig.getUid() != 0) {
            return true;
        }
        Logger.warn(TAG, caller + ": no user is logged in");
        return false;
    }

    /** Initialized and logged in; otherwise the callback gets the error code. */
    public static boolean checkState(String caller, BasicCallback callback) {
        // Initialization is checked before login, so an uninitialized SDK answers
        // ERROR_NOT_INITIALIZED only.
        if (!isInitialized(caller, callback)) {
            return false;
        }
        if (!checkUserLogin(caller)) {
            doCallback(callback, ERROR_NOT_LOGGED_IN, "user not logged in");
            return false;
        }
        return true;
    }

    public static boolean checkState(String[] caller, BasicCallback callback) {
        // An empty array gives an empty caller name for the log.
        return checkState(caller.length > 0 ? caller[0] : "", callback);
    }

    /** Keeps the callback that the send result of this message answers. */
    public static void setSendCallback(Message msg, BasicCallback callback) {
        // The key is type, target id, app key and local id joined as text, e.g. SINGLE + "bob" +
        // "key" + 12 gives "SINGLEbobkey12". sendMessageResult must build the same string.
        sendCallbacks.put(msg.getTargetType() + msg.getTargetID() + msg.getTargetAppKey() + msg.getId(), callback);
    }

    /** Answers the send callback of that message. */
    public static void sendMessageResult(String targetId, String appKey, ConversationType type, long msgId,
            int status, String desc) {
        // A second result for the same key finds nothing; doCallback ignores the null.
        doCallback(sendCallbacks.remove(type + targetId + appKey + msgId), status, desc);
    }

    /** Answers the callback, on the main thread when it asks for it. */
    public static void doCallback(final BasicCallback callback, final int code, final String message,
            final Object... result) {
        if (callback == null) {
            return;
        }
        // A thread with no looper also counts as off the main thread, so its callback is posted
        // too.
        if (callback.isRunInUIThread() && Looper.myLooper() != Looper.getMainLooper()) {
            // Posting makes the callback run later, after doCallback has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(code, message, result);
                }
            });
        } else {
            callback.gotResult(code, message, result);
        }
    }
}
