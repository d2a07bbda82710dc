package cn.jpush.im.android.tasks;

import bolts.Task;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.api.BasicCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A request to the IM server: GETs {@code ClientConfig.getServerUrl() + path}, hands the answer to
 * {@link #onSuccess} and answers the callback with the server's error code when it refuses.
 */
abstract class ServerTask {
    private static final String TAG = "ServerTask";
    /**
     * The code that callbacks receive when the request fails with an IOException.
     */
    private static final int ERROR_NETWORK = 871310;
    final BasicCallback callback;
    private final boolean sync;

    ServerTask(BasicCallback callback, boolean sync) {
        this.callback = callback;
        this.sync = sync;
    }

    abstract String path();

    /** Stores the answer through the caches and answers the callback. */
    abstract void onSuccess(String json);

    /** Runs the request on this thread when the task is synchronous, in the background otherwise. */
    public final void execute() {
        if (sync) {
            // A synchronous task runs on the caller's thread, and its callback answers before
            // execute returns.
            request();
            return;
        }
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                request();
                return null;
            }
        });
    }

    /** Saves users through UserInfoManager, with the relation flags named, and indexes their names. */
    static void saveUsers(List<UserEntity> users, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo) {
        // The switches are passed as given. notifyUserChanged runs only after the users are
        // stored.
        UserInfoManager.updateUsers(users, true, withBlacklist, withNoDisturb, withFriendInfo);
        for (UserEntity user : users) {
            UserChangeNotifier.notifyUserChanged(user.getUserName(), user.getAppKey(), user.getUserID());
        }
    }

    private void request() {
        String path = path();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ClientConfig.getServerUrl() + path).openConnection();
            int status = conn.getResponseCode();
            // A 200 is read from the input stream, any other status from the error stream; the try
            // closes the stream in both cases.
            try (InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status == HttpURLConnection.HTTP_OK) {
                    // onSuccess runs inside the try, so its own IOExceptions also end in
                    // ERROR_NETWORK.
                    onSuccess(body);
                    return;
                }
                JsonModels.ErrorEntity error = JsonUtil.fromJson(body, JsonModels.ErrorEntity.class);
                Logger.warn(TAG, path + ": " + error.code + " " + error.message);
                // Any status other than 200 answers with the code and message from the body.
                CallbackUtil.doCallback(callback, error.code, error.message);
            }
        } catch (IOException e) {
            Logger.warn(TAG, path + ": " + e);
            CallbackUtil.doCallback(callback, ERROR_NETWORK, String.valueOf(e));
        }
    }
}
