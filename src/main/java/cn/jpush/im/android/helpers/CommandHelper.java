package cn.jpush.im.android.helpers;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import bolts.Task;
import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.net.command.Command;
import cn.jpush.im.android.net.command.Packet;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.api.BasicCallback;

/** Sends the commands' packets through the push core and hands each answer to the command waiting for it. */
public final class CommandHelper {
    private static final String TAG = "CommandHelper";

    /** The commands sent and waiting for their answer, by seq. */
    public static final Map<Long, Command> pendingCommands = new ConcurrentHashMap<Long, Command>();

    /** How long a command waits for its answer, in milliseconds. */
    public static int timeout = 30 * 1000;

    private CommandHelper() {
    }

    /** Sends the command; callback gets its result (commands that report no result take null). */
    public static void sendCommand(final Command command, BasicCallback callback) {
        // The request is built before the command is registered, and it is registered before the
        // send is scheduled, so an answer always finds it.
        final byte[] request = command.toBytes(callback);
        pendingCommands.put(command.seq, command);
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Packet answer = new Packet(JCoreInterface.sendRequestData(timeout, request));
                    // Every path acts only if its own remove found the entry, so a command gets at
                    // most one outcome even when another path took it out first.
                    Command pending = pendingCommands.remove(command.seq);
                    if (pending != null) {
                        pending.onResponse(answer);
                    }
                } catch (SocketTimeoutException e) {
                    Logger.warn(TAG, "command " + command.seq + " timed out");
                    if (pendingCommands.remove(command.seq) != null) {
                        command.onStart();
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "command " + command.seq + " failed: " + e);
                    if (pendingCommands.remove(command.seq) != null) {
                        command.onError(e.toString());
                    }
                }
            }
        });
    }
}
