package cn.jpush.im.android.helpers.group;

import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/** The base of the sync handlers: collects a batch of sync events, then acts on them. */
public abstract class EventHandler {

    protected abstract void collectEvents(String key, List<MessageProto.SyncEvent> events, int type, boolean flag);

    protected abstract void prepareSync(List<MessageProto.SyncEvent> events, boolean flag, BasicCallback callback);

    /** The handler of the events of a type: approvals, relation syncs, business syncs, else the group events. */
    public static EventHandler forType(int type) {
        if (GroupApprovalEventHandler.isApprovalEventType(type)) {
            return new GroupApprovalEventHandler();
        }
        if (RelationSyncHelper.isValidType(type)) {
            return new RelationSyncHelper();
        }
        if (SyncRouter.isSyncType(type)) {
            return new SyncRouter();
        }
        return new GroupEventHandler();
    }

    /**
     * Final, so every handler collects before it prepares, with the same events and flag.
     */
    public final void start(String key, List<MessageProto.SyncEvent> events, int type, boolean flag,
                            BasicCallback callback) {
        collectEvents(key, events, type, flag);
        prepareSync(events, flag, callback);
    }
}
