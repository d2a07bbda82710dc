/*
 * Round-trips packets through their protobuf form. A MessageStatusCommand is built into a Packet,
 * encoded with toProtoPacket().toByteArray() and parsed back with the byte-array constructor. A
 * server reply is built by hand from ProtoPacket builders and parsed the same way. The class does
 * not extend SdkTestBase and uses no server data.
 */
package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.net.proto.packet.PacketBody;
import cn.jpush.im.android.net.proto.packet.PacketHeader;
import cn.jpush.im.android.net.proto.packet.ProtoPacket;
import cn.jpush.im.android.net.proto.packet.Response;
import cn.jpush.im.android.network.protocol.message.SingleMessage;
import cn.jpush.im.android.network.protocol.receipt.MessageStatusNotice;

import com.google.protobuf.ByteString;

/** A request packet encodes to bytes and decodes back; the server's bytes decode with their code. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void commandPacketDecodesToWhatItEncoded() throws Exception {
        // Per the assertions below, 11 is the message id, 21 the sender uid, 31 the receiver uid
        // and 2 the status; buildPacket's 77 and "alice" come back as rid and raw string.
        Packet sent = new MessageStatusCommand(11L, 21L, 31L, 2, 5L, 77L).buildPacket(77L, "alice");

        Packet back = new Packet(sent.toProtoPacket().toByteArray());

        // The decoded type is 39, and getPayload gives back a MessageStatusNotice holding the
        // fields given above.
        assertEquals(39, back.getType());
        assertEquals(77L, back.getRid());
        assertEquals("alice", back.getRawString());
        MessageStatusNotice notice = (MessageStatusNotice) back.getPayload();
        assertEquals(11L, notice.getMessageInfo().getMsgId());
        assertEquals(2, notice.getMessageInfo().getStatus());
        assertEquals(21L, notice.getSender().getUid());
        assertEquals(31L, notice.getReceiver().getUid());
    }

    @Test
    public void serverAnswerDecodesWithItsResponseCode() throws Exception {
        // Header type 3 matches the type3 payload set in the body, which getPayload returns as a
        // SingleMessage; the response sits in the same body beside it.
        byte[] answer = ProtoPacket.newBuilder()
                .setHeader(PacketHeader.newBuilder().setType(3).setVersion(1).setRid(8L))
                .setBody(PacketBody.newBuilder()
                        .setResponse(Response.newBuilder().setCode(871303).setMessage(ByteString.copyFromUtf8("no user bob")))
                        .setType3Payload(SingleMessage.newBuilder().setMsgId(1001L).setCreateTime(1700000000000L)))
                .build().toByteArray();

        Packet packet = new Packet(answer);

        assertEquals(3, packet.getType());
        assertEquals(8L, packet.getRid());
        // The response code and message are still read from the body when a payload is also
        // present.
        assertEquals(871303, packet.getBody().getCode());
        assertEquals("no user bob", packet.getBody().getMessage().toStringUtf8());
        assertEquals(1001L, ((SingleMessage) packet.getPayload()).getMsgId());
        assertEquals(1700000000000L, ((SingleMessage) packet.getPayload()).getCreateTime());
    }
}
