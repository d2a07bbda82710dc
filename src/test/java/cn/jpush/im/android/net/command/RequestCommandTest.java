/*
 * Sends five request commands through CommandHelper with no callbacks and waits until their ids,
 * 11 to 15, leave CommandHelper.pendingCommands. It then reads the requests the server recorded.
 * Each recorded packet is indexed by header type to find its payload. Two of the commands are also
 * checked by their effect on the stored SentMessage 500.
 */
package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.net.proto.packet.PacketBody;
import cn.jpush.im.android.net.proto.packet.ProtoPacket;
import cn.jpush.im.android.network.protocol.receipt.MessageStatusNotice;
import cn.jpush.im.android.network.protocol.receipt.ReadReceipt;
import cn.jpush.im.server.ServerData;

/** The other requests reach the server with their fields. */
@RunWith(RobolectricTestRunner.class)
public class RequestCommandTest extends SdkTestBase {

    @Test
    public void requestsReachTheServerWithTheirFields() throws Exception {
        ServerData.SentMessage sent = new ServerData.SentMessage();
        // With a message stored under id 500, the status and read-receipt commands have something
        // to change, read back as status and readCount.
        server.data().messages.put(500L, sent);

        // Each command's last two arguments are the same number, 11 to 15; the wait below uses
        // those numbers as pendingCommands keys.
        CommandHelper.sendCommand(new ChatroomCommand(7, 11, 11), null);
        CommandHelper.sendCommand(new GroupInfoCommand(10, 12, 12), null);
        CommandHelper.sendCommand(new MessageStatusCommand(500, 1, 2, 3, 13, 13), null);
        CommandHelper.sendCommand(new ReadReceiptCommand(500, 1, 4, 14, 14), null);
        CommandHelper.sendCommand(new UserRelationCommand(2, 15, 15), null);

        // No callbacks were passed, so the pending map is what the test can wait on.
        waitFor(() -> LongStream.rangeClosed(11, 15).noneMatch(CommandHelper.pendingCommands::containsKey));
        // Exactly five requests means each command was sent once.
        assertEquals(5, server.data().requests.size());
        // Keyed by header type, so two requests of one type would overwrite each other; here the
        // types are 64, 61, 39, 66 and 41.
        Map<Integer, PacketBody> bodies = new HashMap<>();
        for (ProtoPacket packet : server.data().requests) {
            bodies.put(packet.getHeader().getType(), packet.getBody());
        }
        assertEquals(7, bodies.get(64).getType64Payload().getRoomId());
        assertEquals(10, bodies.get(61).getType61Payload().getGid());
        MessageStatusNotice notice = bodies.get(39).getType39Payload();
        assertEquals(500, notice.getMessageInfo().getMsgId());
        assertEquals(1, notice.getSender().getUid());
        assertEquals(2, notice.getReceiver().getUid());
        // The server stored status 3, MessageStatusCommand's fourth argument.
        assertEquals(3, sent.status);
        ReadReceipt receipt = bodies.get(66).getType66Payload();
        assertEquals(500, receipt.getMsgId());
        assertEquals(1, receipt.getConversationType());
        // readCount 4 matches ReadReceiptCommand's third argument.
        assertEquals(4, sent.readCount);
        assertEquals(2, bodies.get(41).getType41Payload().getUid());
    }
}
