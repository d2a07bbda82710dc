/*
 * Runs the SDK against a local server on a loopback port in four steps. An incoming group text
 * message and a group member event are dispatched first. Then alice sends bob a text message, and
 * the send result, the server's stored copy and the conversation list are printed. Setup comes
 * first: the server's users and group, then the client's context, app key, server URL, login,
 * event bus registration, dispatcher worker and local group cache. Events reach onEvent, which
 * counts down a latch of two; the wait loop in step 2 checks that latch along with group
 * membership.
 */
package cn.jpush.im.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.protobuf.ByteString;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.common.MessageDispatcher;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.helpers.group.EventHandler;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.net.command.SendMessageCommand;
import cn.jpush.im.android.protocol.proto.ChatProto;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.MessageConverter;
import cn.jpush.im.api.BasicCallback;
import cn.jpush.im.server.ImServer;
import cn.jpush.im.server.ServerData;

/** The README's example: the SDK in its host (Robolectric's Android) against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    /**
     * Counted down once per event of any type received, not only for the two that the steps cause.
     */
    private final CountDownLatch events = new CountDownLatch(2);

    /**
     * Taking Object subscribes to every event posted on the default bus; only a MessageEvent gets
     * its content type and JSON printed.
     */
    @Subscribe
    public void onEvent(Object event) {
        String detail = "";
        if (event instanceof MessageEvent) {
            Message message = ((MessageEvent) event).getMessage();
            detail = message.getContentType() + " " + JsonUtil.toJson(message.getContent());
        }
        System.out.println("event: " + event.getClass().getSimpleName() + " " + detail);
        events.countDown();
    }

    /**
     * Users are kept under app key demo, the key the client sets below.
     */
    private static void addUser(ServerData data, long uid, String name) {
        ServerData.User user = new ServerData.User();
        user.uid = uid;
        user.username = name;
        user.appkey = "demo";
        data.users.put(uid, user);
    }

    @Test
    public void run() throws Exception {
        ImServer server = ImServer.start();
        addUser(server.data(), 1, "alice");
        addUser(server.data(), 2, "bob");
        addUser(server.data(), 3, "carol");
        ServerData.Group group = new ServerData.Group();
        group.gid = 10;
        group.name = "friends";
        group.members.addAll(Arrays.asList(1L, 2L));
        // This is the server side of group 10; the client's GroupCache is given the same members
        // below.
        server.data().groups.put(10L, group);

        // The app: the SDK initialized with the app's context, alice logged in, the server's address set.
        ClientConfig.context = RuntimeEnvironment.getApplication();
        JCoreInterface.setAppKey("demo");
        ClientConfig.setServerUrl(server.url());
        ClientConfig.setUid(1);
        ClientConfig.setUserName("alice");
        // Registered before any message is dispatched, so no event is missed.
        EventBus.getDefault().register(this);
        MessageDispatcher.getInstance().startWorker();
        GroupCache.saveGroup(JsonUtil.fromJson("{\"gid\":10,\"members\":[1,2]}", GroupEntity.class));

        // 1. bob's text message in group 10 comes in.
        String json = "{\"version\":1,\"target_type\":\"group\",\"target_id\":\"10\",\"from_id\":\"bob\","
                + "\"from_appkey\":\"demo\",\"msg_type\":\"text\",\"msg_body\":{\"text\":\"hello alice\"}}";
        // Bob (uid 2) sends message 501 with create time 501; the body is the JSON above as UTF-8.
        MessageDispatcher.getInstance().receiveFromServer(ChatProto.MessageSyncPacket.newBuilder().setFromUid(2)
                .setMsgid(501).setCtime(501).setMsgBody(ByteString.copyFromUtf8(json)).build(), false, true, 0);

        // 2. A group event: bob added carol to group 10.
        SyncEvent added = SyncEvent.newBuilder().setEventId(601).setEventType(10).setFromUid(2).setGroupId(10)
                .setServerMessageId(601).setCtime(601).addToUid(3).build();
        // Handled through the handler for event type 10, the same type the event carries.
        EventHandler.forType(10).start(null, Collections.singletonList(added), 0, false, null);
        // wait (at most 10 s) for carol in the group and for both events above
        for (int i = 0; i < 200 && (events.getCount() > 0 || !GroupCache.queryMembers(10).contains(3L)); i++) {
            Thread.sleep(50);
        }
        // The loop ends without failing when time runs out, so this print shows whether carol was
        // added.
        System.out.println("group 10 members: " + GroupCache.queryMembers(10));

        // 3. alice answers bob.
        LocalMessage message = new LocalMessage();
        message.setTargetType(ConversationType.single);
        message.setTargetID("bob");
        message.setTargetAppKey("demo");
        message.setFromID("alice");
        ConversationImpl conversation = ConversationCache.getInstance()
                .createConversation(ConversationType.single, "bob", "demo", "bob", 0);
        conversation.updateMessageContent(message, new TextContent("hi bob"));
        conversation.saveMessage(message, false);
        final Object sent = new Object();
        CallbackUtil.setSendCallback(message, new BasicCallback(false) {
            @Override
            public void gotResult(int code, String desc) {
                System.out.println("send result: " + code);
                synchronized (sent) {
                    sent.notify();
                }
            }
        });
        // The command is sent while holding the monitor. The callback's notify needs the same
        // monitor, so it cannot run until wait has released it. The wait gives up after 5 s.
        synchronized (sent) {
            CommandHelper.sendCommand(new SendMessageCommand(message.getId(), JsonUtil.toJson(message), 1, 1, null,
                    message), null);
            sent.wait(5000);
        }
        System.out.println("sent: status " + message.getStatus() + ", server id " + message.getServerMessageId());
        // The server keeps the sent content as JSON, so it is parsed back with MessageConverter as
        // a received message to show what was stored.
        Message stored = MessageConverter.createMessage(server.data().messages.get(message.getServerMessageId()).content,
                MessageDirect.receive, 0, 0, 0, 0, null, false);
        System.out.println("server stored: " + stored.getContentType() + " " + JsonUtil.toJson(stored.getContent()));

        // 4. What the app sees.
        for (ConversationImpl c : ConversationCache.getInstance().getConversationList(true, null)) {
            System.out.println("conversation: " + c.getType() + " " + c.getTargetId());
        }
        System.out.println("conversation list size: "
                + ConversationCache.getInstance().getConversationList(true, null).size()
                + " (the conversation table's name is blank: see README)");
        // Unregistered and stopped, so the bus subscriber and the server's port are released.
        EventBus.getDefault().unregister(this);
        server.stop();
    }
}
