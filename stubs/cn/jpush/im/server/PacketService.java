/*
 * Part of the IM server stand-in (see ImServer): POST /packet takes a request ProtoPacket and answers a
 * ProtoPacket with the same header, a Response (code 0, or a refusal) and the answer payload, from and
 * into the data the server keeps (ServerData).
 */
package cn.jpush.im.server;

import java.io.IOException;
import java.io.OutputStream;

import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import cn.jpush.im.android.net.proto.packet.PacketBody;
import cn.jpush.im.android.net.proto.packet.ProtoPacket;
import cn.jpush.im.android.net.proto.packet.Response;

final class PacketService implements HttpHandler {
    static final int NOT_FOUND = 898002;
    static final int UNKNOWN_TYPE = 898001;

    private final ServerData data;

    PacketService(ServerData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ProtoPacket request = ProtoPacket.parseFrom(exchange.getRequestBody().readAllBytes());
        data.requests.add(request);
        byte[] answer = answer(request).toByteArray();
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private ProtoPacket answer(ProtoPacket request) {
        PacketBody body = request.getBody();
        PacketBody.Builder out = PacketBody.newBuilder();
        String refusal = null;
        ServerData.User from = data.userByName(request.getHeader().getRawString().toStringUtf8());
        switch (request.getHeader().getType()) {
            case 3: {
                var single = body.getType3Payload();
                String target = targetOf(single.getBody().getContent());
                if (data.userByName(target) == null) {
                    refusal = "no user " + target;
                    break;
                }
                ServerData.SentMessage msg = save(from, single.getBody().getContent());
                out.setType3Payload(single.toBuilder().setMsgId(msg.msgId).setCreateTime(msg.createTime));
                break;
            }
            case 4: {
                var group = body.getSendMessagePayload();
                String target = targetOf(group.getContent().getContent());
                ServerData.Group g = data.groups.get(Long.parseLong(target));
                if (g == null) {
                    refusal = "no group " + target;
                    break;
                }
                ServerData.SentMessage msg = save(from, group.getContent().getContent());
                int receipts = g.members.size() - (from != null && g.members.contains(from.uid) ? 1 : 0);
                out.setSendMessagePayload(group.toBuilder().setMsgId(msg.msgId).setCreateTime(msg.createTime)
                        .setReceiptCount(receipts));
                break;
            }
            case 23:
                data.sdkVersions.put(request.getHeader().getRawString().toStringUtf8(),
                        body.getType23Payload().getSdkVersion().toStringUtf8());
                break;
            case 39: {
                var info = body.getType39Payload().getMessageInfo();
                ServerData.SentMessage msg = data.messages.get(info.getMsgId());
                if (msg == null) {
                    refusal = "no message " + info.getMsgId();
                } else {
                    msg.status = info.getStatus();
                }
                break;
            }
            case 41:
                if (!data.users.containsKey(body.getType41Payload().getUid())) {
                    refusal = "no user " + body.getType41Payload().getUid();
                }
                break;
            case 55: {
                ServerData.SentMessage msg = data.messages.get(body.getType55Payload().getMsgId());
                if (msg == null) {
                    refusal = "no message " + body.getType55Payload().getMsgId();
                } else {
                    msg.retracted = true;
                }
                break;
            }
            case 61:
                if (!data.groups.containsKey(body.getType61Payload().getGid())) {
                    refusal = "no group " + body.getType61Payload().getGid();
                }
                break;
            case 64:
                if (!data.chatRooms.containsKey(body.getType64Payload().getRoomId())) {
                    refusal = "no chat room " + body.getType64Payload().getRoomId();
                }
                break;
            case 65: {
                var change = body.getGroupMembersPayload();
                ServerData.Group g = data.groups.get(change.getGroupId());
                if (g == null) {
                    refusal = "no group " + change.getGroupId();
                } else if (change.getAdd()) {
                    g.members.addAll(change.getMembersList());
                } else {
                    g.members.removeAll(change.getMembersList());
                }
                break;
            }
            case 66: {
                var receipt = body.getType66Payload();
                ServerData.SentMessage msg = data.messages.get(receipt.getMsgId());
                if (msg == null) {
                    refusal = "no message " + receipt.getMsgId();
                } else {
                    msg.readCount += receipt.getReadCount();
                }
                break;
            }
            default:
                return reply(request, out, UNKNOWN_TYPE, "unknown type " + request.getHeader().getType());
        }
        return refusal == null ? reply(request, out, 0, "") : reply(request, PacketBody.newBuilder(), NOT_FOUND, refusal);
    }

    private static ProtoPacket reply(ProtoPacket request, PacketBody.Builder body, int code, String message) {
        body.setResponse(Response.newBuilder().setCode(code).setMessage(ByteString.copyFromUtf8(message)));
        return ProtoPacket.newBuilder().setHeader(request.getHeader()).setBody(body).build();
    }

    /** The target id written in a message's JSON. */
    private static String targetOf(ByteString content) {
        return JsonParser.parseString(content.toStringUtf8()).getAsJsonObject().get("target_id").getAsString();
    }

    private ServerData.SentMessage save(ServerData.User from, ByteString content) {
        ServerData.SentMessage msg = new ServerData.SentMessage();
        msg.msgId = data.nextMessageId.incrementAndGet();
        msg.fromUid = from == null ? 0 : from.uid;
        msg.content = content.toStringUtf8();
        msg.createTime = System.currentTimeMillis();
        data.messages.put(msg.msgId, msg);
        return msg;
    }
}
