/*
 * Checks retraction against the test server. The server holds a message under id 500. Retracting
 * it is answered with code 0, marks the message retracted on the server and turns the local copy
 * into a prompt. Retracting id 400, which the server never held, is refused with 898002 and leaves
 * the local text message as it was.
 */
package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.server.ServerData;

/** A retracted message becomes a retract prompt; one the server does not hold stays. */
@RunWith(RobolectricTestRunner.class)
public class RetractMessageCommandTest extends SdkTestBase {

    /**
     * Saves a text message in the given conversation under the server message id serverId, so a
     * retract command can name it by that id; both test messages share one conversation with bob.
     */
    private LocalMessage message(ConversationImpl conv, long serverId) {
        LocalMessage msg = new LocalMessage();
        msg.setTargetType(ConversationType.single);
        msg.setTargetID("bob");
        msg.setTargetAppKey(APP_KEY);
        msg.setServerMessageId(serverId);
        msg.setCreateTime(serverId);
        conv.updateMessageContent(msg, new TextContent("hi"));
        conv.saveMessage(msg, false);
        return msg;
    }

    @Test
    public void retractedMessageBecomesAPrompt() throws Exception {
        // Only 500 is put into the server's messages, so 400 stays unknown there.
        ServerData.SentMessage sent = new ServerData.SentMessage();
        sent.msgId = 500;
        server.data().messages.put(500L, sent);
        ConversationImpl conv = ConversationCache.getInstance()
                .createConversation(ConversationType.single, "bob", APP_KEY, "bob", 0);
        LocalMessage unknown = message(conv, 400);
        LocalMessage msg = message(conv, 500);

        Answer answer = new Answer();
        CommandHelper.sendCommand(new RetractMessageCommand(500, 3, 3, conv, msg), answer);
        Answer refused = new Answer();
        CommandHelper.sendCommand(new RetractMessageCommand(400, 4, 4, conv, unknown), refused);

        assertEquals(0, answer.code());
        assertTrue(sent.retracted);
        assertEquals(ContentType.prompt, msg.getContentType());
        assertEquals(898002, refused.code());
        assertEquals(ContentType.text, unknown.getContentType());
        // The refused retraction adds nothing to the server's messages.
        assertFalse(server.data().messages.containsKey(400L));
    }
}
