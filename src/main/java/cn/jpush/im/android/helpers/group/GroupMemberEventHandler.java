/*
 * Applies group membership sync events to cached group state and turns them into notification
 * messages. collectEvents folds the batch, in server message id order, into net sets of joined,
 * exited, silenced and unsilenced uids, plus the last owner uid parsed and a flag for group info
 * changes. These live in instance fields, so collectEvents must run before prepareSync.
 * prepareSync fetches usernames for every affected uid and then calls updateGroupMembers. If the
 * caller is involved, that method reloads the whole group from the server. Otherwise it patches
 * the cached member and silence lists with the net sets. In both paths the events are saved and
 * postOfflineEvents posts one batch of notification messages on the EventBus.
 */
package cn.jpush.im.android.helpers.group;

import android.content.ContentValues;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.android.conversation.ContentDao;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.EventNotificationMessage;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.NumberUtil;
import cn.jpush.im.android.util.UserChangeNotifier;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class GroupMemberEventHandler extends EventHandler {
    private static final String tag = GroupMemberEventHandler.class.getSimpleName();
    // Log texts and column names are kept XOR-encoded and decoded once at class load.
    private static final String[] strings;

    /**
     * exitedUids and joinedUids are kept disjoint: each event moves its uids out of one set and
     * into the other, so the latest event for a uid decides where it ends up.
     */
    private final Set<Long> exitedUids = new LinkedHashSet<>();
    private final Set<Long> joinedUids = new LinkedHashSet<>();
    private final Set<Long> silencedUids = new LinkedHashSet<>();
    private final Set<Long> unsilencedUids = new LinkedHashSet<>();
    /**
     * 0 means no owner change was seen; each type 11 or 9 event overwrites it, so the last one in
     * server order wins.
     */
    private long ownerUid = 0;
    private boolean groupInfoChanged = false;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Same position-cycled XOR scheme as in the approval handler, with its own five keys.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    @Override
    protected final void collectEvents(String key, List<MessageProto.SyncEvent> events, int eventType, boolean self) {
        boolean selfInvolved = self;
        long selfUid = ClientConfig.getUid();
        // Keying by server message id applies the events in server order whatever order the list
        // had. For example, a join of uid 5 at id 100 and an exit of uid 5 at id 101 leave 5 in
        // exitedUids only. Events that share an id keep only the last one in the list.
        TreeMap<Long, MessageProto.SyncEvent> sortedEvents = new TreeMap<>();
        for (MessageProto.SyncEvent event : events) {
            sortedEvents.put(event.getServerMessageId(), event);
        }
        for (MessageProto.SyncEvent event : sortedEvents.values()) {
            Logger.debug(tag, strings[8] + event.getEventId() + strings[12] + event.getCtime()
                    + strings[9] + event.getEventType() + strings[13] + event.getToUidList());

            List<Long> uids = event.getToUidList();
            switch (event.getEventType()) {
                case 10: {
                    exitedUids.removeAll(uids);
                    joinedUids.addAll(uids);
                    break;
                }
                // Removed users are also moved to unsilencedUids, so they drop out of the cached
                // silence list in updateGroupMembers.
                case 11: {
                    exitedUids.addAll(uids);
                    joinedUids.removeAll(uids);
                    String newOwnerUid = event.getDescription().toStringUtf8();
                    ownerUid = NumberUtil.parseLong(newOwnerUid);
                    silencedUids.removeAll(uids);
                    unsilencedUids.addAll(uids);
                    break;
                }
                // Handled exactly like type 11: the users count as exited, the owner is reparsed
                // from the description, and their silence is cleared.
                case 9: {
                    exitedUids.addAll(uids);
                    joinedUids.removeAll(uids);
                    String newOwnerUid = event.getDescription().toStringUtf8();
                    ownerUid = NumberUtil.parseLong(newOwnerUid);
                    silencedUids.removeAll(uids);
                    unsilencedUids.addAll(uids);
                    break;
                }
                case 12: {
                    groupInfoChanged = true;
                    break;
                }
                // Extra 1 silences the target uids and extra 2 lifts it; any other extra leaves
                // both sets untouched.
                case 65: {
                    if (event.getExtra() == 1) {
                        silencedUids.addAll(uids);
                        unsilencedUids.removeAll(uids);
                    } else if (event.getExtra() == 2) {
                        unsilencedUids.addAll(uids);
                        silencedUids.removeAll(uids);
                    }
                    break;
                }
            }
        }
        if (joinedUids.contains(selfUid)) {
            selfInvolved = true;
        }
        Logger.debug(tag, strings[10] + joinedUids + strings[7] + exitedUids + strings[11] + selfInvolved);
    }

    @Override
    protected final void prepareSync(final List<MessageProto.SyncEvent> events, final boolean involved, final BasicCallback callback) {
        // All events in the batch are taken to belong to the first event's group, and an empty
        // list throws here.
        long groupId = events.get(0).getGroupId();
        // The union of every affected uid, so one username fetch covers them all; if the fetch
        // returns a nonzero code, the callback gets that code and nothing is updated or saved.
        Set<Long> readyToQueryInfoUids = new LinkedHashSet<>(joinedUids);
        readyToQueryInfoUids.addAll(exitedUids);
        readyToQueryInfoUids.addAll(silencedUids);
        readyToQueryInfoUids.addAll(unsilencedUids);
        if (!readyToQueryInfoUids.isEmpty()) {
            UserChangeNotifier.fetchUsernames(readyToQueryInfoUids, new UserChangeNotifier.UsernamesCallback() {
                @Override
                public void gotResult(int responseCode, String responseMsg, List<String> uids) {
                    if (0 != responseCode) {
                        CallbackUtil.doCallback(callback, responseCode, responseMsg);
                        return;
                    }
                    updateGroupMembers(groupId, events, involved, callback);
                }
            });
        } else {
            updateGroupMembers(groupId, events, involved, callback);
        }
    }

    private void updateGroupMembers(final long groupId, final List<MessageProto.SyncEvent> events,
                                    final boolean involved, final BasicCallback callback) {
        // Snapshot of the owner uid folded in by collectEvents; 0 leaves the owner column
        // untouched.
        final long updatedOwnerUid = ownerUid;

        // Involved path: the group is reloaded from the server, and the events are saved and
        // posted only when that reload returns 0. The callback receives the reload's code either
        // way.
        if (involved) {
            (new GetGroupInfoTask(groupId,
                    new GetGroupInfoCallback(false) {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo) {
                            if (responseCode == 0) {
                                ContentDao.getInstance().saveEvents(groupId, events);
                                postOfflineEvents(groupId, events);
                            }
                            CallbackUtil.doCallback(callback, responseCode, responseMessage);
                        }
                    },
                    true,
                    false,false)).execute();
        } else {
            // Not involved: a change to group info starts a reload with no callback, which is not
            // waited for before the local patch below.
            if (groupInfoChanged) {
                (new GetGroupInfoTask(groupId, null, false,false)).execute();
            }

            Set<Long> memberUids = GroupCache.queryMembers(groupId);
            Set<Long> silencedMembers = GroupCache.querySilenceMembers(groupId);
            // The cache is patched only when it already holds a non-empty member set. Otherwise
            // the patch is skipped, but the events are still saved and posted.
            if (memberUids != null && !memberUids.isEmpty() ) {
                // Because joined and exited are disjoint, the order of add and remove does not
                // change the result; for example, members {1,2} with joined {3} and exited {2}
                // become {1,3}.
                memberUids.addAll(joinedUids);
                memberUids.removeAll(exitedUids);

                ContentValues values = new ContentValues();
                if (0 != updatedOwnerUid) {
                    values.put(strings[1], updatedOwnerUid);
                }
                values.put(strings[3], JsonUtil.toJson(memberUids));
                // The silence column is rewritten only when the cache has a silence list to
                // update.
                if (silencedMembers != null) {
                    silencedMembers.addAll(silencedUids);
                    silencedMembers.removeAll(unsilencedUids);
                    values.put(strings[2], JsonUtil.toJson(silencedMembers));
                }

                // The in-memory conversation cache is changed only if the stored row was updated,
                // so the two do not drift apart after a failed write.
                if(GroupCache.updateMembers(groupId, values)) {
                    ConversationCache.getInstance().setGroupMembers(groupId, new ArrayList<>(memberUids));
                    if (silencedMembers != null) {
                        ConversationCache.getInstance().setGroupBlacklist(groupId, silencedMembers);
                    }
                }
            }

            ContentDao.getInstance().saveEvents(groupId, events);
            postOfflineEvents(groupId, events);
            // This path always reports code 0, even when the cache patch was skipped.
            CallbackUtil.doCallback(callback, 0, strings[0]);
        }
    }

    /**
     * Builds one notification message per event in the group conversation, and only when the
     * stored role value read with strings[6] is 0. A missing conversation is created only under
     * that same condition.
     */
    private static void postOfflineEvents(long groupId, List<MessageProto.SyncEvent> events) {
        ConversationImpl conversation = ConversationCache.getInstance().findGroupConversation(groupId);
        int myGroupRole = GroupCache.queryInt(groupId, strings[6]);
        boolean createConversation = false;
        if (conversation == null && myGroupRole == 0) {
            createConversation = true;
            conversation = ConversationCache.getInstance().createConversation(ConversationType.group,
                    String.valueOf(groupId),
                    "",
                    null, 0);
        }
        if (conversation != null && myGroupRole == 0) {
            List<Message> messages = new ArrayList<>();
            List<Long> readyToQueryInfoUids;
            List<Long> uids;
            List<String> usernames;
            Set<Long> groupMembers = GroupCache.queryMembers(groupId);
            for (MessageProto.SyncEvent event : events) {
                // Copied so that unknown users can be removed; the list taken from the event
                // itself is not changed.
                uids = new ArrayList<> (event.getToUidList());
                usernames = new ArrayList<> ();
                // iterate over a copy so that unknown users can be removed from uids
                readyToQueryInfoUids = new ArrayList<>(uids);
                for (Long id : readyToQueryInfoUids) {
                    // Uid 0 stays in uids but adds no username; for example, targets [7, 0, 9]
                    // with 9 unknown give uids [7, 0] and usernames [name of 7].
                    if (0 != id) {
                        if (UserChangeNotifier.getUsername(id) != null) {
                            usernames.add(UserChangeNotifier.getUsername(id));
                        } else {
                            // id is a Long, so this calls List.remove(Object) and removes the
                            // value, not the element at that index.
                            uids.remove(id);
                        }
                    }
                }
                // Every type except 12 needs at least one known target; an info update is
                // announced even with no targets.
                if (12 != event.getEventType()
                          && uids.isEmpty()) {
                    Logger.debug(tag, strings[4] + event.getEventType());
                    continue;
                }
                Message msg = null;
                EventNotificationMessage content = null;
                switch (event.getEventType()) {
                    case 10: {
                        content = EventNotificationMessage.create(groupId, event.getFromUid(),
                                EventNotificationType.group_member_added, uids, usernames, groupMembers);
                        break;
                    }
                    case 11: {
                        content = EventNotificationMessage.create(groupId, event.getFromUid(),
                                EventNotificationType.group_member_removed, uids, usernames, groupMembers);
                        break;
                    }
                    case 9: {
                        content = EventNotificationMessage.create(groupId, event.getFromUid(),
                                EventNotificationType.group_member_exit, uids, usernames, groupMembers);
                        break;
                    }
                    case 12: {
                        content = new EventNotificationMessage(groupId, event.getFromUid(),
                                EventNotificationType.group_info_updated,
                                null, null, false, null);
                        break;
                    }
                    case 65: {
                        EventNotificationType type = null;
                        if (event.getExtra() == 1) {
                            type = EventNotificationType.group_member_keep_silence;
                        } else if (event.getExtra() == 2) {
                            type = EventNotificationType.group_member_keep_silence_cancel;
                        }
                        content = EventNotificationMessage.create(groupId, event.getFromUid(),
                                type, uids, usernames, null);
                        break;
                    }
                }
                // Events whose type matches no case leave content null and produce no message.
                if (content != null) {
                    msg = conversation.createReceivedMessage(content, "",
                            strings[5], "", event.getServerMessageId(), event.getEventId(), "");
                    messages.add(msg);
                }
            }
            if (!messages.isEmpty()) {
                EventBus.getDefault().post(new OfflineMessageEvent(conversation, messages));
            } else if (createConversation) {
                JMessageClient.deleteGroupConversation(groupId);
            }
        }
    }
}
