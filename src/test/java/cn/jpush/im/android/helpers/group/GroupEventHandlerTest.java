/*
 * Sends single sync events through the handler that EventHandler.forType picks for each event's
 * type. It checks the effects on GroupCache, on stored messages and on ClientConfig's uid. Each
 * group step waits for its effect before the next event is sent, so every event sees the member
 * set left by the one before it. Group notifications are read back in posting order from the
 * posted MessageEvents, whose content is an EventNotificationMessage.
 */
package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.protobuf.ByteString;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.EventNotificationMessage;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;
import cn.jpush.im.server.ServerData;

/** Group, retract and login-state events handled by GroupEventHandler. */
@RunWith(RobolectricTestRunner.class)
public class GroupEventHandlerTest extends SdkTestBase {

    /**
     * No callback is passed, so results can be seen only through the caches and the posted events.
     */
    private void handle(SyncEvent.Builder event) {
        EventHandler.forType(event.getEventType()).start(null, Collections.singletonList(event.build()), 0, false, null);
    }

    /**
     * Every posted MessageEvent's content is cast to EventNotificationMessage, so a posted message
     * with any other content fails the cast instead of being skipped.
     */
    private List<EventNotificationType> notified() {
        List<EventNotificationType> types = new ArrayList<>();
        for (MessageEvent event : posted(MessageEvent.class)) {
            types.add(((EventNotificationMessage) event.getMessage().getContent()).getEventNotificationType());
        }
        return types;
    }

    @Test
    public void membersChangeTheGroupAndPostNotifications() throws Exception {
        group(20, true, 1L, 2L);
        handle(event(101, 10, 2, 20, 3L));
        waitFor(() -> GroupCache.queryMembers(20).contains(3L));
        // The same event type with extra 1 and then extra 2 first adds member 3 to the silenced
        // set and then empties it, as the two waits show.
        handle(event(102, 65, 2, 20, 3L).setExtra(1));
        waitFor(() -> GroupCache.querySilenceMembers(20).contains(3L));
        handle(event(103, 65, 2, 20, 3L).setExtra(2));
        waitFor(() -> GroupCache.querySilenceMembers(20).isEmpty());
        handle(event(104, 9, 2, 20, 2L));
        waitFor(() -> !GroupCache.queryMembers(20).contains(2L));
        handle(event(105, 11, 1, 20, 3L));
        // After the exit of 2 and the removal of 3, only member 1 is left.
        waitFor(() -> GroupCache.queryMembers(20).equals(Set.of(1L)));
        // The count of five is awaited first, then the types are compared in order, one per event
        // sent above.
        waitFor(() -> notified().size() == 5);
        assertEquals(List.of(EventNotificationType.group_member_added, EventNotificationType.group_member_keep_silence,
                EventNotificationType.group_member_keep_silence_cancel, EventNotificationType.group_member_exit,
                EventNotificationType.group_member_removed), notified());
    }

    @Test
    public void selfAddedOrInfoUpdatedRefetchesTheGroup() throws Exception {
        // Group 21 is set up with false as its second argument, unlike group 20. After the event
        // the cache holds all of 1, 2 and 3, so the group is read whole and does not just gain the
        // one member named.
        ServerData.Group group = group(21, false, 1L, 2L, 3L);
        handle(event(111, 10, 2, 21, 1L));
        waitFor(() -> GroupCache.getGroupInfo(21) != null && notified().size() == 1);
        assertEquals(Set.of(1L, 2L, 3L), GroupCache.queryMembers(21));
        // The server-side group object is renamed before the update event, so the new name can
        // reach the cache only if the handler reads the group again.
        group.name = "renamed";
        handle(event(112, 12, 2, 21));
        waitFor(() -> "renamed".equals(GroupCache.getGroupInfo(21).getGroupName()) && notified().size() == 2);
        assertEquals(EventNotificationType.group_info_updated, notified().get(1));
    }

    /**
     * The server id doubles as the create time, so a higher server id is also the later message.
     */
    private static LocalMessage message(ConversationImpl conv, long serverId) {
        LocalMessage msg = new LocalMessage();
        msg.setServerMessageId(serverId);
        msg.setCreateTime(serverId);
        conv.updateMessageContent(msg, new TextContent("hi"));
        return conv.saveMessage(msg, false);
    }

    @Test
    public void retractedMessageBecomesAPrompt() throws Exception {
        ConversationImpl conv = ConversationCache.getInstance()
                .createConversation(ConversationType.single, "bob", "key", "bob", 0);
        LocalMessage msg = message(conv, 700);
        // not the latest message: the latest one's notification stops at the blank notification service's name
        message(conv, 701);
        // The event names server message id 700, the older of the two; the effect shows both in
        // the MessageRetractEvent and in the held message's content type.
        handle(event(121, 55, 2, 0).setMsgServerId(700));
        waitFor(() -> posted(MessageRetractEvent.class).size() == 1);
        assertEquals(ContentType.prompt, msg.getContentType());
        assertEquals(msg, posted(MessageRetractEvent.class).get(0).getRetractedMessage());
    }

    @Test
    public void loginStateEventsLogOutOnceEach() {
        // Event 131 arrives before any uid is set, and it is still expected to post the first
        // reason in the list below.
        handle(event(131, 2, 0, 0));
        ClientConfig.setUid(1);
        handle(event(132, 1, 2, 0));
        // The uid is set back to 1 before each later event, so each one has a logged-in uid to act
        // on.
        ClientConfig.setUid(1);
        handle(event(133, 1, 0, 0).setDescription(ByteString.EMPTY));
        // After 133, which carries an empty description, the uid is 0.
        assertEquals(0, ClientConfig.getUid());
        ClientConfig.setUid(1);
        // Event id 131 again leaves the uid at 1 and posts no fourth reason, so a repeated event
        // id is ignored.
        handle(event(131, 2, 0, 0));
        assertEquals(1, ClientConfig.getUid());
        List<LoginStateChangeEvent.Reason> reasons = new ArrayList<>();
        for (LoginStateChangeEvent event : posted(LoginStateChangeEvent.class)) {
            reasons.add(event.getReason());
        }
        assertEquals(List.of(LoginStateChangeEvent.Reason.user_password_change, LoginStateChangeEvent.Reason.user_logout,
                LoginStateChangeEvent.Reason.user_deleted), reasons);
        // The logouts also leave the conversation list empty.
        assertTrue(ConversationCache.getInstance().getConversationList(false, null).isEmpty());
    }
}
