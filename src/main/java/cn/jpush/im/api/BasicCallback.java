package cn.jpush.im.api;

/**
 * The callback that every asynchronous call of the SDK answers: a response code (0 is success)
 * and a message. Subclasses add the result that their call returns.
 */
public abstract class BasicCallback {
    private final boolean isRunInUIThread;

    /**
     * Defaults isRunInUIThread to true; the tests' Answer passes false.
     */
    public BasicCallback() {
        this(true);
    }

    public BasicCallback(boolean isRunInUIThread) {
        this.isRunInUIThread = isRunInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);

    /** Called with the call's result; a subclass with a result reads it from {@code result}. */
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        gotResult(responseCode, responseMessage);
    }

    public boolean isRunInUIThread() {
        return isRunInUIThread;
    }
}
