/*
 * Holds one protocol packet and converts it in both directions. The byte-array constructor parses
 * a ProtoPacket, copies the header's type, version, rid and raw string, keeps the response body
 * and pulls out the payload field that matches the type. The field constructor builds an outgoing
 * packet, and toProtoPacket serializes it back with header flag 1, a raw string only if it is not
 * blank, the response if set and the payload cast to the class that the type expects. The type
 * number links the two switches: they cover the same set of types, so a new type needs a case in
 * each. Commands such as group member changes (65) and message sending (4) build their requests
 * with the field constructor.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.net.proto.ChatProto;
import cn.jpush.im.android.net.proto.account.Type1Payload;
import cn.jpush.im.android.network.protocol.report.SdkVersionReport;
import cn.jpush.im.android.net.proto.account.Type2Payload;
import cn.jpush.im.android.net.proto.contact.Type18Payload;
import cn.jpush.im.android.net.proto.contact.Type19Payload;
import cn.jpush.im.android.net.proto.contact.Type5Payload;
import cn.jpush.im.android.net.proto.contact.Type6Payload;
import cn.jpush.im.android.net.proto.contact.Type7Payload;
import cn.jpush.im.android.net.proto.event.Type63Payload;
import cn.jpush.im.android.network.protocol.chatroom.ChatroomRequest;
import cn.jpush.im.android.net.proto.event.Type67Payload;
import cn.jpush.im.android.net.proto.event.Type68Payload;
import cn.jpush.im.android.net.proto.group.GroupMembersPayload;
import cn.jpush.im.android.net.proto.group.Type10Payload;
import cn.jpush.im.android.net.proto.group.Type11Payload;
import cn.jpush.im.android.net.proto.group.Type12Payload;
import cn.jpush.im.android.net.proto.group.Type42Payload;
import cn.jpush.im.android.net.proto.group.Type43Payload;
import cn.jpush.im.android.net.proto.group.Type56Payload;
import cn.jpush.im.android.net.proto.group.Type59Payload;
import cn.jpush.im.android.net.proto.group.Type8Payload;
import cn.jpush.im.android.net.proto.group.Type9Payload;
import cn.jpush.im.android.net.proto.message.SendMessagePayload;
import cn.jpush.im.android.net.proto.message.Type13Payload;
import cn.jpush.im.android.net.proto.message.Type14Payload;
import cn.jpush.im.android.net.proto.message.Type15Payload;
import cn.jpush.im.android.net.proto.message.Type16Payload;
import cn.jpush.im.android.net.proto.message.Type31Payload;
import cn.jpush.im.android.net.proto.message.Type32Payload;
import cn.jpush.im.android.net.proto.message.Type33Payload;
import cn.jpush.im.android.net.proto.message.Type34Payload;
import cn.jpush.im.android.net.proto.message.Type35Payload;
import cn.jpush.im.android.net.proto.message.Type36Payload;
import cn.jpush.im.android.net.proto.message.Type37Payload;
import cn.jpush.im.android.net.proto.message.Type38Payload;
import cn.jpush.im.android.network.protocol.message.SingleMessage;
import cn.jpush.im.android.network.protocol.message.RetractMessageRequest;
import cn.jpush.im.android.net.proto.message.Type57Payload;
import cn.jpush.im.android.net.proto.message.Type58Payload;
import cn.jpush.im.android.network.protocol.group.GroupInfoRequest;
import cn.jpush.im.android.net.proto.misc.Type60Payload;
import cn.jpush.im.android.net.proto.packet.PacketBody;
import cn.jpush.im.android.net.proto.packet.PacketHeader;
import cn.jpush.im.android.net.proto.packet.ProtoPacket;
import cn.jpush.im.android.net.proto.packet.Response;
import cn.jpush.im.android.network.protocol.receipt.MessageStatusNotice;
import cn.jpush.im.android.net.proto.room.Type40Payload;
import cn.jpush.im.android.network.protocol.receipt.RelationListRequest;
import cn.jpush.im.android.network.protocol.receipt.ReadReceipt;
import cn.jpush.im.android.util.Logger;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public final class Packet {
    /**
     * Filled by the static block below; index 0 is the log tag used by both switches, and the
     * other entries are message text and the labels that toString joins.
     */
    private static final String[] STRINGS;

    /**
     * Starts at -1; toString shows it only when it is zero or more, and shows detail only in that
     * case.
     */
    int code = -1;
    private String detail;
    long rid;
    /**
     * Set only by the byte-array constructor in this class, so it stays null for packets built
     * from fields.
     */
    private PacketHeader header;
    /**
     * The server response carrying the code and message that commands read in onResponse;
     * toProtoPacket copies it into the body only when it is not null.
     */
    Response body;
    /**
     * Its concrete class depends on type: for example type 4 carries a SendMessagePayload and type
     * 65 a GroupMembersPayload.
     */
    private Object payload;
    /**
     * The header's optional raw string, kept as text; it is null when a parsed header gives none.
     */
    String rawString;
    private int type;
    int version;

    // Encoded texts, XOR-decoded with a rotating 5-value key
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            // Each character is XORed with a key chosen by its index modulo 5; for example index 6
            // gives 6 % 5 = 1 and key 1, and the pattern starts again every five characters.
            while (chars.length > i) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 82;
                        break;
                    default:
                        key = 40;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public Packet(byte[] data) throws InvalidProtocolBufferException{
        // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which propagates,
        // so no half-built packet comes out.
        ProtoPacket packet = ProtoPacket.parseFrom(data);
        this.header = packet.getHeader();
        PacketBody body = packet.getBody();
        this.type = this.header.getType();
        this.version = this.header.getVersion();
        this.rid = this.header.getRid();

        // The raw string's bytes are decoded as UTF-8; without this step rawString stays null.
        if (this.header.getRawString() != null) {
            this.rawString = this.header.getRawString().toStringUtf8();
        }

        // The response is taken for every type, including types that the switch below does not
        // know.
        this.body = body.getResponse();
        // Reads the one payload field whose number matches the header type; numbers with no case,
        // such as 17 or 20, fall to the default branch.
        switch (this.type) {
            case 1:
                this.payload = body.getType1Payload();
                break;
            case 2:
                this.payload = body.getType2Payload();
                break;
            case 3:
                this.payload = body.getType3Payload();
                break;
            case 4:
                this.payload = body.getSendMessagePayload();
                break;
            case 5:
                this.payload = body.getType5Payload();
                break;
            case 6:
                this.payload = body.getType6Payload();
                break;
            case 7:
                this.payload = body.getType7Payload();
                break;
            case 8:
                this.payload = body.getType8Payload();
                break;
            case 9:
                this.payload = body.getType9Payload();
                break;
            case 10:
                this.payload = body.getType10Payload();
                break;
            case 11:
                this.payload = body.getType11Payload();
                break;
            case 12:
                this.payload = body.getType12Payload();
                break;
            case 13:
                this.payload = body.getType13Payload();
                break;
            case 14:
                this.payload = body.getType14Payload();
                break;
            case 15:
                this.payload = body.getType15Payload();
                break;
            case 16:
                this.payload = body.getType16Payload();
                break;
            case 18:
                this.payload = body.getType18Payload();
                break;
            case 19:
                this.payload = body.getType19Payload();
                break;
            case 23:
                this.payload = body.getType23Payload();
                break;
            case 31:
                this.payload = body.getType31Payload();
                break;
            case 32:
                this.payload = body.getType32Payload();
                break;
            case 33:
                this.payload = body.getType33Payload();
                break;
            case 34:
                this.payload = body.getType34Payload();
                break;
            case 35:
                this.payload = body.getType35Payload();
                break;
            case 36:
                this.payload = body.getType36Payload();
                break;
            case 37:
                this.payload = body.getType37Payload();
                break;
            case 38:
                this.payload = body.getType38Payload();
                break;
            case 39:
                this.payload = body.getType39Payload();
                break;
            case 40:
                this.payload = body.getType40Payload();
                break;
            case 41:
                this.payload = body.getType41Payload();
                break;
            case 42:
                this.payload = body.getType42Payload();
                break;
            case 43:
                this.payload = body.getType43Payload();
                break;
            case 45:
                this.payload = body.getType45Payload();
                break;
            case 46:
                this.payload = body.getType46Payload();
                break;
            case 47:
                this.payload = body.getType47Payload();
                break;
            case 48:
                this.payload = body.getType48Payload();
                break;
            case 55:
                this.payload = body.getType55Payload();
                break;
            case 56:
                this.payload = body.getType56Payload();
                break;
            case 57:
                this.payload = body.getType57Payload();
                break;
            case 58:
                this.payload = body.getType58Payload();
                break;
            case 59:
                this.payload = body.getType59Payload();
                break;
            case 60:
                this.payload = body.getType60Payload();
                break;
            case 61:
                this.payload = body.getType61Payload();
                break;
            case 63:
                this.payload = body.getType63Payload();
                break;
            case 64:
                this.payload = body.getType64Payload();
                break;
            case 65:
                this.payload = body.getGroupMembersPayload();
                break;
            case 66:
                this.payload = body.getType66Payload();
                break;
            case 67:
                this.payload = body.getType67Payload();
                break;
            case 68:
                this.payload = body.getType68Payload();
                break;
            // An unknown type logs a warning with the type number appended, and the packet is
            // still built with a null payload instead of failing.
            default:
                Logger.warn(STRINGS[0], STRINGS[1] + this.type);
                this.payload = null;
        }
    }

    /**
     * Used for outgoing packets: header and body stay null until set, and the payload must be of
     * the class toProtoPacket expects for this type.
     */
    public Packet(int type, int version, long rid, String rawString, Object payload) {
        this.type = type;
        this.version = version;
        this.rid = rid;
        this.rawString = rawString;
        this.payload = payload;
    }

    /**
     * Returns this so that calls can be chained after construction.
     */
    public final Packet setRawString(String rawString) {
        this.rawString = rawString;
        return this;
    }

    public final ProtoPacket toProtoPacket() {
        // Flag is always 1 here, and type, version and rid come straight from the fields.
        PacketHeader.Builder headerBuilder = PacketHeader.newBuilder().setType(this.type).setVersion(this.version).setFlag(1).setRid(this.rid);
        // The raw string is added only when it is non-null and non-empty after trim; for example "
        // " is left out and the header then carries no raw string.
        if (!(this.rawString == null || "".equalsIgnoreCase(this.rawString.trim()))) {
            headerBuilder.setRawString(ByteString.copyFromUtf8(this.rawString));
        }
        ProtoPacket.Builder packetBuilder = ProtoPacket.newBuilder().setHeader(headerBuilder.build());
        // Local copies of the fields are used to fill the body below.
        Object payload = this.payload;
        int type = this.type;
        Response body = this.body;
        PacketBody.Builder bodyBuilder = PacketBody.newBuilder();
        // A packet built from fields has no response, so its body is normally sent without one.
        if (body != null) {
            bodyBuilder.setResponse(body);
        }
        // With a null payload the body is sent with at most the response; otherwise the payload is
        // cast to the class for its type, and a mismatch such as type 65 holding a
        // SendMessagePayload throws ClassCastException.
        if (payload != null) {
            switch (type) {
                case 1:
                    bodyBuilder.setType1Payload((Type1Payload) payload);
                    break;
                case 2:
                    bodyBuilder.setType2Payload((Type2Payload) payload);
                    break;
                case 3:
                    bodyBuilder.setType3Payload((SingleMessage) payload);
                    break;
                case 4:
                    bodyBuilder.setSendMessagePayload((SendMessagePayload) payload);
                    break;
                case 5:
                    bodyBuilder.setType5Payload((Type5Payload) payload);
                    break;
                case 6:
                    bodyBuilder.setType6Payload((Type6Payload) payload);
                    break;
                case 7:
                    bodyBuilder.setType7Payload((Type7Payload) payload);
                    break;
                case 8:
                    bodyBuilder.setType8Payload((Type8Payload) payload);
                    break;
                case 9:
                    bodyBuilder.setType9Payload((Type9Payload) payload);
                    break;
                case 10:
                    bodyBuilder.setType10Payload((Type10Payload) payload);
                    break;
                case 11:
                    bodyBuilder.setType11Payload((Type11Payload) payload);
                    break;
                case 12:
                    bodyBuilder.setType12Payload((Type12Payload) payload);
                    break;
                case 13:
                    bodyBuilder.setType13Payload((Type13Payload) payload);
                    break;
                case 14:
                    bodyBuilder.setType14Payload((Type14Payload) payload);
                    break;
                case 15:
                    bodyBuilder.setType15Payload((Type15Payload) payload);
                    break;
                case 16:
                    bodyBuilder.setType16Payload((Type16Payload) payload);
                    break;
                case 18:
                    bodyBuilder.setType18Payload((Type18Payload) payload);
                    break;
                case 19:
                    bodyBuilder.setType19Payload((Type19Payload) payload);
                    break;
                case 23:
                    bodyBuilder.setType23Payload((SdkVersionReport) payload);
                    break;
                case 31:
                    bodyBuilder.setType31Payload((Type31Payload) payload);
                    break;
                case 32:
                    bodyBuilder.setType32Payload((Type32Payload) payload);
                    break;
                case 33:
                    bodyBuilder.setType33Payload((Type33Payload) payload);
                    break;
                case 34:
                    bodyBuilder.setType34Payload((Type34Payload) payload);
                    break;
                case 35:
                    bodyBuilder.setType35Payload((Type35Payload) payload);
                    break;
                case 36:
                    bodyBuilder.setType36Payload((Type36Payload) payload);
                    break;
                case 37:
                    bodyBuilder.setType37Payload((Type37Payload) payload);
                    break;
                case 38:
                    bodyBuilder.setType38Payload((Type38Payload) payload);
                    break;
                case 39:
                    bodyBuilder.setType39Payload((MessageStatusNotice) payload);
                    break;
                case 40:
                    bodyBuilder.setType40Payload((Type40Payload) payload);
                    break;
                case 41:
                    bodyBuilder.setType41Payload((RelationListRequest) payload);
                    break;
                case 42:
                    bodyBuilder.setType42Payload((Type42Payload) payload);
                    break;
                case 43:
                    bodyBuilder.setType43Payload((Type43Payload) payload);
                    break;
                case 45:
                    bodyBuilder.setType45Payload((ChatProto.Type45Payload) payload);
                    break;
                case 46:
                    bodyBuilder.setType46Payload((ChatProto.Type46Payload) payload);
                    break;
                case 47:
                    bodyBuilder.setType47Payload((ChatProto.Type47Payload) payload);
                    break;
                case 48:
                    bodyBuilder.setType48Payload((ChatProto.Type48Payload) payload);
                    break;
                case 55:
                    bodyBuilder.setType55Payload((RetractMessageRequest) payload);
                    break;
                case 56:
                    bodyBuilder.setType56Payload((Type56Payload) payload);
                    break;
                case 57:
                    bodyBuilder.setType57Payload((Type57Payload) payload);
                    break;
                case 58:
                    bodyBuilder.setType58Payload((Type58Payload) payload);
                    break;
                case 59:
                    bodyBuilder.setType59Payload((Type59Payload) payload);
                    break;
                case 60:
                    bodyBuilder.setType60Payload((Type60Payload) payload);
                    break;
                case 61:
                    bodyBuilder.setType61Payload((GroupInfoRequest) payload);
                    break;
                case 63:
                    bodyBuilder.setType63Payload((Type63Payload) payload);
                    break;
                case 64:
                    bodyBuilder.setType64Payload((ChatroomRequest) payload);
                    break;
                case 65:
                    bodyBuilder.setGroupMembersPayload((GroupMembersPayload) payload);
                    break;
                case 66:
                    bodyBuilder.setType66Payload((ReadReceipt) payload);
                    break;
                case 67:
                    bodyBuilder.setType67Payload((Type67Payload) payload);
                    break;
                case 68:
                    bodyBuilder.setType68Payload((Type68Payload) payload);
                    break;
                // An unknown type logs a warning naming the type, and the body is still built
                // without a payload, so no exception is thrown.
                default:
                    Logger.warn(STRINGS[0], STRINGS[2] + type + STRINGS[3]);
                    break;
            }
        }
        // The body is set every time, even when it is empty.
        return packetBuilder.setBody(bodyBuilder.build()).build();
    }

    /**
     * Replaces the payload without checking it; it must fit the current type, or the cast in
     * toProtoPacket throws.
     */
    public final void setPayload(Object payload) {
        this.payload = payload;
    }

    public final int getType() {
        return this.type;
    }

    public final long getRid() {
        return this.rid;
    }

    public final Response getBody() {
        return this.body;
    }

    /**
     * Callers cast this object to the class that matches getType().
     */
    public final Object getPayload() {
        return this.payload;
    }

    public final String getRawString() {
        return this.rawString;
    }

    /**
     * Null for packets made with the field constructor.
     */
    public final PacketHeader getHeader() {
        return this.header;
    }

    @Override
    public final String toString() {
        // Joins type, version, rid and raw string every time; the code part appears only when code
        // >= 0, detail only when code >= 0 and detail is not null, and the payload only when it is
        // not null. With the default code of -1 both the code and detail parts are left out.
        return STRINGS[8] + this.type + STRINGS[6] + this.version + STRINGS[9] + this.rid + STRINGS[10] + this.rawString + (this.code >= 0 ? STRINGS[7] + this.code : "") + (this.code < 0 || this.detail == null ? "" : STRINGS[4] + this.detail) + (this.payload == null ? "" : STRINGS[5] + this.payload.toString());
    }
}
