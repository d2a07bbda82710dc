/*
 * Adapts BasicCallback's generic results to a single onComplete that receives the downloaded file,
 * or null when no result object came back.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

import java.io.File;

public abstract class DownloadCompletionCallback extends BasicCallback {
    public DownloadCompletionCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void onComplete(int responseCode, String responseMessage, File file);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        // With no result objects there is no file, so null is passed.
        onComplete(responseCode, responseMessage, null);
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        // Only the first element is used; an empty array gives null, and a first element that is
        // not a File throws ClassCastException.
        onComplete(responseCode, responseMessage, result.length > 0 ? (File) result[0] : null);
    }
}
