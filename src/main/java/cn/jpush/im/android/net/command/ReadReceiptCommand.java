/*
 * Defines the command that sends a read receipt: a message id, a conversation type and a read
 * count packed into a ReadReceipt. The server's reply and errors are ignored.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.network.protocol.receipt.ReadReceipt;

import com.google.gson.annotations.Expose;

public final class ReadReceiptCommand extends Command {
    
    @Expose long msgSeq;
    @Expose int count;
    @Expose int conversationType;
    
    /**
     * The arguments are stored under different names: readCount goes into count and convType into
     * conversationType. rid again goes to super ahead of seq.
     */
    public ReadReceiptCommand(long msgSeq, int convType, int readCount, long seq, long rid) {
        super(66, rid, seq);
        this.msgSeq = msgSeq;
        this.count = readCount;
        this.conversationType = convType;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        ReadReceipt.Builder builder = ReadReceipt.newBuilder();
        builder.setReadCount(count)
               .setMsgId(msgSeq)
               .setConversationType(conversationType);
        
        return new Packet(66, 1, sid, username, builder.build());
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
