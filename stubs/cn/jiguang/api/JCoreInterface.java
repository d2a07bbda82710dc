/*
 * Stand-in for the push core (the maker's library that carries the SDK's packets): it holds the app
 * key and sends a request packet to the IM server stand-in by HTTP POST to
 * ClientConfig.getServerUrl() + "/packet", handing the answer bytes back to the caller.
 * Set the app key with setAppKey before use; it is null until then.
 */
package cn.jiguang.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.jpush.im.android.ClientConfig;

public final class JCoreInterface {
    private static String appKey;

    private JCoreInterface() {
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    /** The logged-in user's uid. */
    public static long getUid() {
        return ClientConfig.getUid();
    }

    /** Sends a request packet and returns the answer packet; a read past timeout ms throws SocketTimeoutException. */
    public static byte[] sendRequestData(int timeout, byte[] data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ClientConfig.getServerUrl() + "/packet").openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
    }
}
