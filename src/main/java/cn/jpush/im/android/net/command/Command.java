package cn.jpush.im.android.net.command;

import java.util.concurrent.Executor;

import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.api.BasicCallback;

/**
 * A request to the IM server: it builds its packet, and {@link CommandHelper} tells it of the
 * answer, an error or a timeout.
 */
public abstract class Command {
    /**
     * Fixed at construction; buildPacket receives rid again as an argument.
     */
    final int type;
    final long rid;
    /**
     * The key of this command in CommandHelper.pendingCommands, which reportError removes.
     */
    public final long seq;
    private BasicCallback callback;

    public Command(int type, long rid, long seq) {
        this.type = type;
        this.rid = rid;
        this.seq = seq;
    }

    abstract Packet buildPacket(long rid, String rawString);

    /** The server did not answer in time. */
    public abstract void onStart();

    public abstract void onResponse(Packet packet);

    public abstract void onError(String errorMessage);

    /** The request packet's bytes, as the push core sends them; the result goes to callback. */
    public final byte[] toBytes(BasicCallback callback) {
        // The callback is stored before the packet is built, so a later reportError can reach it.
        this.callback = callback;
        // The packet always carries the current user name from ClientConfig.
        return buildPacket(rid, ClientConfig.getUserName()).toProtoPacket().toByteArray();
    }

    /** The command is done: it no longer waits, and its callback gets the code. */
    final void reportError(int code, String desc) {
        // Removed from the pending map before the callback runs, so later answers for this seq
        // find nothing to report to.
        CommandHelper.pendingCommands.remove(seq);
        // A null callback is ignored by doCallback.
        CallbackUtil.doCallback(callback, code, desc);
    }

    final Executor getExecutor() {
        return Task.BACKGROUND_EXECUTOR;
    }

    /** Reports the server's code once the answer has been handled. */
    static final class SendResult implements Continuation<Object, Void> {
        private final Command command;
        private final int code;
        private final String desc;

        SendResult(Command command, int code, String desc) {
            this.command = command;
            this.code = code;
            this.desc = desc;
        }

        @Override
        public Void then(Task<Object> task) {
            // Reports the stored code whatever the outcome of the task it follows.
            command.reportError(code, desc);
            return null;
        }
    }
}
