/*
 * Sends one message as a type 4 packet. buildPacket always sets the message id; when content is
 * present it also adds the content, the notification text and the delivery flags taken from the
 * sending options, and a null options object is replaced by a default instance first. A response
 * goes to handleSendResult together with the message and the options, and onError passes code
 * 871300 with its description to reportSendFailure for the same message.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.net.proto.message.MessageContent;
import cn.jpush.im.android.net.proto.message.MessageOptions;
import cn.jpush.im.android.net.proto.message.NotificationContent;
import cn.jpush.im.android.net.proto.message.SendMessagePayload;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

/***
 *
 * 发送消息
 */
public final class SendMessageCommand2 extends MessageSendCommand {

    /**
     * Built once in the static block below and passed to reportSendFailure by onStart.
     */
    private static final String ERROR_DETAIL;

    @Expose
    long messageId;
    @Expose
    String content;

    private Message message;
    /**
     * May be null from the constructor; buildPacket replaces null with a default instance, so
     * onResponse after buildPacket hands a non-null object to handleSendResult.
     */
    MessageSendingOptions sendingOptions;

    // Encoded text, XOR-decoded with a rotating 5-value key
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        // Keys repeat by index modulo 5; for example index 4 uses key 39 and index 5 goes back to
        // key 76.
        while (chars.length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
            i++;
        }
        ERROR_DETAIL = new String(chars).intern();
    }

    public SendMessageCommand2(long messageId, String content, long seq, long rid, MessageSendingOptions options, Message msg) {
        // Type 4 must match the type used in buildPacket, and Packet maps type 4 to the
        // send-message payload field.
        super(4, rid, seq);
        this.messageId = messageId;
        this.content = content;
        this.sendingOptions = options;
        this.message = msg;
    }

    @Override
    final Packet buildPacket(long rid, String rawString) {
        SendMessagePayload.Builder builder = SendMessagePayload.newBuilder().setMessageId(messageId);

        if (sendingOptions == null) {
            // Sets the field itself, not a local, so the default stays in place for later calls.
            sendingOptions = new MessageSendingOptions();
        }

        // With null content only the message id is sent, with no notification or delivery options.
        if (content != null) {
            // Notification switches and texts come from the options; each text is sent as UTF-8
            // bytes.
            NotificationContent notificationContent = NotificationContent.newBuilder().setCustomEnabled(sendingOptions.isCustomNotficationEnabled()).setAtPrefix(ByteString.copyFromUtf8(sendingOptions.getNotificationAtPrefix())).setText(ByteString.copyFromUtf8(sendingOptions.getNotificationText())).setTitle(ByteString.copyFromUtf8(sendingOptions.getNotificationTitle())).build();
            MessageContent messageContent = MessageContent.newBuilder().setContent(ByteString.copyFromUtf8(content)).setNotification(notificationContent).build();
            // The flags are inverted on the wire: retaining offline true gives noOffline false,
            // and showing the notification false gives noNotification true.
            MessageOptions messageOptions = MessageOptions.newBuilder().setNoOffline(!sendingOptions.isRetainOffline()).setNoNotification(!sendingOptions.isShowNotification()).setNeedReceipt(sendingOptions.isNeedReadReceipt()).build();
            builder.setContent(messageContent);
            builder.setOptions(messageOptions);
        }

        // Version 1, with the same rid and raw string that the caller supplies.
        return new Packet(4, 1, rid, rawString, builder.build());
    }

    @Override
    public final void onStart() {
        reportSendFailure(message, 871201, ERROR_DETAIL);
    }

    @Override
    public final void onResponse(Packet respPacket) {
        // All response handling, including checking the code, is left to handleSendResult.
        handleSendResult(respPacket, message, sendingOptions);
    }

    @Override
    public final void onError(String desc) {
        // Reports code 871300 with the given description for this message.
        reportSendFailure(message, 871300, desc);
    }
}
