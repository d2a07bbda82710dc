/*
 * Sends a request to add or remove a list of members in one group, and on success applies the same
 * change to the locally cached member set. buildPacket packs the group id, the add flag and the
 * member ids into a type 65 packet. onResponse runs the cache update as a bolts task: for code 0
 * it edits the stored member set, writes it back as JSON through GroupCache and, only if that
 * write succeeds, mirrors the change in ConversationCache. Whatever the outcome,
 * Command.SendResult is then chained with the response code and message. onError reports code
 * 871300 with the detail it is given.
 */
package cn.jpush.im.android.net.command;

import android.content.ContentValues;

import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.net.proto.group.GroupMembersPayload;
import bolts.Task;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 *
 * 修改群组成员
 */
public final class ChangeGroupMembers extends Command {

    /**
     * Built once in the static block below and handed to reportError by onStart.
     */
    private static final String ERROR_DETAIL;

    /**
     * Expose marks these three fields for Gson when it is set to serialize only exposed fields;
     * they are also the request state read by both buildPacket and the response task.
     */
    @Expose
    boolean addMembers;
    @Expose
    long groupId;
    @Expose
    List<Long> memberIds;

    // Encoded text, XOR-decoded with a rotating 5-value key
    static {
        // Each character is XORed with a key picked by its index modulo 5, so the keys repeat
        // every five characters; for example index 7 gives 7 % 5 = 2 and key 38.
        char[] chars = "".toCharArray();
        int i = 0;
        while (chars.length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
            i++;
        }
        // intern returns the pooled instance, so equal strings share one object.
        ERROR_DETAIL = new String(chars).intern();
    }

    /**
     * The type 65 passed to super must match the type given to the Packet in buildPacket; note
     * that super takes rid before seq, the reverse of this constructor's order.
     */
    public ChangeGroupMembers(long groupId, boolean add, List<Long> memberIds, long seq, long rid) {
        super(65, rid, seq);
        this.groupId = groupId;
        this.addMembers = add;
        // The list is held by reference, so changes the caller makes later are seen by buildPacket
        // and by the response task.
        this.memberIds = memberIds;
    }

    @Override
    final Packet buildPacket(long rid, String rawString) {
        GroupMembersPayload body = GroupMembersPayload.newBuilder().setGroupId(groupId).setAdd(addMembers).addAllMembers(memberIds).build();
        // Type 65 with version 1; Packet maps type 65 to the group members payload field in both
        // directions.
        return new Packet(65, 1, rid, rawString, body);
    }

    @Override
    public final void onStart() {
        reportError(871201, ERROR_DETAIL);
    }

    @Override
    public final void onResponse(final Packet respPacket) {
        // The cache work runs inside a bolts task, and continueWith runs SendResult after it ends
        // on getExecutor(), whether the callable returned or threw; the code and message for
        // SendResult are read from respPacket when onResponse runs.
        Task.call(new Callable() {
            private static final String[] STRINGS;

            // Encoded texts, XOR-decoded with a rotating 5-value key
            static {
                // Three entries: index 0 is the key under which the member JSON is stored, and
                // indexes 1 and 2 are the log message prefix and tag used for a non-zero code.
                String[] encoded = {"", "", ""};
                String[] decoded = new String[encoded.length];
                for (int n = 0; n < encoded.length; n++) {
                    char[] chars = encoded[n].toCharArray();
                    int i = 0;
                    while (chars.length > i) {
                        int key;
                        switch (i % 5) {
                            case 0:
                                key = 10;
                                break;
                            case 1:
                                key = 43;
                                break;
                            case 2:
                                key = 37;
                                break;
                            case 3:
                                key = 53;
                                break;
                            default:
                                key = 10;
                                break;
                        }
                        // Same index-modulo-5 scheme as the outer class with other keys; for
                        // example index 3 uses key 53.
                        chars[i] = (char) (key ^ chars[i]);
                        i++;
                    }
                    decoded[n] = new String(chars).intern();
                }
                STRINGS = decoded;
            }

            @Override
            public final Object call() throws Exception {

                // Only code 0 changes local state; every other code is just logged below.
                int code = respPacket.body.getCode();
                if (code == 0) {
                    long groupId = ChangeGroupMembers.this.groupId;
                    // A null set means the group's members are not cached, and then nothing local
                    // is touched.
                    Set<Long> members = GroupCache.queryMembers(groupId);

                    if (members != null) {
                        if (addMembers) {
                            // Set semantics keep ids unique: with cached {1, 2}, adding [2, 3]
                            // gives {1, 2, 3}, and removing an id that is absent does nothing.
                            members.addAll(memberIds);
                        } else {
                            members.removeAll(memberIds);
                        }

                        // The whole updated set is stored as JSON under one key, replacing the
                        // previous value.
                        ContentValues contentValue = new ContentValues();
                        contentValue.put(STRINGS[0],
                                JsonUtil.toJson(members));
                        boolean updated = GroupCache.updateMembers(groupId, contentValue);

                        // ConversationCache is changed only when the stored update reports
                        // success, so the two caches stay in step.
                        if (updated) {
                            if (addMembers) {
                                ConversationCache.getInstance().addGroupMembers(groupId, memberIds);
                            } else {
                                ConversationCache.getInstance().removeGroupMembers(groupId, memberIds);
                            }
                        }
                    }
                } else {
                    // The tag comes first and the message second, with the failing code appended
                    // to the prefix.
                    Logger.debug(STRINGS[2], STRINGS[1] + code);
                }

                // The result is unused; SendResult takes its code and message from the response
                // packet instead.
                return null;
            }
        }).continueWith(new Command.SendResult(this, respPacket.body.getCode(), respPacket.body.getMessage().toStringUtf8()), this.getExecutor());
    }

    @Override
    public final void onError(String detail) {
        // Reports code 871300 with the detail passed in.
        reportError(871300, detail);
    }
}
