/*
 * Shared base for commands that send a chat message, holding the two ways a send can end.
 * reportSendFailure handles a send that never got a server answer. handleSendResult handles a
 * server reply: on a background task it reads the server id and time from the reply, updates the
 * cached conversation, and then a continuation fires the result callback. Both paths end by
 * calling CallbackUtil.sendMessageResult and removing this command's seq from
 * CommandHelper.pendingCommands, except when the message is null. In that case only a log line is
 * written and the pending entry stays.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.network.protocol.ChatroomProtos;
import cn.jpush.im.android.net.proto.message.SendMessagePayload;
import cn.jpush.im.android.network.protocol.message.SingleMessage;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;

import java.util.concurrent.Callable;

public abstract class MessageSendCommand extends Command {
    /**
     * Three-entry table filled by the static block. Slot 0 is the first Logger.error argument in
     * both error paths of reportSendFailure, slot 1 is the text for a null message, and slot 2 is
     * the text for a missing conversation.
     */
    private static final String[] strings;

    // XOR-decodes the string table
    static {
        // The slots are filled in order 0, 1, 2. The default stage writes slot 0, stage 0 writes
        // slot 1, and stage 1 writes slot 2, publishes the array to strings and leaves the outer
        // loop.
        String[] decoded = new String[3];
        String encoded = "";
        int stage = -1;
        String[] target = decoded;
        int index = 0;
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            if (length == 1) {
                pos = 0;
                pending = 0;
            } else {
                pos = 0;
                pending = 1;
            }
            while (true) {
                if (pending == 0) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        // The key is picked by keyIndex modulo 5, so the XOR key repeats every
                        // five characters. For example, keyIndex 7 gives 7 % 5 = 2, so that
                        // character is XORed with 77.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 46;
                                break;
                            case 1:
                                key = 68;
                                break;
                            case 2:
                                key = 77;
                                break;
                            case 3:
                                key = 47;
                                break;
                            default:
                                key = 1;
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
                    pending = 1;
                    continue;
                }
                if (length <= pos) {
                    // Each finished entry is interned before it is stored in its slot.
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            decoded = target;
                            encoded = "";
                            stage = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            strings = target;
                            break outer;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            index = 1;
                            decoded = target;
                            stage = 0;
                            continue outer;
                    }
                }
                pending = 0;
            }
        }
    }

    public MessageSendCommand(int type, long rid, long seq) {
        super(type, rid, seq);
    }
    
    /**
     * status and desc are passed unchanged to the result callback, so callers decide the error
     * code, such as 871201 or 871300 in SendMessageCommand.
     */
    final void reportSendFailure(Message msg, int status, String desc) {
        // A null message returns right after logging. No callback is sent, and seq is not removed
        // from the pending commands.
        if (msg == null) {
            Logger.error(strings[0], strings[1]);
            return;
        }
        
        // The conversation is looked up by target type, id and app key. If it is not cached, the
        // status change is skipped, but the callback below still runs.
        ConversationImpl conv = ConversationCache.getInstance()
            .findConversation(msg.getTargetType(), msg.getTargetID(), 
                    msg.getTargetAppKey());
        
        if (conv != null) {
            conv.updateMessageStatus(msg, MessageStatus.send_fail);
        } else {
            Logger.error(strings[0], strings[2]);
        }
        
        CallbackUtil.sendMessageResult(msg.getTargetID(), msg.getTargetAppKey(),
                msg.getTargetType(), msg.getId(), status, desc);
        // Removing seq last means the callback has already been sent before the command stops
        // being pending.
        CommandHelper.pendingCommands.remove(seq);
    }
    
    final void handleSendResult(Packet ret, final Message msg, 
            final MessageSendingOptions sendingOptions) {
        // Both values are read on the calling thread and captured as finals, so the background
        // task and its continuation use the same code and text.
        final int status = ret.body.getCode();
        final String desc = ret.body.getMessage().toStringUtf8();
        
        // Update message status
        Task.callInBackground(new Callable() {

            // Six slots. Slot 4 is the first Logger argument in every log call inside call(). Slot
            // 5 is the null-message text, slot 0 the missing-conversation text, slot 3 and slot 2
            // frame the success log around msgId and ts, and slot 1 prefixes the failure status.
            private static final String[] strings;

            // XOR-decodes the string table
            static {
                // The stages run default, 0, 1, 2, 3, 4 and write slots 0 through 5 in that order.
                // Stage 4 publishes the array and stops.
                String[] decoded = new String[6];
                int index = 0;
                String encoded = "";
                int stage = -1;
                outer: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length = chars.length;
                    int pos = 0;
                    int pending;
                    if (length == 1) {
                        pending = 0;
                    } else {
                        pending = 1;
                    }
                    while (true) {
                        if (pending == 0) {
                            int keyIndex = pos;
                            char[] buffer = chars;
                            while (true) {
                                char ch = buffer[pos];
                                int key;
                                // As in the outer class, the key repeats with period 5. For
                                // example, keyIndex 3 uses key 104.
                                switch (keyIndex % 5) {
                                    case 0:
                                        key = 94;
                                        break;
                                    case 1:
                                        key = 113;
                                        break;
                                    case 2:
                                        key = 118;
                                        break;
                                    case 3:
                                        key = 104;
                                        break;
                                    default:
                                        key = 105;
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
                            pending = 1;
                            continue;
                        }
                        if (length <= pos) {
                            String value = new String(chars).intern();
                            switch (stage) {
                                case 0:
                                    decoded[index] = value;
                                    index = 2;
                                    encoded = "";
                                    stage = 1;
                                    continue outer;
                                case 1:
                                    decoded[index] = value;
                                    index = 3;
                                    encoded = "";
                                    stage = 2;
                                    continue outer;
                                case 2:
                                    decoded[index] = value;
                                    index = 4;
                                    encoded = "";
                                    stage = 3;
                                    continue outer;
                                case 3:
                                    decoded[index] = value;
                                    index = 5;
                                    encoded = "";
                                    stage = 4;
                                    continue outer;
                                case 4:
                                    decoded[index] = value;
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[index] = value;
                                    index = 1;
                                    encoded = "";
                                    stage = 0;
                                    continue outer;
                            }
                        }
                        pending = 0;
                    }
                }
            }
            
            @Override
            public final Object call() throws Exception {
                // Returning null here makes the continuation log a warning instead of firing the
                // callback.
                if (msg == null) {
                    Logger.error(strings[4], strings[5]);
                    return null;
                }
                
                long msgId = 0;
                long ts = 0;
                // The default of 1 applies to single and chatroom messages. Only a group reply
                // overwrites it with the server's receipt count.
                int receptCnt = 1; //默认为1
                // The payload type depends on the target type. Casting to the wrong class for a
                // target type would throw inside the task. Any other target type leaves msgId and
                // ts at 0.
                switch (msg.getTargetType()) {
                    case single:
                        SingleMessage singleResp = (SingleMessage) ret.getPayload();
                        msgId = singleResp.getMsgId();
                        ts = singleResp.getCreateTime();
                        break;
                    case group:
                        SendMessagePayload groupResp = (SendMessagePayload) ret.getPayload();
                        msgId = groupResp.getMsgId();
                        ts = groupResp.getCreateTime();
                        receptCnt = groupResp.getReceiptCount();
                        break;
                    case chatroom:
                        ChatroomProtos.ChatroomMessage chatroomResp = (ChatroomProtos.ChatroomMessage) ret.getPayload();
                        msgId = chatroomResp.getMsgId();
                        ts = chatroomResp.getCreateTime();
                        break;
                    default:
                }
                
                ConversationImpl conv = ConversationCache.getInstance().
                    findConversation(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
                // Without a cached conversation, msg is returned unchanged, so the continuation
                // still reports status and desc to the caller even though nothing local was
                // updated.
                if (conv == null) {
                    Logger.error(strings[4], strings[0]);
                    return msg;
                }
                
                // A code of 0 is success. Any other code marks the message send_fail and only logs
                // the code.
                if (status == 0) {
                    conv.updateMessageStatus(msg, MessageStatus.send_success);
                    conv.updateServerMessageId(msg, msgId);
                    conv.updateMessageTime(msg, ts);
                    // Unreceipt tracking is recorded only when the sender asked for read receipts.
                    // For a group it uses the server's receipt count, otherwise 1.
                    if (sendingOptions != null && sendingOptions.isNeedReadReceipt()) {
                        conv.updateUnreceiptInfo(msg, receptCnt, ts);
                    }
                    
                    // Registers the server id and time with the conversation after the message
                    // itself has been updated.
                    conv.addKnownMessage(msgId, ts);
                    
                    Logger.debug(strings[4], new StringBuilder(
                            strings[3]).append(msgId).append(strings[2]).append(ts).toString());
                }
                else {
                    conv.updateMessageStatus(msg, MessageStatus.send_fail);
                    Logger.info(strings[4], new StringBuilder(strings[1]).append(status).toString());
                }
                
                Message latestMsg = conv.getLatestMessage();
                // Same local id but a different hashCode means the cached latest message is a
                // separate object. The cache entry is then replaced with msg so it carries the
                // updated status. msg must be a LocalMessage for the cast below.
                if (latestMsg != null && latestMsg.getId() == msg.getId() && latestMsg.hashCode() != msg.hashCode()) {
                    ConversationCache.getInstance().setLatestMessage(conv.getType(), conv.getTargetId(), conv.getTargetAppKey(), (LocalMessage)msg);
                }
                
                return msg;
            }
        }).continueWith(new Continuation() {

            // Two slots, used as the tag and text of the warning logged when the task yields no
            // message.
            private static final String[] strings;

            // XOR-decodes the string table
            static {
                // The default stage writes slot 0 and stage 0 writes slot 1, then publishes the
                // array.
                String[] decoded = new String[2];
                String encoded = "";
                int stage = -1;
                String[] target = decoded;
                int index = 0;
                outer: while (true) {
                    char[] chars = encoded.toCharArray();
                    int length = chars.length;
                    int pos;
                    int pending;
                    if (length == 1) {
                        pos = 0;
                        pending = 0;
                    } else {
                        pos = 0;
                        pending = 1;
                    }
                    while (true) {
                        if (pending == 0) {
                            int keyIndex = pos;
                            char[] buffer = chars;
                            while (true) {
                                char ch = buffer[pos];
                                int key;
                                switch (keyIndex % 5) {
                                    case 0:
                                        key = 124;
                                        break;
                                    case 1:
                                        key = 44;
                                        break;
                                    case 2:
                                        key = 102;
                                        break;
                                    case 3:
                                        key = 117;
                                        break;
                                    default:
                                        key = 86;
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
                            pending = 1;
                            continue;
                        }
                        if (length <= pos) {
                            String value = new String(chars).intern();
                            switch (stage) {
                                case 0:
                                    decoded[index] = value;
                                    strings = target;
                                    break outer;
                                default:
                                    decoded[index] = value;
                                    encoded = "";
                                    index = 1;
                                    decoded = target;
                                    stage = 0;
                                    continue outer;
                            }
                        }
                        pending = 0;
                    }
                }
            }

            @Override
            public final Object then(Task task) throws Exception {
                // The result is the message returned by call(). It is null when msg itself was
                // null.
                Message msg = (Message) task.getResult();
                if (msg == null) {
                    Logger.warn(strings[0], strings[1]);
                } else {
                    CallbackUtil.sendMessageResult(msg.getTargetID(),
                        msg.getTargetAppKey(), msg.getTargetType(), msg.getId(),
                        status, desc);
                    
                    // The pending entry is only removed on this branch, so a null result leaves
                    // seq in CommandHelper.pendingCommands.
                    CommandHelper.pendingCommands.remove(seq);
                }
                return null;
            }
        });
    }
}
