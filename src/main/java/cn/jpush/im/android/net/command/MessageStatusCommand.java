/*
 * Defines the command that tells the server about a change in a message's status. buildPacket
 * nests a MessageInfo (message id and status), a SenderInfo and a ReceiverInfo, each user given by
 * uid, inside one MessageStatusNotice. It ignores the server's reply and errors.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.network.protocol.receipt.MessageInfo;
import cn.jpush.im.android.network.protocol.receipt.MessageStatusNotice;
import cn.jpush.im.android.network.protocol.receipt.ReceiverInfo;
import cn.jpush.im.android.network.protocol.receipt.SenderInfo;

import com.google.gson.annotations.Expose;

public final class MessageStatusCommand extends Command {
    
    @Expose long msgId;
    @Expose long fromId;
    @Expose long toId;
    /**
     * Copied as-is into MessageInfo.setStatus. No range is checked here.
     */
    @Expose int status;
    
    public MessageStatusCommand(long msgId, long fromId, long toId, int status,
            long seq, long rid) {
        // rid is passed before seq, the reverse of the constructor's parameter order.
        super(39, rid, seq);
        this.msgId = msgId;
        this.fromId = fromId;
        this.toId = toId;
        this.status = status;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        // The builders are passed to the notice builder below without calling build on them first.
        MessageInfo.Builder info = MessageInfo.newBuilder().setMsgId(msgId)
                .setStatus(status);
        
        SenderInfo.Builder fromUser = SenderInfo.newBuilder().setUid(fromId);
        
        ReceiverInfo.Builder toUser = ReceiverInfo.newBuilder().setUid(toId);
        
        MessageStatusNotice data = MessageStatusNotice.newBuilder().setMessageInfo(info)
                .setSender(fromUser)
                .setReceiver(toUser)
                .build();
        
        // Uses the literal 39 rather than type. The two values agree because the constructor
        // passes 39 to super.
        return new Packet(39, 1, sid, username, data);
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
