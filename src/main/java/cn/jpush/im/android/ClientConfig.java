package cn.jpush.im.android;

import android.content.Context;

/**
 * The SDK's global state: the application context, the logged-in user, the
 * notification and sync flags, and the address of the IM server.
 */
public final class ClientConfig {
    /**
     * Must be set before UserInfo.getAvatarFile or GroupInfo.getAvatarFile run with an avatar, as
     * both call getFilesDir on it.
     */
    public static Context context;
    public static String currentChattingTarget;

    /**
     * 0 before setUid is called and again after logout.
     */
    private static long uid;
    private static String userName;
    private static String serverUrl;
    private static String reportedSdkVersion;
    private static int noDisturbGlobal;
    /**
     * Nothing in this class changes it, so getNotificationFlags always returns 7.
     */
    private static int notificationFlags = 7;
    private static int syncFlag;
    private static int totalUnreadCount;

    private ClientConfig() {
    }

    public static Context getContext() {
        return context;
    }

    public static long getUid() {
        return uid;
    }

    public static void setUid(long myUid) {
        uid = myUid;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    /** The IM server's base address, set on start (e.g. http://127.0.0.1:PORT). */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /** The SDK version last reported to the server. */
    public static String getReportedSdkVersion() {
        return reportedSdkVersion;
    }

    public static void setReportedSdkVersion(String version) {
        reportedSdkVersion = version;
    }

    public static int getNoDisturbGlobal() {
        return noDisturbGlobal;
    }

    public static int getNotificationFlags() {
        return notificationFlags;
    }

    public static void setSyncFlag(int flag) {
        syncFlag = flag;
    }

    public static synchronized void addTotalUnreadCount(int delta) {
        // Clamped at zero: a delta of -5 on a count of 3 leaves 0, not -2. Synchronized so that
        // concurrent adds don't lose updates.
        totalUnreadCount = Math.max(0, totalUnreadCount + delta);
    }

    public static void onNoDisturbChanged() {
        // Nothing is cached from the no-disturb lists: the next notification reads them again.
    }

    /** Clears the logged-in user's state. */
    public static void logout() {
        // Only the user's state is reset; serverUrl, reportedSdkVersion, noDisturbGlobal,
        // notificationFlags and context keep their values.
        uid = 0;
        userName = null;
        currentChattingTarget = null;
        totalUnreadCount = 0;
        syncFlag = 0;
    }
}
