package cn.jpush.im.android.api.event;

/**
 * Response code and description shared by message events; both are fixed at construction, and each
 * subclass adds its own payload.
 */
public abstract class MessageBaseEvent {
    private final int responseCode;
    private final String responseDesc;

    protected MessageBaseEvent(int responseCode, String responseDesc) {
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }
}
