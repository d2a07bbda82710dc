package cn.jpush.im.android.common;

import cn.jpush.im.android.util.Logger;

/** Reports the errors that the SDK meets while it handles what the server sends (to the log). */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Static, so no instance is needed. For example, code 5 with desc "x" logs "error 5: x"
     * together with the cause.
     */
    public static void report(int code, String desc, Throwable cause) {
        Logger.errorWithException(TAG, "error " + code + ": " + desc, cause);
    }
}
