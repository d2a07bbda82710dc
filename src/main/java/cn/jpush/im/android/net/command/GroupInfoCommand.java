/*
 * Defines the command that asks for one group's information by group id. buildPacket builds a
 * GroupInfoRequest with the id as its gid, and none of the callbacks react to the outcome.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.network.protocol.group.GroupInfoRequest;

import com.google.gson.annotations.Expose;

public final class GroupInfoCommand extends Command {
    
    @Expose long groupId;
    
    public GroupInfoCommand(long groupId, long seq, long rid) {
        // rid comes before seq in the super call, which is the reverse of the parameter list.
        super(61, rid, seq);
        this.groupId = groupId;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        GroupInfoRequest info = GroupInfoRequest.newBuilder().setGid(groupId)
                .build();
        // type is the value 61 handed to super, so this is the type the packet carries.
        return new Packet(type, 1, sid, username, info);
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onResponse(Packet packet) {
        // do nothing
    }

    @Override
    public void onError(String errorMessage) {
        // do nothing
    }
}
