/*
 * Ties a batch of sync events to a fresh group member handler, which SyncAction runs.
 */
package cn.jpush.im.android.helpers.group.action;

import cn.jpush.im.android.helpers.group.EventHandler;
import cn.jpush.im.android.helpers.group.GroupMemberEventHandler;
import cn.jpush.im.android.protocol.proto.MessageProto;

import java.util.List;

public class MemberSyncAction extends SyncAction {

    public MemberSyncAction(List<MessageProto.SyncEvent> events) {
        super(events);
    }

    @Override
    EventHandler createHandler() {
        return new GroupMemberEventHandler();
    }
}
