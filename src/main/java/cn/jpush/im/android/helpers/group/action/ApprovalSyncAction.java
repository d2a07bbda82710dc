/*
 * Ties a batch of sync events to a fresh group approval handler, which SyncAction runs.
 */
package cn.jpush.im.android.helpers.group.action;

import cn.jpush.im.android.helpers.group.EventHandler;
import cn.jpush.im.android.helpers.group.GroupApprovalEventHandler;
import cn.jpush.im.android.protocol.proto.MessageProto;

import java.util.List;

public class ApprovalSyncAction extends SyncAction {

    public ApprovalSyncAction(List<MessageProto.SyncEvent> events) {
        super(events);
    }

    @Override
    EventHandler createHandler() {
        return new GroupApprovalEventHandler();
    }
}
