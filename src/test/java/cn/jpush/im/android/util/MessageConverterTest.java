/*
 * Feeds MessageConverter bodies it cannot turn into messages and checks that each returns null and
 * logs one ErrorReporter entry. It then checks how a received message with no target type is
 * filed.
 */
package cn.jpush.im.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.protocol.proto.ChatProto;

/** MessageConverter gives no message for a bad body, and reports it. */
@RunWith(RobolectricTestRunner.class)
public class MessageConverterTest {

    @Test
    public void badMessagesGiveNoMessageAndAReport() {
        // The class does not extend SdkTestBase, so it sets the context and uid itself.
        ClientConfig.context = RuntimeEnvironment.getApplication();
        ClientConfig.setUid(1);
        // an empty body, a body of another version, a body without a target
        assertNull(MessageConverter.parseReceivedMessage(ChatProto.MessageSyncPacket.getDefaultInstance(), 0));
        assertNull(MessageConverter.createMessage("{\"version\":2,\"target_id\":\"bob\",\"from_id\":\"alice\","
                + "\"msg_type\":\"text\",\"msg_body\":{}}", MessageDirect.send, 1, 1, 0, 0, null, true));
        assertNull(MessageConverter.createMessage("{\"version\":1,\"from_id\":\"alice\",\"msg_type\":\"text\","
                + "\"msg_body\":{}}", MessageDirect.send, 1, 1, 0, 0, null, true));
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter")) {
            // Each report begins with "error " plus a six-digit code, exactly 12 characters, so
            // only that prefix is compared.
            reports.add(item.msg.substring(0, 12));
        }
        // In call order: the empty packet gives 871315, version 2 gives 871313 and the missing
        // target_id gives 871314.
        assertEquals(Arrays.asList("error 871315", "error 871313", "error 871314"), reports);
    }

    @Test
    public void messageWithoutTargetTypeIsASingleMessageFromItsSender() {
        LocalMessage message = MessageConverter.createMessage("{\"version\":1,\"target_id\":\"alice\",\"from_id\":\"bob\","
                + "\"from_appkey\":\"key\",\"msg_type\":\"text\",\"msg_body\":{}}", MessageDirect.receive, 1, 1, 0, 0, null, false);
        // A received message without target_type is single, and its target is the sender (from_id
        // bob with from_appkey key), not target_id alice.
        assertEquals(ConversationType.single, message.getTargetType());
        assertEquals("bob", message.getTargetID());
        assertEquals("key", message.getTargetAppKey());
    }
}
