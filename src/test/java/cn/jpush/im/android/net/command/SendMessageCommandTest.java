/*
 * Sends text messages through the send commands against the test server and checks what each
 * answer does to the local message. A success copies the server's id and time into it, and for a
 * group also the unreceived count. A refusal, a timeout and a closed port each fail it with their
 * own code. The helper builds a message and saves it in its conversation. sendSingle registers an
 * Answer as the message's send callback, since the command's own callback is null, and returns the
 * code it got.
 */
package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.MessageConverter;
import cn.jpush.im.server.ServerData;

/** A text message sent to a single target and to a group; the answers that fail it. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageCommandTest extends SdkTestBase {

    private LocalMessage message(ConversationType type, String target) {
        LocalMessage msg = new LocalMessage();
        msg.setTargetType(type);
        msg.setTargetID(target);
        // Single targets carry the app key and group targets get an empty one; the conversation is
        // created with the same key, so the message matches it.
        msg.setTargetAppKey(type == ConversationType.single ? APP_KEY : "");
        msg.setFromID("alice");
        msg.setCreateTime(1);
        ConversationImpl conv = ConversationCache.getInstance()
                .createConversation(type, target, msg.getTargetAppKey(), target, 0);
        conv.updateMessageContent(msg, new TextContent("hi"));
        conv.saveMessage(msg, false);
        return msg;
    }

    private int sendSingle(LocalMessage msg, long seq) throws InterruptedException {
        Answer answer = new Answer();
        CallbackUtil.setSendCallback(msg, answer);
        CommandHelper.sendCommand(new SendMessageCommand(msg.getId(), JsonUtil.toJson(msg), seq, seq, null, msg), null);
        return answer.code();
    }

    @Test
    public void singleMessageTakesTheServersIdAndTime() throws Exception {
        LocalMessage msg = message(ConversationType.single, "bob");

        assertEquals(0, sendSingle(msg, 1));

        ServerData.SentMessage saved = server.data().messages.values().iterator().next();
        LocalMessage stored = MessageConverter.createMessage(saved.content, MessageDirect.receive, 0, 0, 0, 0, null, false);
        assertEquals("hi", ((TextContent) stored.getContent()).getText());
        // The server takes the sender from the user name in the packet header; alice is uid 1
        // here.
        assertEquals(1L, saved.fromUid);
        assertEquals(MessageStatus.send_success, msg.getStatus());
        // Both values come from the server's answer, and the local create time of 1 is replaced.
        assertEquals(saved.msgId, msg.getServerMessageId().longValue());
        assertEquals(saved.createTime, msg.getCreateTime());
    }

    @Test
    public void groupMessageTakesTheServersReceiptCount() throws Exception {
        // Three members, including the sender alice (uid 1), so the server counts 3 - 1 = 2
        // members still to receive.
        group(10, false, 1L, 2L, 3L);
        LocalMessage msg = message(ConversationType.group, "10");
        MessageSendingOptions options = new MessageSendingOptions();
        options.setNeedReadReceipt(true);
        Answer answer = new Answer();
        CallbackUtil.setSendCallback(msg, answer);

        CommandHelper.sendCommand(new SendMessageCommand2(msg.getId(), JsonUtil.toJson(msg), 2, 2, options, msg), null);

        assertEquals(0, answer.code());
        assertEquals(MessageStatus.send_success, msg.getStatus());
        assertEquals(server.data().messages.keySet().iterator().next(), msg.getServerMessageId());
        assertEquals(2, msg.getUnreceiptCnt());
    }

    @Test
    public void refusalTimeoutAndErrorFailTheMessage() throws Exception {
        LocalMessage toNobody = message(ConversationType.single, "nobody");
        assertEquals(898002, sendSingle(toNobody, 3));
        assertEquals(MessageStatus.send_fail, toNobody.getStatus());

        LocalMessage msg = message(ConversationType.single, "bob");
        int timeout = CommandHelper.timeout;
        // Port 0 picks a free port, and this socket never accepts or answers, so the send runs
        // past the shortened 300 ms timeout and fails with 871201.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientConfig.setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
            CommandHelper.timeout = 300;
            assertEquals(871201, sendSingle(msg, 4));
        } finally {
            // Restored so that later tests keep the default timeout.
            CommandHelper.timeout = timeout;
        }
        assertEquals(MessageStatus.send_fail, msg.getStatus());

        // The socket is closed at the end of this block, so the next send finds nothing listening
        // on the port and fails with 871300.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientConfig.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals(871300, sendSingle(msg, 5));
        // A failed send leaves no pending command under its seq, 5.
        assertFalse(CommandHelper.pendingCommands.containsKey(5L));
    }
}
