/*
 * Turns relation sync events into pending user and group changes, then makes them take effect.
 * Users are friends, blacklist and no-disturb; groups are the no-disturb and blocked flags.
 * collectEvents reads the events in ascending event-id order and sorts the affected ids into
 * add/remove sets for users and set/unset sets for groups, recording the event type in syncType.
 * prepareSync must run after it. On retry it only starts a full list refetch for syncType.
 * Otherwise it sends user-change notices and fetches group info in parallel, and finishFetch
 * writes the collected sets to UserInfoManager and GroupCache only when every fetch succeeds.
 */
package cn.jpush.im.android.helpers.group;

import android.content.ContentValues;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.conversation.ContentDao;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RelationSyncHelper extends EventHandler {
    private static final String[] strings;
    private static final String tag = RelationSyncHelper.class.getSimpleName();
    /**
     * removedIds and addedIds hold user ids and are kept disjoint: updateIdSets moves an id from
     * one to the other, so the latest event for an id decides its side.
     */
    private final Set<Long> removedIds = new LinkedHashSet();
    private final Set<Long> addedIds = new LinkedHashSet();
    /**
     * Contact entities merged from operation-7 events, keyed by uid; operation 6 drops them and
     * applyChanges passes them on for type 100.
     */
    private final Map<Long, JsonModels.ContactInfoEntity> contactInfos = new HashMap();
    /**
     * Group ids for groups whose flag is being turned off; setIds holds those being turned on, and
     * updateIdSets keeps the two disjoint.
     */
    private final Set<Long> unsetIds = new LinkedHashSet();
    private final Set<Long> setIds = new LinkedHashSet();
    /**
     * Taken from the last event processed, or parsed from eventKey on retry; it chooses the
     * applyChanges branch and the refetch task.
     */
    private int syncType;

    static {
        // Filled once at class load; every strings[...] lookup in this class indexes this table.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }

    // Persists the collected changes for the current sync type
    private void applyChanges() {
        // A single ContentValues is reused: the second put on the same key replaces the first, so
        // the set ids get 1 and the unset ids get 0.
        ContentValues values = new ContentValues();
        switch (this.syncType) {
            case 100:
                UserInfoManager.getInstance().syncContactInfo(this.contactInfos);
                UserInfoManager.getInstance();
                // Users removed under type 100 also have their notes cleared.
                UserInfoManager.clearNotesBatch(this.removedIds);
                break;
            case 101:
                UserInfoManager.getInstance();
                UserInfoManager.setBlockedBatch(this.addedIds, true);
                UserInfoManager.getInstance();
                UserInfoManager.setBlockedBatch(this.removedIds, false);
                break;
            case 102:
                UserInfoManager.getInstance();
                UserInfoManager.setNoDisturbBatch(this.addedIds, true);
                UserInfoManager.getInstance();
                UserInfoManager.setNoDisturbBatch(this.removedIds, false);
                // Type 102 updates both user flags and group flags, so it uses all four id sets.
                values.put(strings[19], Integer.valueOf(1));
                GroupCache.updateGroups(this.setIds, values);
                values.put(strings[19], Integer.valueOf(0));
                GroupCache.updateGroups(this.unsetIds, values);
                break;
            case 103:
                values.put(strings[18], Integer.valueOf(1));
                GroupCache.updateGroups(this.setIds, values);
                values.put(strings[18], Integer.valueOf(0));
                GroupCache.updateGroups(this.unsetIds, values);
                break;
            default:
                break;
        }
    }

    // Applies the changes and answers the callback once: when every pending fetch has succeeded, or at the first failure
    private void finishFetch(AtomicInteger pending, int responseCode, String responseMsg, BasicCallback callback) {
        // Success decrements pending, and only the call that reaches zero proceeds. A failure
        // swaps pending to 0, and only the first failure sees a value above 0. Example: pending 2,
        // the group fetch fails: getAndSet returns 2, the error is reported and pending becomes 0.
        // The later user success then decrements to -1, not 0, so the callback fires once.
        if (responseCode == 0 ? pending.decrementAndGet() == 0 : pending.getAndSet(0) > 0) {
            if (responseCode == 0) {
                // Changes are written only when all fetches succeeded; on failure the sets stay
                // unapplied.
                applyChanges();
            }
            CallbackUtil.doCallback(callback, responseCode, responseMsg);
        }
    }

    /**
     * forUsers chooses the user sets or the group sets; isAdd moves ids to the added/set side and
     * out of the opposite one.
     */
    private void updateIdSets(boolean forUsers, boolean isAdd, List<Long> ids) {
        if (forUsers && isAdd) {
            this.removedIds.removeAll(ids);
            this.addedIds.addAll(ids);
        } else if (forUsers) {
            this.removedIds.addAll(ids);
            this.addedIds.removeAll(ids);
        } else if (isAdd) {
            this.unsetIds.removeAll(ids);
            this.setIds.addAll(ids);
        } else {
            this.unsetIds.addAll(ids);
            this.setIds.removeAll(ids);
        }
    }

    static boolean isValidType(int type) {
        // Inclusive range, so exactly the four types 100 to 103 pass.
        return type >= 100 && type <= 103;
    }

    private static boolean isNotGroupType(int type) {
        // Only type 103 sends operations 1 and 2 to the group sets; all other types use the user
        // sets.
        return 103 != type;
    }

    @Override // cn.jpush.im.android.helpers.group.EventHandler
    protected final void collectEvents(String eventKey, List<MessageProto.SyncEvent> events, int timeout, boolean retry) {
        // On retry no events are read; only syncType is recovered from eventKey so prepareSync can
        // pick a refetch task. A parse failure leaves syncType at its previous value.
        if (retry) {
            Logger.debug(tag, strings[0]);
            if (eventKey != null) {
                try {
                    this.syncType = Integer.parseInt(eventKey.split("")[1]);
                    return;
                } catch (NumberFormatException e) {
                    Logger.error(tag, strings[6]);
                    return;
                }
            }
            return;
        }
        // The TreeMap orders events by eventId so later events override earlier ones; events
        // sharing an id keep only the last one in the list.
        SortedMap<Long, MessageProto.SyncEvent> sortedMap = new TreeMap<>();
        for (MessageProto.SyncEvent syncEvent : events) {
            sortedMap.put(Long.valueOf(syncEvent.getEventId()), syncEvent);
        }
        Iterator<MessageProto.SyncEvent> eventIterator = sortedMap.values().iterator();
        while (eventIterator.hasNext()) {
            MessageProto.SyncEvent event = eventIterator.next();
            // Events sent by the current user are logged and skipped.
            if (JCoreInterface.getUid() == event.getFromUid()) {
                Logger.info(tag, strings[5]);
            } else {
                Logger.debug(tag, strings[14] + event.getEventId() + strings[12] + event.getCtime() + strings[13] + event.getEventType() + strings[3] + event.getOperation() + strings[8] + event.getDescription().toStringUtf8() + strings[11] + event.getToUidList());
                List<Long> toList = event.getToUidList();
                // Overwritten on every processed event, so after the loop it holds the type of the
                // last one.
                this.syncType = event.getEventType();
                // Operations 1 and 2 go to the user or group sets by type. 5 and 31 add users; 6
                // and 32 remove them. 7 adds a user with contact info, 33 and 34 set or unset
                // groups, and 35 and 36 set the sync flag. Any other operation is ignored.
                switch (event.getOperation()) {
                    case 1:
                        updateIdSets(isNotGroupType(this.syncType), true, toList);
                        break;
                    case 2:
                        updateIdSets(isNotGroupType(this.syncType), false, toList);
                        break;
                    case 5:
                        updateIdSets(true, true, toList);
                        break;
                    case 6:
                        updateIdSets(true, false, toList);
                        Iterator<Long> idIterator = toList.iterator();
                        while (idIterator.hasNext()) {
                            this.contactInfos.remove(idIterator.next());
                        }
                        break;
                    case 7:
                        updateIdSets(true, true, toList);
                        // Only the first target uid is used, so toList must be non-empty here or
                        // get(0) throws.
                        long uid = toList.get(0).longValue();
                        JsonModels.ContactInfoEntity entity = JsonUtil.fromJson(event.getDescription().toStringUtf8(), JsonModels.ContactInfoEntity.class);
                        JsonModels.ContactInfoEntity contactInfo = this.contactInfos.get(Long.valueOf(uid));
                        // An existing entity is updated only with the fields that are non-null in
                        // the new description; otherwise the parsed entity is stored as is.
                        if (contactInfo != null) {
                            if (entity.memo_name != null) {
                                contactInfo.memo_name = entity.memo_name;
                            }
                            if (entity.memo_others != null) {
                                contactInfo.memo_others = entity.memo_others;
                                break;
                            }
                        } else {
                            this.contactInfos.put(Long.valueOf(uid), entity);
                            break;
                        }
                        break;
                    case 31:
                        updateIdSets(true, true, toList);
                        break;
                    case 32:
                        updateIdSets(true, false, toList);
                        break;
                    case 33:
                        updateIdSets(false, true, toList);
                        break;
                    case 34:
                        updateIdSets(false, false, toList);
                        break;
                    case 35:
                        ClientConfig.setSyncFlag(1);
                        break;
                    case 36:
                        ClientConfig.setSyncFlag(0);
                        break;
                }
            }
        }
        Logger.debug(tag, strings[7] + timeout + strings[15] + this.syncType + strings[2] + this.addedIds + strings[10] + this.removedIds + strings[9] + this.setIds + strings[4] + this.unsetIds + strings[1]);
    }

    @Override // cn.jpush.im.android.helpers.group.EventHandler
    protected final void prepareSync(List<MessageProto.SyncEvent> events, boolean needRetry, final BasicCallback callback) {
        // Retry path: a full list refetch starts for syncType, and the callback reports success at
        // once without waiting for the task or applying the collected sets.
        if (needRetry) {
            Logger.debug(tag, strings[16] + this.syncType);
            switch (this.syncType) {
                case 100:
                    new GetFriendListTask(null, false).execute();
                    break;
                case 101:
                    new GetBlackListTask(null, false).execute();
                    break;
                case 102:
                    new GetNoDisturbListTask(null, false).execute();
                    break;
                case 103:
                    new GetBlockedGroupsTask(null, false).execute();
                    break;
            }
            CallbackUtil.doCallback(callback, 0, strings[17]);
        } else {
            final List<Long> notifyFriendsId = new ArrayList<>(this.addedIds);
            notifyFriendsId.addAll(this.removedIds);
            List<Long> notifyGroupsId = new ArrayList<>(this.setIds);
            notifyGroupsId.addAll(this.unsetIds);
            // With no user or group ids collected there is nothing to notify or apply, and this
            // returns before the events are saved.
            if (notifyFriendsId.isEmpty() && notifyGroupsId.isEmpty()) {
                CallbackUtil.doCallback(callback, 0, strings[17]);
                return;
            }
            // One pending slot for each asynchronous fetch that will run: 2 when both users and
            // groups changed, otherwise 1.
            final AtomicInteger pending = new AtomicInteger(notifyFriendsId.isEmpty() || notifyGroupsId.isEmpty() ? 1 : 2);
            if (!notifyFriendsId.isEmpty()) {
                UserChangeNotifier.notifyChange(notifyFriendsId, new UserChangeNotifier.NotifyCallback() { // from class: cn.jpush.im.android.helpers.group.RelationSyncHelper.1
                    @Override // cn.jpush.im.android.util.UserChangeNotifier.NotifyCallback
                    public final void gotResult(int responseCode, String responseMsg, List<String> someFailed) {
                        RelationSyncHelper.this.finishFetch(pending, responseCode, responseMsg, callback);
                    }
                });
            }
            if (!notifyGroupsId.isEmpty()) {
                // A LinkedHashMap keeps the group ids in the order they were collected, each with
                // an empty entity to be filled by the fetch.
                Map<Long, GetGroupInfoListTaskMng.GroupEntity> toBeRetrived = new LinkedHashMap<>();
                for (Long id : notifyGroupsId) {
                    toBeRetrived.put(id, new GetGroupInfoListTaskMng.GroupEntity(id.longValue(), null));
                }
                new GetGroupInfoListTask(ClientConfig.getContext(), toBeRetrived, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() { // from class: cn.jpush.im.android.helpers.group.RelationSyncHelper.2
                    @Override // cn.jpush.im.android.tasks.GetGroupInfoListTask.GetGroupInfoInBatchCallback
                    public final void gotResult(int responseCode, String responseMsg, Map<Long, GetGroupInfoListTaskMng.GroupEntity> resultInfos) {
                        RelationSyncHelper.this.finishFetch(pending, responseCode, responseMsg, callback);
                    }
                }, false).execute();
            }
        }
        // Runs on the retry path and after the fetches start, before their callbacks arrive; it is
        // skipped only after the early return above.
        ContentDao.getInstance().saveEvents(0L, events);
    }
}
