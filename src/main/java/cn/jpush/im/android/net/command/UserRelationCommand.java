/*
 * Defines the command that requests a user's relation list by user id. It wraps the id as the uid
 * of a RelationListRequest and leaves every callback empty.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.network.protocol.receipt.RelationListRequest;

import com.google.gson.annotations.Expose;

public final class UserRelationCommand extends Command {

    @Expose long userId;
    
    public UserRelationCommand(long userId, long seq, long rid) {
        // rid comes before seq in the super call.
        super(41, rid, seq);
        this.userId = userId;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        RelationListRequest data = RelationListRequest.newBuilder().setUid(userId)
                .build();
        // type is the value 41 set in the constructor.
        return new Packet(type, 1, sid, username, data);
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
