/*
 * Part of the IM server stand-in (see ImServer): the data the server keeps and answers from: users, groups,
 * chat rooms, each user's relation lists, media files, and the messages and packets that came in.
 * Public and mutable, so that tests and examples can put data in.
 */
package cn.jpush.im.server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.annotations.SerializedName;

import cn.jpush.im.android.net.proto.packet.ProtoPacket;

public final class ServerData {
    public final Map<Long, User> users = new ConcurrentHashMap<>();
    public final Map<Long, Group> groups = new ConcurrentHashMap<>();
    public final Map<Long, ChatRoom> chatRooms = new ConcurrentHashMap<>();
    /** Each user's relation lists, by the user's uid: user ids (friends, blacklist, noDisturbUsers), group ids. */
    public final Map<Long, Set<Long>> friends = new ConcurrentHashMap<>();
    public final Map<Long, Set<Long>> blacklist = new ConcurrentHashMap<>();
    public final Map<Long, Set<Long>> noDisturbUsers = new ConcurrentHashMap<>();
    public final Map<Long, Set<Long>> noDisturbGroups = new ConcurrentHashMap<>();
    public final Map<Long, Set<Long>> blockedGroups = new ConcurrentHashMap<>();
    /** The media files, by media id. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** The messages sent through the server, by server message id. */
    public final Map<Long, SentMessage> messages = new ConcurrentHashMap<>();
    public final AtomicLong nextMessageId = new AtomicLong(1000);
    /** The packets received on /packet, in order. */
    public final List<ProtoPacket> requests = new CopyOnWriteArrayList<>();
    /** The SDK version each user reported, by user name. */
    public final Map<String, String> sdkVersions = new ConcurrentHashMap<>();

    public User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** A user; its fields are named as the SDK reads them. */
    public static final class User {
        public long uid;
        public String username;
        public String appkey;
        public String nickname;
        public int mtime;
    }

    /** A group with its member ids; its fields are named as the SDK reads them. */
    public static final class Group {
        public long gid;
        public String name;
        public String desc;
        @SerializedName("owner_uid")
        public long owner;
        public final Set<Long> members = ConcurrentHashMap.newKeySet();
    }

    /** A chat room; its fields are named as the SDK reads them. */
    public static final class ChatRoom {
        @SerializedName("id")
        public long roomId;
        public String name;
        public String appkey;
        @SerializedName("owner_uid")
        public long owner;
        @SerializedName("max_member_count")
        public int maxMembers;
        @SerializedName("description")
        public String desc;
        @SerializedName("total_member_count")
        public int memberCount;
        public int ctime;
    }

    public static final class SentMessage {
        public long msgId;
        public long fromUid;
        public String content;
        public long createTime;
        public int status;
        public int readCount;
        public boolean retracted;
    }
}
