/*
 * Sends a one-to-one message as a SingleMessage carrying its body, notification settings and
 * delivery flags taken from MessageSendingOptions. Reply handling comes from MessageSendCommand.
 * onResponse passes the reply to handleSendResult, while onStart and onError mark the message
 * failed through reportSendFailure with codes 871201 and 871300.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.network.protocol.message.MessageBody;
import cn.jpush.im.android.network.protocol.message.MessageFlags;
import cn.jpush.im.android.network.protocol.message.Notification;
import cn.jpush.im.android.network.protocol.message.SingleMessage;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

public final class SendMessageCommand extends MessageSendCommand{
    /**
     * A single string set by the static block and passed as the failure text in onStart.
     */
    private final static String strings;
    @Expose long messageId;
    @Expose String content;
    /**
     * Left non-final so buildPacket can put defaults in place. A later onResponse then passes
     * those defaults to handleSendResult instead of null.
     */
    MessageSendingOptions sendOptions;
    /**
     * The local message object that the result handlers update and report on.
     */
    private Message message;

    // XOR-decodes the string
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        // Runs only when the input has one or more characters. The XOR key repeats with period 5.
        if (length == 1 || length > pos) {
            do {
                int keyIndex = pos;
                char[] buffer = chars;
                while (true) {
                    char ch = buffer[pos];
                    int key;
                    switch (keyIndex % 5) {
                        case 0:
                            key = 18;
                            break;
                        case 1:
                            key = 64;
                            break;
                        case 2:
                            key = 31;
                            break;
                        case 3:
                            key = 13;
                            break;
                        default:
                            key = 28;
                            break;
                    }
                    buffer[pos] = (char) (key ^ ch);
                    pos = keyIndex + 1;
                    if (length != 0) {
                        break;
                    }
                    buffer = chars;
                    keyIndex = pos;
                    pos = length;
                }
            } while (length > pos);
        }
        strings = new String(chars).intern();
    }

    public SendMessageCommand(long msgId, String content, long seq, long rid,
            MessageSendingOptions sendingOptions, Message message) {
        // rid goes to super ahead of seq, the reverse of the parameter order.
        super(3, rid, seq);
        this.messageId = msgId;
        this.content = content;
        this.sendOptions = sendingOptions;
        this.message = message;
    }

    @Override
    Packet buildPacket(long sid, String username) {
        SingleMessage.Builder builder = SingleMessage.newBuilder()
                .setMessageId(messageId);
        // The defaults are written back to the field, not to a local variable, so the read-receipt
        // check in handleSendResult uses the same options that built the flags.
        if (sendOptions == null) {
            sendOptions = new MessageSendingOptions();
        }
        
        // With null content, the packet carries only the message id, with no body and no flags.
        if (content != null) {
            Notification notification = Notification.newBuilder()
                .setCustomEnabled(sendOptions.isCustomNotficationEnabled())
                .setText(ByteString.copyFromUtf8(sendOptions.getNotificationText()))
                .setTitle(ByteString.copyFromUtf8(sendOptions.getNotificationTitle()))
                .build();
            MessageBody entity = MessageBody.newBuilder()
                            .setContent(ByteString.copyFromUtf8(content))
                            .setNotification(notification)
                            .build();
            
            final MessageFlags sendFlags = MessageFlags.newBuilder()
                .setNoOffline(!sendOptions.isRetainOffline())
                .setNoNotification(!sendOptions.isShowNotification())
                .setNeedReceipt(sendOptions.isNeedReadReceipt())
                .build();
            
            builder.setBody(entity);
            builder.setFlags(sendFlags);
        }
        
        return new Packet(3, 1, sid, username, builder.build());
    }

    @Override
    public void onStart() {
        // Reports code 871201 with the static string as the failure text.
        reportSendFailure(message, 871201, strings);
    }

    @Override
    public void onResponse(Packet packet) {
        handleSendResult(packet, message, sendOptions);
    }

    @Override
    public void onError(String errorMessage) {
        reportSendFailure(message, 871300, errorMessage);
    }
}
