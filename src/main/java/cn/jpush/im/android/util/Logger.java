/*
 * Static wrappers over android.util.Log, one per level, with fatal going to Log.wtf. Each passes
 * the message through String.valueOf, so a null message is logged as the text "null" and never
 * reaches Log as null.
 */
package cn.jpush.im.android.util;

import android.util.Log;

/** The SDK's log, on android.util.Log. */
public final class Logger {
    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void errorWithException(String tag, String msg, Throwable e) {
        // The throwable goes to Log.e as a third argument, which appends its stack trace to the
        // message.
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void fatal(String tag, String msg) {
        Log.wtf(tag, String.valueOf(msg));
    }
}
