/*
 * Holds a batch of sync events and runs them through the handler that a subclass creates. handle
 * must be called before execute, since execute uses the handler that handle stores.
 */
package cn.jpush.im.android.helpers.group.action;

import cn.jpush.im.android.helpers.group.EventHandler;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/** Runs one sync handler over the events of one business type. */
public abstract class SyncAction {
    private final List<MessageProto.SyncEvent> events;
    private EventHandler handler;

    SyncAction(List<MessageProto.SyncEvent> events) {
        this.events = events;
    }

    abstract EventHandler createHandler();

    /**
     * Each call builds a new handler, replacing any earlier one.
     */
    public void handle() {
        handler = createHandler();
    }

    /**
     * Passes a null key, type 0 and flag false to the handler, so only the events and the callback
     * come from here.
     */
    public void execute(BasicCallback callback) {
        handler.start(null, events, 0, false, callback);
    }
}
