/*
 * Drives MessageDispatcher through handleMessageAsync, receiveFromServer, handleProtoAsync and
 * processMessages with hand-built ChatProto and MessageProto packets whose bodies are JSON, then
 * checks the posted events, each message's state and ConversationCache. Before each test, group 10
 * with alice, bob and carol is cached and the dispatcher's worker is started; the threads it
 * starts are recorded so a test can stop and join them.
 */
package cn.jpush.im.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.google.protobuf.ByteString;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.protocol.im.receipt.ReceiptInfo;
import cn.jpush.im.android.protocol.proto.ChatProto;
import cn.jpush.im.android.protocol.proto.MessageProto;

/**
 * Messages received online, offline and from one's other device; media; the pending queue.
 * Groups are cached (the notification reads its target's info; users, blank SQL, are not).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest extends SdkTestBase {
    /**
     * MessageDispatcher is a singleton, so its state carries from one test to the next.
     */
    private MessageDispatcher dispatcher;
    private final Set<Thread> workers = new HashSet<>();

    @Before
    public void startWorker() {
        dispatcher = MessageDispatcher.getInstance();
        group(10, true, 1L, 2L, 3L);
        // The threads that exist after startWorker but not before it are taken as the worker's.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        dispatcher.startWorker();
        workers.addAll(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
    }

    /**
     * The body is inserted raw and must itself be JSON; json("group", "10", "bob", "text",
     * "{\"text\":\"hi\"}") ends in "msg_type":"text","msg_body":{"text":"hi"}}.
     */
    static String json(String targetType, String targetId, String from, String type, String body) {
        return "{\"version\":1,\"target_type\":\"" + targetType + "\",\"target_id\":\"" + targetId + "\",\"from_id\":\""
                + from + "\",\"from_appkey\":\"key\",\"msg_type\":\"" + type + "\",\"msg_body\":" + body + "}";
    }

    static ChatProto.MessageSyncPacket packet(long msgid, String json) {
        // Always from uid 2 (bob), with the message id reused as the create time.
        return ChatProto.MessageSyncPacket.newBuilder().setFromUid(2).setMsgid(msgid).setCtime(msgid)
                .setMsgBody(ByteString.copyFromUtf8(json)).build();
    }

    /**
     * Takes the sender explicitly, so a record can come from alice herself or from carol.
     */
    static MessageProto.ChatMessage record(long msgid, long fromUid, String json) {
        return MessageProto.ChatMessage.newBuilder().setMsgid(msgid).setFromUid(fromUid).setCtime(msgid)
                .setContent(MessageProto.MessageContent.newBuilder().setMsgBody(ByteString.copyFromUtf8(json))).build();
    }

    private LocalMessage received(Class<?> eventType) throws InterruptedException {
        // Reads only the first posted event, so a test must clear posted before waiting for the
        // next message.
        waitFor(() -> !posted.isEmpty());
        Object event = posted.get(0);
        assertTrue(eventType.isInstance(event));
        // A chat-room event carries a list; its first message is taken.
        return (LocalMessage) (event instanceof MessageEvent ? ((MessageEvent) event).getMessage()
                : ((ChatRoomMessageEvent) event).getMessages().get(0));
    }

    private ConversationImpl conversation(ConversationType type, String targetId, String appKey) {
        return ConversationCache.getInstance().findConversation(type, targetId, appKey);
    }

    @Test
    public void groupAndChatRoomTextMessagesAreSavedAndPosted() throws Exception {
        dispatcher.handleMessageAsync(packet(101, json("group", "10", "bob", "text", "{\"text\":\"hi\"}")));
        LocalMessage message = received(MessageEvent.class);
        assertEquals("hi", ((TextContent) message.getContent()).getText());
        assertEquals(MessageStatus.receive_success, message.getStatus());
        // The posted message is the one stored in group conversation 10 under server id 101; group
        // conversations have no app key, hence null.
        assertEquals(message, conversation(ConversationType.group, "10", null).getMessage(101));
        // Cleared so the next received call sees the chat-room event rather than the group
        // message.
        posted.clear();
        dispatcher.receiveFromServer(packet(111, json("chatroom", "20", "bob", "text", "{}")), false, true, 0);
        assertEquals("20", received(ChatRoomMessageEvent.class).getTargetID());
    }

    @Test
    public void mediaIsDownloadedIntoTheAppFilesBeforeItIsPosted() throws Exception {
        server.data().media.put("img-121", new byte[] {1, 2, 3});
        // The media id matches the seeded bytes, so the download succeeds.
        dispatcher.receiveFromServer(packet(121, json("single", "alice", "bob", "image", "{\"media_id\":\"img-121\"}")), false, true, 0);
        LocalMessage message = received(MessageEvent.class);
        assertEquals(MessageStatus.receive_success, message.getStatus());
        File file = new File(((MediaContent) message.getContent()).getLocalPath());
        // The file sits in the app's files directory, where MediaDownloader writes.
        assertEquals(ClientConfig.context.getFilesDir(), file.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        posted.clear();
        // a voice file the server lacks: posted all the same, still receive_fail
        dispatcher.receiveFromServer(packet(122, json("single", "alice", "bob", "voice", "{\"media_id\":\"none\"}")), false, true, 0);
        message = received(MessageEvent.class);
        assertEquals(MessageStatus.receive_fail, message.getStatus());
        // No local path, because a failed download returns before setting it.
        assertNull(((MediaContent) message.getContent()).getLocalPath());
    }

    @Test
    public void offlineBatchIsSortedCountedAndSaved() {
        // Group 11 holds alice and carol only.
        group(11, true, 1L, 3L);
        String mine = json("group", "11", "alice", "text", "{\"text\":\"1\"}");
        String hers = json("group", "11", "carol", "text", "{\"text\":\"2\"}");
        // Mapped to message 201 below, the source of its unreceipt count.
        ReceiptInfo receipt = ReceiptInfo.newBuilder().setUnreceiptCount(1).setUnreceiptMtime(1500).build();
        // the batch is saved; the last message's notification then stops at the blank notification service's name
        assertThrows(NullPointerException.class, () -> dispatcher.processMessages(0,
                Arrays.asList(record(203, 3, hers), record(201, 1, mine), record(202, 3, hers)),
                Collections.singletonMap(201L, receipt), Arrays.asList(202L, 203L), Collections.<Long>emptyList()));
        ConversationImpl conversation = conversation(ConversationType.group, "11", null);
        // Message 201 comes from uid 1, the logged-in alice, so it is stored as sent.
        assertEquals(MessageDirect.send, conversation.getMessage(201).getDirect());
        assertEquals(1, ((LocalMessage) conversation.getMessage(201)).getUnreceiptCnt());
        // Two unread: carol's 202 and 203; alice's own 201 is not counted.
        assertEquals(2, conversation.getUnReadMsgCnt());
        // 203 is the latest by create time (equal to the id) even though it came first in the
        // batch.
        assertEquals(203L, (long) ((LocalMessage) conversation.getLatestMessage()).getServerMessageId());
    }

    @Test
    public void ownMessageFromAnotherDeviceIsSavedAsSent() throws Exception {
        // From uid 1, the logged-in user, to bob: stored as her own sent message in the single
        // conversation with bob.
        dispatcher.handleProtoAsync(record(301, 1, json("single", "bob", "alice", "text", "{\"text\":\"me\"}")), 0);
        LocalMessage message = received(MessageEvent.class);
        assertEquals(MessageDirect.send, message.getDirect());
        assertEquals(MessageStatus.send_success, message.getStatus());
        assertEquals(message, conversation(ConversationType.single, "bob", "key").getMessage(301));
    }

    @Test
    public void messageWaitsForTheWorker() throws Exception {
        // the notification service's name is blank: no NotificationManager, so reset and cancel stop there
        assertThrows(NullPointerException.class, dispatcher::reset);
        assertThrows(NullPointerException.class, () -> dispatcher.cancelNotification("bob", "key"));
        // Sets the private running flag through reflection so the worker stops once its queue is
        // empty.
        ReflectionHelpers.<AtomicBoolean>getField(dispatcher, "running").set(false);
        // the worker started above takes queued messages until the queue is empty: let it end first
        for (Thread worker : workers) {
            // Each worker thread gets up to 10 s to end.
            worker.join(10_000);
        }
        // With no worker running, the message only waits in the queue.
        dispatcher.receiveFromServer(packet(401, json("group", "10", "bob", "text", "{\"text\":\"later\"}")), true, true, 0);
        Thread.sleep(100);
        // After 100 ms nothing has been posted, showing the message did not bypass the queue.
        assertTrue(posted.isEmpty());
        // A new worker drains the queue and posts the waiting message.
        dispatcher.startWorker();
        assertEquals(401L, (long) received(MessageEvent.class).getServerMessageId());
    }

    @Test
    public void nothingIsReceivedWhenNoUserIsLoggedIn() {
        // Uid 0 means no user is logged in, and receiveFromServer answers null.
        ClientConfig.setUid(0);
        assertNull(dispatcher.receiveFromServer(packet(501, json("single", "alice", "bob", "text", "{}")), true, true, 0));
    }
}
