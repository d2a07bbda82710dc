/*
 * Defines the command that asks the server about one chatroom by its id. buildPacket wraps the id
 * in a ChatroomRequest, and the start, response and error callbacks are left empty.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.network.protocol.chatroom.ChatroomRequest;

import com.google.gson.annotations.Expose;

public final class ChatroomCommand extends Command {
    
    @Expose long roomId;
    
    public ChatroomCommand(long roomId, long seq, long rid) {
        // rid goes to super before seq, which is the reverse of the constructor's parameter order.
        super(64, rid, seq);
        this.roomId = roomId;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        ChatroomRequest info = ChatroomRequest.newBuilder().setRoomId(roomId)
                .build();
        // The second Packet argument here is 64, the same value as the command type. The other
        // commands in this package pass 1.
        return new Packet(type, 64, sid, username, info);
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
