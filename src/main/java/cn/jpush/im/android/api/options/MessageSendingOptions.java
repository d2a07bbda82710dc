/*
 * Plain holder of the choices for sending one message. By default the message is kept offline and
 * a notification is shown, with no custom notification, no read receipt and empty notification
 * strings.
 */
package cn.jpush.im.android.api.options;

/** How a message is sent: offline retention, notification and read receipt. */
public class MessageSendingOptions {
    /**
     * There is a getter but no setter, so this stays true for every instance.
     */
    private boolean retainOffline = true;
    private boolean showNotification = true;
    /**
     * Starts out false; it is turned on only through setCustomNotificationEnabled.
     */
    private boolean customNotificationEnabled;
    private boolean needReadReceipt;
    /**
     * Empty strings rather than null, so these getters return non-null unless a setter stored
     * null.
     */
    private String notificationTitle = "";
    private String notificationText = "";
    private String notificationAtPrefix = "";

    public boolean isRetainOffline() {
        return retainOffline;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public boolean isCustomNotficationEnabled() {
        return customNotificationEnabled;
    }

    public void setCustomNotificationEnabled(boolean enabled) {
        this.customNotificationEnabled = enabled;
    }

    public boolean isNeedReadReceipt() {
        return needReadReceipt;
    }

    public void setNeedReadReceipt(boolean needReadReceipt) {
        this.needReadReceipt = needReadReceipt;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationAtPrefix() {
        return notificationAtPrefix;
    }

    public void setNotificationAtPrefix(String notificationAtPrefix) {
        this.notificationAtPrefix = notificationAtPrefix;
    }
}
