/*
 * Defines the command that retracts a sent message by its server message id and then updates local
 * state. After a reply, a background task replaces the message's content with a retract prompt
 * when the status is 0. The result is then handed to SendResult on the command's executor whatever
 * the status was. onStart and onError both go through reportError, with codes 871201 and 871300.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.network.protocol.message.RetractMessageRequest;
import bolts.Task;

import com.google.gson.annotations.Expose;

import java.util.concurrent.Callable;

public class RetractMessageCommand extends Command {
    /**
     * A single string set by the static block. Its only use is as the message passed to
     * reportError in onStart.
     */
    private final static String strings;
    private final static String tag = RetractMessageCommand.class.getSimpleName();
    @Expose long messageId;
    ConversationImpl conversation;
    LocalMessage message;

    // XOR-decodes the string
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        // The loop runs only for a one-character or non-empty input. Each character is XORed with
        // a key picked by keyIndex modulo 5.
        if (length == 1 || length > pos) {
            do {
                int keyIndex = pos;
                char[] buffer = chars;
                while (true) {
                    char ch = buffer[pos];
                    int key;
                    switch (keyIndex % 5) {
                        case 0:
                            key = 122;
                            break;
                        case 1:
                            key = 90;
                            break;
                        case 2:
                            key = 87;
                            break;
                        case 3:
                            key = 124;
                            break;
                        default:
                            key = 60;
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
    
    public RetractMessageCommand(long msgId, long rid, long seq,
            ConversationImpl conversation, LocalMessage message) {
        // rid goes to super before seq, even though the constructor takes seq last.
        super(55, rid, seq);
        this.messageId = msgId;
        this.conversation = conversation;
        this.message = message;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        RetractMessageRequest.Builder builder = RetractMessageRequest.newBuilder();
        builder.setMsgId(messageId);
        return new Packet(55, 1, sid, username, builder.build());
    }

    @Override
    public void onStart() {
        // Reports code 871201 with the static string.
        reportError(871201, strings);
    }

    @Override
    public void onResponse(Packet packet) {
        // Read before the background task starts so that both the task and SendResult see the same
        // status and text.
        final int status = packet.body.getCode();
        final String desc = packet.body.getMessage().toStringUtf8();
        Task.callInBackground(new Callable<Object>() {

            private static final String strings;

            // XOR-decodes the string
            static {
                char[] chars = "".toCharArray();
                int length = chars.length;
                int pos = 0;
                if (length == 1 || length > pos) {
                    do {
                        int keyIndex = pos;
                        char[] buffer = chars;
                        while (true) {
                            char ch = buffer[pos];
                            int key;
                            switch (keyIndex % 5) {
                                case 0:
                                    key = 116;
                                    break;
                                case 1:
                                    key = 54;
                                    break;
                                case 2:
                                    key = 115;
                                    break;
                                case 3:
                                    key = 94;
                                    break;
                                default:
                                    key = 33;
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

            @Override
            public Object call() throws Exception {
                // A non-zero status leaves the message content untouched. The continuation still
                // receives that status.
                if (status == 0) {
                    // The prompt text is this anonymous class's own static string, built by the
                    // block above.
                    PromptContent content = new PromptContent(strings, PromptContent.PromptType.message_retract);
                    conversation.updateMessageContent(message, content);
                    // 修改草稿
                    if (message.getServerMessageId().equals(conversation.getLatestMessage().getServerMessageId())) {
                        ConversationCache.getInstance().setLatestMessage(conversation.getType(), conversation.getTargetId()
                            , conversation.getTargetAppKey(), message);
                    }
                }
                // 撤回消息失败也进行回调
                return null;
            }
        }).continueWith(new SendResult(this, status, desc), getExecutor());
    }

    @Override
    public void onError(String errorMessage) {
        // Transport errors are reported as code 871300 with the error text passed through.
        reportError(871300, errorMessage);
    }


}
