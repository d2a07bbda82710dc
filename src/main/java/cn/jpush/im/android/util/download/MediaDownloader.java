/*
 * Copies a message's media from the server URL plus "/media/" and the media id into the app's
 * files directory, then records the file's path on the content. Both public methods share one
 * private download, which reports through CallbackUtil: code 0 with the File, or an error code
 * with a null result.
 */
package cn.jpush.im.android.util.download;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Fetches the media of received image and voice messages from the IM server into the app's files. */
public final class MediaDownloader {
    private static final String TAG = "MediaDownloader";
    private static final int ERROR_DOWNLOAD_FAILED = 871310;

    public final void downloadImage(LocalMessage message, DownloadCompletionCallback callback, boolean isHistory) {
        download(message, callback);
    }

    public final void downloadVoice(LocalMessage message, DownloadCompletionCallback callback, boolean isHistory) {
        download(message, callback);
    }

    private void download(LocalMessage message, DownloadCompletionCallback callback) {
        // The content must be a MediaContent; any other type throws ClassCastException here.
        MediaContent content = (MediaContent) message.getContent();
        String mediaId = content.getMediaID();
        // Only the last path segment of the media id names the file, so "a/b/img" is stored as
        // "img" directly in the files directory.
        File file = new File(ClientConfig.context.getFilesDir(), new File(mediaId).getName());
        // Try-with-resources closes both streams even when the copy fails; FileOutputStream
        // truncates an existing file of the same name.
        try (InputStream in = new URL(ClientConfig.getServerUrl() + "/media/" + mediaId).openStream();
             OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } catch (IOException e) {
            Logger.errorWithException(TAG, "download failed: " + mediaId, e);
            CallbackUtil.doCallback(callback, ERROR_DOWNLOAD_FAILED, String.valueOf(e), (Object) null);
            // Returning here leaves the local path and message status as they were.
            return;
        }
        content.setLocalPath(file.getAbsolutePath());
        // Only received messages are marked receive_success; sent ones keep their status.
        if (message.getDirect() == MessageDirect.receive) {
            message.setStatus(MessageStatus.receive_success);
        }
        CallbackUtil.doCallback(callback, 0, "", file);
    }
}
