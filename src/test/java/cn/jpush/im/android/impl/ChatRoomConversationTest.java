/*
 * Creating a chat-room conversation starts a fetch of the room that addRoom registers. The result
 * fills the ChatRoomDetail, retitles the conversation and posts a refresh event. Message updates
 * are checked on the held LocalMessage itself, from saving through status, id, time, extras,
 * content and receipts. The last two tests use a room id the server lacks, once for the
 * conversation and once for getOwnerInfo.
 */
package cn.jpush.im.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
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
import cn.jpush.im.server.ServerData;

/**
 * A chat-room conversation fetches its room from the IM server stand-in and updates its
 * latest message in memory; ChatRoomDetail.getOwnerInfo answers the room owner.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomConversationTest extends SdkTestBase {
    /**
     * Rebuilt before each test and put into the server data under its roomId; the owner is user 2.
     */
    private ServerData.ChatRoom room;

    @Before
    public void addRoom() {
        room = new ServerData.ChatRoom();
        room.roomId = 50;
        room.name = "lobby";
        room.appkey = APP_KEY;
        room.owner = 2;
        room.maxMembers = 100;
        room.desc = "hall";
        room.memberCount = 3;
        room.ctime = 1700;
        server.data().chatRooms.put(room.roomId, room);
    }

    @After
    public void clearConversations() {
        // Clearing after each test keeps a conversation for room 50 or 99 from carrying into the
        // next test's createConversation.
        ConversationCache.getInstance().clearAll();
    }

    private static ChatRoomConversation conversation(long roomId) {
        // The room id is passed as a decimal string for the target.
        return (ChatRoomConversation) ConversationCache.getInstance()
                .createConversation(ConversationType.chatroom, String.valueOf(roomId), "", null, 0);
    }

    private static UserInfo ownerOf(ChatRoomDetail detail) throws InterruptedException {
        final AtomicReference<UserInfo> owner = new AtomicReference<>();
        // The callback result goes through an AtomicReference and is awaited; a null info would
        // leave the wait unmet.
        detail.getOwnerInfo(new GetUserInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                owner.set(info);
            }
        });
        waitFor(() -> owner.get() != null);
        return owner.get();
    }

    @Test
    public void fetchesRoomAndUpdatesLatestMessage() throws Exception {
        ChatRoomConversation conversation = conversation(room.roomId);
        // getTargetInfo is already non-null before the fetch completes; the refresh event marks
        // the arrival of the fetched data.
        ChatRoomDetail detail = (ChatRoomDetail) conversation.getTargetInfo();
        assertNotNull(detail);
        waitFor(() -> !posted(ConversationRefreshEvent.class).isEmpty());
        ConversationRefreshEvent refreshEvent = posted(ConversationRefreshEvent.class).get(0);
        assertSame(conversation, refreshEvent.getConversation());
        assertEquals(ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED, refreshEvent.getReason());
        assertEquals("lobby", conversation.getTitle());
        // The detail's JSON must equal the server room's JSON, so every field set in addRoom, down
        // to ctime, is checked at once.
        assertEquals(new Gson().toJson(room), JsonUtil.toJson(detail));
        assertEquals("bob", ownerOf(detail).getUserName());

        // Built from a JSON text message addressed to chat room 50, with send direction.
        LocalMessage message = MessageConverter.createMessage("{\"version\":1,\"target_type\":\"chatroom\","
                + "\"target_id\":\"50\",\"from_id\":\"alice\",\"msg_type\":\"text\",\"msg_body\":{\"text\":\"hi\"}}",
                MessageDirect.send, 100, 0, 1, 100, null, false);
        // saveMessage returns the same instance and makes it the latest message. The unread and
        // message counts stay 0, and setting the unread count is refused.
        assertSame(message, conversation.saveMessage(message, true));
        assertSame(message, conversation.getLatestMessage());
        assertEquals("hi", ((TextContent) message.getContent()).getText());
        assertEquals(0, conversation.getUnReadMsgCnt());
        assertFalse(conversation.setUnReadMessageCnt(5));
        assertEquals(0, conversation.getMessageCount());

        // Each update returns true and changes the held message directly; the assertions below
        // read the new values back from it.
        assertTrue(conversation.updateMessageStatus(message, MessageStatus.send_fail));
        assertTrue(conversation.updateServerMessageId(message, 77L));
        assertTrue(conversation.updateMessageTime(message, 200));
        assertTrue(conversation.updateMessageExtra(message, "k", "v"));
        assertEquals("v", message.getContent().getExtras().get("k"));
        // Replacing the content with a PromptContent switches the content type to prompt.
        assertTrue(conversation.updateMessageContent(message,
                new PromptContent("retracted", PromptContent.PromptType.message_retract)));
        assertEquals(MessageStatus.send_fail, message.getStatus());
        assertEquals(Long.valueOf(77), message.getServerMessageId());
        assertEquals(200, message.getCreateTime());
        assertEquals(ContentType.prompt, message.getContentType());
        assertEquals("retracted", ((PromptContent) message.getContent()).getPromptText());

        // A receipt for server message id 77, set just above, with 0 unreceipted at time 300.
        ReceiptProtos.MsgReceipt receipt = ReceiptProtos.MsgReceipt.newBuilder()
                .setMsgId(77).setUnreceiptCount(0).setUnreceiptMtime(300).build();
        conversation.updateReceiptList(Collections.singletonList(receipt));
        assertEquals(0, message.getUnreceiptCnt());
        // Count 2 at time 250, earlier than the stored 300, returns false and the time stays at
        // 300.
        assertFalse(conversation.updateUnreceiptInfo(message, 2, 250));
        assertEquals(300, message.getUnreceiptMtime());
        // markReceived takes server message ids; 77 sets the read flag to 1.
        assertTrue(conversation.markReceived(Collections.singletonList(77L)));
        assertEquals(1, message.getReadFlag());
    }

    @Test
    public void roomUnknownToServerLeavesNoTargetInfo() throws Exception {
        final ChatRoomConversation conversation = conversation(99);
        assertNotNull(conversation.getTargetInfo());
        // Room 99 is not in the server data: targetInfo starts non-null and goes back to null, no
        // refresh is posted, and the title stays the room id.
        waitFor(() -> conversation.targetInfo == null);
        assertTrue(posted(ConversationRefreshEvent.class).isEmpty());
        assertEquals("99", conversation.getTitle());
    }

    @Test
    public void ownerInfoFetchesRoomWhenOwnerUnknown() throws Exception {
        // A detail built only from the room id has no owner yet, and getOwnerInfo still answers
        // with user 2's info.
        assertEquals("bob", ownerOf(new ChatRoomDetail(room.roomId)).getUserName());
        // a room the server does not hold: answered, with no owner
        final AtomicReference<Integer> answer = new AtomicReference<>();
        new ChatRoomDetail(99).getOwnerInfo(new GetUserInfoCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                // A null info is stored as its response code and anything else as -1, so an
                // expected 0 means code 0 with no user.
                answer.set(info == null ? responseCode : -1);
            }
        });
        waitFor(() -> answer.get() != null);
        assertEquals(0, (int) answer.get());
    }
}
