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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.google.protobuf.ByteString;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.protocol.im.receipt.ReceiptInfo;
import cn.jpush.im.android.protocol.proto.ChatProto;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/** alice (uid 1) logged in; the IM server stand-in holds bob (2) and carol (3); the group cache holds group 10. */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    private final List<Object> posted = new CopyOnWriteArrayList<>();
    private final MessageDispatcher dispatcher = MessageDispatcher.getInstance();
    private ImServer server;

    @Before
    public void setUp() throws Exception {
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        JCoreInterface.setAppKey("key");
        server = ImServer.start();
        ClientConfig.setServerUrl(server.url());
        String[] names = {"alice", "bob", "carol"};
        for (int i = 0; i < names.length; i++) {
            ServerData.User user = new ServerData.User();
            user.uid = i + 1;
            user.username = names[i];
            user.appkey = "key";
            server.data().users.put(user.uid, user);
        }
        group(10);
        EventBus.getDefault().register(this);
        dispatcher.startWorker();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    /** A group that the group cache holds (the notification reads it; a user is never cached: blank SQL). */
    static void group(long gid) {
        GroupCache.saveGroup(JsonUtil.fromJson("{\"gid\":" + gid + ",\"members\":[1,2,3]}", GroupEntity.class));
    }

    static String json(String targetType, String targetId, String from, String type, String body) {
        return "{\"version\":1,\"target_type\":\"" + targetType + "\",\"target_id\":\"" + targetId + "\",\"from_id\":\""
                + from + "\",\"from_appkey\":\"key\",\"msg_type\":\"" + type + "\",\"msg_body\":" + body + "}";
    }

    static ChatProto.MessageSyncPacket packet(long msgid, String json) {
        return ChatProto.MessageSyncPacket.newBuilder().setFromUid(2).setMsgid(msgid).setCtime(msgid)
                .setMsgBody(ByteString.copyFromUtf8(json)).build();
    }

    static MessageProto.ChatMessage record(long msgid, long fromUid, long ctime, String json) {
        return MessageProto.ChatMessage.newBuilder().setMsgid(msgid).setFromUid(fromUid).setCtime(ctime)
                .setContent(MessageProto.MessageContent.newBuilder().setMsgBody(ByteString.copyFromUtf8(json))).build();
    }

    private LocalMessage received(Class<?> eventType) throws InterruptedException {
        waitFor(() -> !posted.isEmpty());
        assertTrue(eventType.isInstance(posted.get(0)));
        return (LocalMessage) (posted.get(0) instanceof MessageEvent ? ((MessageEvent) posted.get(0)).getMessage()
                : ((ChatRoomMessageEvent) posted.get(0)).getMessages().get(0));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void groupTextMessageIsSavedInItsConversationAndPosted() throws Exception {
        dispatcher.handleMessageAsync(packet(101, json("group", "10", "bob", "text", "{\"text\":\"hi\"}")));
        LocalMessage message = received(MessageEvent.class);
        assertEquals("hi", ((TextContent) message.getContent()).getText());
        assertEquals(MessageStatus.receive_success, message.getStatus());
        assertEquals(message, ConversationCache.getInstance().findConversation(ConversationType.group, "10", "").getMessage(101));
    }

    @Test
    public void chatRoomMessageIsPostedAsAChatRoomEvent() throws Exception {
        dispatcher.receiveFromServer(packet(112, json("chatroom", "20", "bob", "text", "{\"text\":\"room\"}")), false, true, 0);
        assertEquals("20", received(ChatRoomMessageEvent.class).getTargetID());
    }

    @Test
    public void imageIsDownloadedBeforeItIsPosted() throws Exception {
        server.data().media.put("img-121", new byte[] {1, 2, 3});
        dispatcher.receiveFromServer(packet(121, json("single", "alice", "bob", "image", "{\"media_id\":\"img-121\"}")), false, true, 0);
        LocalMessage message = received(MessageEvent.class);
        assertEquals(MessageStatus.receive_success, message.getStatus());
        File file = new File(((MediaContent) message.getContent()).getLocalPath());
        assertEquals(ClientConfig.context.getFilesDir(), file.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingMediaLeavesTheMessageReceiveFail() throws Exception {
        dispatcher.receiveFromServer(packet(122, json("single", "alice", "bob", "voice", "{\"media_id\":\"none\"}")), false, true, 0);
        LocalMessage message = received(MessageEvent.class);
        assertEquals(MessageStatus.receive_fail, message.getStatus());
        assertNull(((MediaContent) message.getContent()).getLocalPath());
    }

    @Test
    public void offlineBatchIsSortedCountedAndSaved() {
        group(11);
        String mine = json("group", "11", "alice", "text", "{\"text\":\"1\"}");
        String hers = json("group", "11", "carol", "text", "{\"text\":\"2\"}");
        ReceiptInfo receipt = ReceiptInfo.newBuilder().setUnreceiptCount(1).setUnreceiptMtime(1500).build();
        List<LocalMessage> messages = (List<LocalMessage>) dispatcher.processMessages(0,
                Arrays.asList(record(203, 3, 3000, hers), record(201, 1, 1000, mine), record(202, 3, 2000, hers)),
                Collections.singletonMap(201L, receipt), Arrays.asList(202L, 203L), Collections.<Long>emptyList());
        assertEquals(Arrays.asList(201L, 202L, 203L), Arrays.asList(messages.get(0).getServerMessageId(),
                messages.get(1).getServerMessageId(), messages.get(2).getServerMessageId()));
        assertEquals(MessageDirect.send, messages.get(0).getDirect());
        assertEquals(1, messages.get(0).getUnreceiptCnt());
        ConversationImpl conversation = ConversationCache.getInstance().findConversation(ConversationType.group, "11", "");
        assertEquals(2, conversation.getUnReadMsgCnt());
        assertEquals(messages.get(2), conversation.getMessage(203));
    }

    @Test
    public void ownMessageFromAnotherDeviceIsSavedAsSent() throws Exception {
        dispatcher.handleProtoAsync(record(301, 1, 301, json("single", "bob", "alice", "text", "{\"text\":\"me\"}")), 0);
        LocalMessage message = received(MessageEvent.class);
        assertEquals(MessageDirect.send, message.getDirect());
        assertEquals(MessageStatus.send_success, message.getStatus());
        assertEquals(message, ConversationCache.getInstance().findConversation(ConversationType.single, "bob", "key").getMessage(301));
    }

    @Test
    public void messageWaitsForTheWorker() throws Exception {
        // reset() would stop the worker, but it stops at the blank notification service name (no NotificationManager)
        assertThrows(NullPointerException.class, dispatcher::reset);
        assertThrows(NullPointerException.class, () -> dispatcher.cancelNotification("bob", "key"));
        ReflectionHelpers.<AtomicBoolean>getField(dispatcher, "running").set(false);
        dispatcher.receiveFromServer(packet(401, json("group", "10", "bob", "text", "{\"text\":\"later\"}")), true, true, 0);
        Thread.sleep(100);
        assertTrue(posted.isEmpty());
        dispatcher.startWorker();
        assertEquals(401L, (long) received(MessageEvent.class).getServerMessageId());
    }

    @Test
    public void nothingIsReceivedWhenNoUserIsLoggedIn() {
        ClientConfig.setUid(0);
        assertNull(dispatcher.receiveFromServer(packet(501, json("single", "alice", "bob", "text", "{}")), true, true, 0));
        assertNull(dispatcher.processMessages(0, Collections.<MessageProto.ChatMessage>emptyList(),
                Collections.<Long, ReceiptInfo>emptyMap(), Collections.<Long>emptyList(), Collections.<Long>emptyList()));
    }
}
