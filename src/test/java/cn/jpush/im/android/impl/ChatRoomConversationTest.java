package cn.jpush.im.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.protocol.messages.ReceiptProtos;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.MessageConverter;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/**
 * Issue 8 (job 18): a chat-room conversation fetches its room from the IM server stand-in and updates its
 * latest message in memory; ChatRoomDetail.getOwnerInfo answers the room owner.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomConversationTest {
    private ImServer server;
    private ServerData.ChatRoom room;
    private ConversationRefreshEvent refreshEvent;

    @Before
    public void setUp() throws Exception {
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        JCoreInterface.setAppKey("key");
        server = ImServer.start();
        ClientConfig.setServerUrl(server.url());
        ServerData.User owner = new ServerData.User();
        owner.uid = 2;
        owner.username = "bob";
        owner.appkey = "key";
        server.data().users.put(owner.uid, owner);
        room = new ServerData.ChatRoom();
        room.roomId = 50;
        room.name = "lobby";
        room.appkey = "key";
        room.owner = 2;
        room.maxMembers = 100;
        room.desc = "hall";
        room.memberCount = 3;
        room.ctime = 1700;
        server.data().chatRooms.put(room.roomId, room);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        ConversationCache.getInstance().clearAll();
        server.stop();
    }

    @Subscribe
    public void onRefresh(ConversationRefreshEvent event) {
        refreshEvent = event;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ChatRoomConversation conversation(long roomId) {
        return (ChatRoomConversation) ConversationCache.getInstance()
                .createConversation(ConversationType.chatroom, String.valueOf(roomId), "", null, 0);
    }

    private static UserInfo ownerOf(ChatRoomDetail detail) throws InterruptedException {
        final AtomicReference<UserInfo> owner = new AtomicReference<>();
        detail.getOwnerInfo(new GetUserInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                owner.set(info);
            }
        });
        await(() -> owner.get() != null);
        return owner.get();
    }

    @Test
    public void fetchesRoomAndUpdatesLatestMessage() throws Exception {
        ChatRoomConversation conversation = conversation(room.roomId);
        ChatRoomDetail detail = (ChatRoomDetail) conversation.getTargetInfo();
        assertNotNull(detail);
        await(() -> refreshEvent != null);
        assertSame(conversation, refreshEvent.getConversation());
        assertEquals(ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED, refreshEvent.getReason());
        assertEquals("lobby", conversation.getTitle());
        assertEquals(new Gson().toJson(room), JsonUtil.toJson(detail));
        assertEquals("bob", ownerOf(detail).getUserName());

        LocalMessage message = MessageConverter.createMessage("{\"version\":1,\"target_type\":\"chatroom\","
                + "\"target_id\":\"50\",\"from_id\":\"alice\",\"msg_type\":\"text\",\"msg_body\":{\"text\":\"hi\"}}",
                MessageDirect.send, 100, 0, 1, 100, null, false);
        assertSame(message, conversation.saveMessage(message, true));
        assertSame(message, conversation.getLatestMessage());
        assertEquals("hi", ((TextContent) message.getContent()).getText());
        assertEquals(0, conversation.getUnReadMsgCnt());
        assertFalse(conversation.setUnReadMessageCnt(5));
        assertEquals(0, conversation.getMessageCount());

        assertTrue(conversation.updateMessageStatus(message, MessageStatus.send_fail));
        assertTrue(conversation.updateServerMessageId(message, 77L));
        assertTrue(conversation.updateMessageTime(message, 200));
        assertTrue(conversation.updateMessageExtra(message, "k", "v"));
        assertEquals("v", message.getContent().getExtras().get("k"));
        assertTrue(conversation.updateMessageContent(message,
                new PromptContent("retracted", PromptContent.PromptType.message_retract)));
        assertEquals(MessageStatus.send_fail, message.getStatus());
        assertEquals(Long.valueOf(77), message.getServerMessageId());
        assertEquals(200, message.getCreateTime());
        assertEquals(ContentType.prompt, message.getContentType());
        assertEquals("retracted", ((PromptContent) message.getContent()).getPromptText());

        ReceiptProtos.MsgReceipt receipt = ReceiptProtos.MsgReceipt.newBuilder()
                .setMsgId(77).setUnreceiptCount(0).setUnreceiptMtime(300).build();
        conversation.updateReceiptList(Collections.singletonList(receipt));
        assertEquals(0, message.getUnreceiptCnt());
        assertFalse(conversation.updateUnreceiptInfo(message, 2, 250));
        assertEquals(300, message.getUnreceiptMtime());
        assertTrue(conversation.markReceived(Collections.singletonList(77L)));
        assertEquals(1, message.getReadFlag());
    }

    @Test
    public void roomUnknownToServerLeavesNoTargetInfo() throws Exception {
        final ChatRoomConversation conversation = conversation(99);
        assertNotNull(conversation.getTargetInfo());
        await(() -> conversation.targetInfo == null);
        assertNull(refreshEvent);
        assertEquals("99", conversation.getTitle());
    }

    @Test
    public void ownerInfoFetchesRoomWhenOwnerUnknown() throws Exception {
        assertEquals("bob", ownerOf(new ChatRoomDetail(room.roomId)).getUserName());
    }
}
