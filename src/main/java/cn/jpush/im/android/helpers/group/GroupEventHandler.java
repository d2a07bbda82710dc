/*
 * Handles batches of server sync events for the signed-in user: account logout or deletion,
 * password change, refreshes of contact and block lists, group membership, silence and group info
 * changes, and message retraction. prepareSync walks the events in order and skips any already
 * recorded as handled in ContentDao. It dispatches each remaining event by type and then records
 * it as handled. Group events first fetch user info for the target uids, and the callback turns it
 * into a name list before calling the matching member, silence or info handler. Those handlers
 * write member and silence JSON to GroupCache, mirror the change into ConversationCache only when
 * the write succeeds, and may post a notification message through MessageDispatcher.
 */
package cn.jpush.im.android.helpers.group;

import android.content.ContentValues;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.MessageDispatcher;
import cn.jpush.im.android.conversation.ContentDao;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.conversation.UserInfoManager;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.helpers.LocalDataCleaner;
import cn.jpush.im.android.helpers.SessionCleaner;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.EventNotificationMessage;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.NumberUtil;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * collectEvents is empty, so all of this handler's work happens in prepareSync and the per-event
 * methods it calls.
 */
public class GroupEventHandler extends EventHandler {

    /**
     * 更新群成员列表并发出成员加入的事件通知
     * @param operatorId     操作的uid
     * @param groupId        群聊的gid
     * @param messageId      消息id
     * @param timestamp      事件时间
     * @param idList         被添加的用户
     * @param nameList       对idList对应的用户名nameList
     * @param allMembers     更新后的全部群成员
     * @param isSelfAdded    true: 自己被加入群, 缓存写入全部群成员 false: 缓存只加入idList
     */
    private static void addGroupMembers(long operatorId, long groupId, long messageId,
                                        long timestamp, List<Long> idList,
                                        List<String> nameList, Collection<Long> allMembers,
                                        boolean isSelfAdded) {
        // A null member set skips both the store write and the cache update, but the notification
        // below is still built and may still be posted.
        if (allMembers != null) {
            ContentValues cv = new ContentValues();
            // The whole updated member set is stored as one JSON value under the key STRINGS[16],
            // replacing the previous list rather than merging with it.
            cv.put(STRINGS[18], JsonUtil.toJson(allMembers));
            // ConversationCache is changed only when the store update reports success, so the
            // in-memory members never get ahead of what was persisted.
            if (GroupCache.updateMembers(groupId, cv)) {
                // When the current user is the one added, the whole member set goes into the
                // cache. Otherwise only the newly added ids are appended.
                if (isSelfAdded) {
                    ConversationCache.getInstance().addGroupMembers(groupId, new ArrayList<>(allMembers));
                } else {
                    ConversationCache.getInstance().addGroupMembers(groupId, idList);
                }
            } else {
                Logger.warn(TAG, STRINGS[17]);
            }
        }
        // create may return null; every later step that posts a message checks enm, so a null
        // result means no notification for this event.
        EventNotificationMessage enm = EventNotificationMessage
                .create(groupId, operatorId, EventNotificationContent.EventNotificationType.group_member_added, idList, nameList, allMembers);

        ConversationImpl c = ConversationCache.getInstance().findGroupConversation(groupId);
        // The integer under STRINGS[16] gates the notification: a message is posted only when it
        // reads 0.
        int inGroup = GroupCache.queryInt(groupId, STRINGS[16]);
        // A conversation is obtained through getGroupConversation only under the same conditions
        // that lead to posting, so no conversation is requested for an event that will not be
        // shown.
        if (c == null && inGroup == 0 && enm != null) {
            c = ConversationCache.getInstance().getGroupConversation(groupId);
        }
        if (c != null && inGroup == 0 && enm != null) {
            // The message carries the event's own timestamp and event id as its time and message
            // id, so its place in the conversation follows the server event rather than local
            // time.
            Message msg = c.createReceivedMessage(enm,
                    "", STRINGS[15], "", timestamp, messageId,
                    "");
            MessageDispatcher.getInstance().postEvent(0,
                    STRINGS[14], msg);
        }
    }

    /**
     * 添加成员， 如果被添加的成员中包含自己， 从服务器获取群成员列表
     * 否则直接添加到table中
     */
    final synchronized void addMembers(final long operatorId, final long groupId, final long messageId,
                                       final List<Long> idArray, final List<String> nameArray,
                                       final long timestamp) {
        // A uid of 0 means no current user is known, so the cached path is taken even if the id
        // list happens to contain 0.
        long uid = ClientConfig.getUid();
        if (0 != uid && idArray.contains(uid)) {
            Logger.info(TAG, STRINGS[19]);
            // When the current user joined, the member list is taken from the server result. If
            // that fetch fails, it is rebuilt from the cache plus the new ids, and addGroupMembers
            // then runs with isSelfAdded true.
            final GetGroupInfoCallback callback = new GetGroupInfoCallback(false) {
                @Override
                public void gotResult(int status, String desc, GroupInfo groupInfo) {
                    Set<Long> allMembers;
                    if (status == 0) {
                        // The cast relies on the group info task delivering a GroupEntity whenever
                        // the status is 0.
                        allMembers = ((GroupEntity) groupInfo).getMemberIds();
                    } else {
                        // Example: cached members {1, 2} and added ids [3] give {1, 2, 3}. If the
                        // cache returns null or an empty set, a fresh empty set is used, so the
                        // store write below still happens.
                        allMembers = GroupCache.queryMembers(groupId);
                        if (allMembers != null && !allMembers.isEmpty()) {
                            allMembers.addAll(idArray);
                        } else {
                            allMembers = new LinkedHashSet<Long>();
                        }
                    }
                    addGroupMembers(operatorId, groupId, messageId,
                            timestamp, idArray, nameArray, allMembers, true);
                }
            };
            // The store update and the notification for a self-join happen inside the callback
            // above, not in this method body.
            new GetGroupInfoTask(groupId, callback, true, false).execute();

        } else {
            // Not a self-join: the new ids are merged into the cached set. A null cache result is
            // passed on unchanged, so addGroupMembers skips the store write and only notifies.
            Set<Long> allMembers = GroupCache.queryMembers(groupId);
            if (allMembers != null && !allMembers.isEmpty()) {
                allMembers.addAll(idArray);
            }
            addGroupMembers(operatorId, groupId, messageId,
                    timestamp, idArray, nameArray, allMembers, false);
        }
    }

    /**
     * 添加或者删除禁言成员
     * @param operatorId  操作的uid
     * @param groupId     群聊的gid
     * @param messageId   消息id
     * @param idList      禁言或者解除禁言成员
     * @param nameList    禁言或者解除禁言成员的名字
     * @param timestamp   事件时间
     * @param silenceAction 1:禁言 2：解除禁言
     */
    private synchronized void updateSilenceMembers(long operatorId, long groupId, long messageId,
                                                   List<Long> idList,
                                                   List<String> nameList, long timestamp,
                                                   int silenceAction) {
        // A null silence set skips the store and cache update entirely, but the notification
        // branch below is still evaluated.
        Set<Long> silenceMembers = GroupCache.querySilenceMembers(groupId);
        if (silenceMembers != null) {
            ContentValues cv = new ContentValues();
            // Action 1 adds the ids and action 2 removes them. Example: {5, 6} with action 2 and
            // [6] gives {5}. Any other action value leaves the set as read but still writes it
            // back.
            if (silenceAction == 1) {
                silenceMembers.addAll(idList);
            } else if (silenceAction == 2) {
                silenceMembers.removeAll(idList);
            }
            // The silence set is stored as JSON under STRINGS[21], the same key the exit and
            // removal handlers prune.
            cv.put(STRINGS[21],
                    JsonUtil.toJson(silenceMembers));
            if (GroupCache.updateMembers(groupId, cv)) {
                if (silenceAction == 1) {
                    ConversationCache.getInstance().addSilenceMembers(groupId, idList);
                } else if(silenceAction == 2 ) {
                    ConversationCache.getInstance().removeGroupBlacklist(groupId, idList);
                }
            }
        }

        // A change that targets the current user is notified even when the STRINGS[16] value is
        // not 0.
        boolean isSelf = idList.contains(ClientConfig.getUid());
        ConversationImpl c = ConversationCache
                .getInstance().findGroupConversation(groupId);
        int inGroup = GroupCache.queryInt(groupId,
                STRINGS[16]);
        if (c == null && (inGroup == 0 || isSelf)) {
            c = ConversationCache.getInstance().getGroupConversation(groupId);
        }
        if (c != null && (inGroup == 0 || isSelf)) {
            // type stays null for an action other than 1 or 2 and is passed to create as is;
            // posting depends on create returning non-null.
            EventNotificationContent.EventNotificationType type = null;
            if (silenceAction == 1) {
                type = EventNotificationContent.EventNotificationType.group_member_keep_silence;
            } else if (silenceAction == 2) {
                type = EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel;
            }
            EventNotificationMessage enm = EventNotificationMessage.create(groupId,
                    operatorId, type, idList, nameList, null);

            if (enm != null) {
                Message msg = c.createReceivedMessage(enm, "",
                        STRINGS[15], "", timestamp, messageId,
                        "");
                MessageDispatcher.getInstance().postEvent(0,
                        STRINGS[14], msg);
            }
        } else {
            // Reached when neither condition allows a notification or no conversation could be
            // obtained.
            Logger.debug(TAG, STRINGS[20]);
        }
    }

    /**
     * 退群
     * @param operatorId  操作的uid
     * @param groupId   群聊的gid
     * @param messageId  消息id
     * @param idList     对那些用户操作
     * @param nameList   对idList对应的用户名nameList
     * @param timestamp  事件时间
     */
    private synchronized void handleMemberExit(long operatorId, long groupId, long messageId,
                                               List<Long> idList, List<String> nameList, long timestamp,
                                               String extendJson) {
        // Example: cached members {1, 2, 3} with leaving ids [2] become {1, 3}. Nothing is written
        // when the cache returns null.
        Set<Long> allGMembers = GroupCache.queryMembers(groupId);
        if (allGMembers != null) {
            allGMembers.removeAll(idList);
            ContentValues cv = new ContentValues();
            cv.put(STRINGS[18],
                    JsonUtil.toJson(allGMembers));

            // Leaving members are also pruned from the silence set, and both JSON values go into
            // the same ContentValues so one updateMembers call writes them together.
            Set<Long> silenceMembers = GroupCache.querySilenceMembers(groupId);
            if (silenceMembers != null) {
                silenceMembers.removeAll(idList);
                cv.put(STRINGS[21],
                        JsonUtil.toJson(silenceMembers));
            }
            // A number parsed from the event description is stored under STRINGS[30] along with
            // the member lists, when it is non-zero.
            putMemberId(cv, extendJson);

            // The cache drops the members, and the silence entries when the silence set was read,
            // only after the store update succeeds. A failure just logs a warning.
            if (GroupCache.updateMembers(groupId, cv)) {
                ConversationCache.getInstance().removeGroupMembers(groupId, idList);
                if (silenceMembers != null) {
                    ConversationCache.getInstance()
                            .removeGroupBlacklist(groupId, idList);
                }
            } else {
                Logger.warn(TAG, STRINGS[24]);
            }
        }

        // The STRINGS[16] value is read before the self-exit update below resets it. A self-exit
        // is notified through isSelf whatever that value was.
        boolean isSelf = idList.contains(ClientConfig.getUid());
        int inGroup = GroupCache.queryInt(groupId, STRINGS[16]);
        if (isSelf) {
            // When the current user is among those leaving, STRINGS[16] and STRINGS[22] are both
            // set to 0 in a separate update, whose result is not checked.
            ContentValues cv = new ContentValues();
            cv.put(STRINGS[16], 0);
            cv.put(STRINGS[22], 0);

            GroupCache.updateMembers(groupId, cv);
        }
        ConversationImpl c = ConversationCache
                .getInstance().findGroupConversation(groupId);
        // A conversation is obtained only when a notification will follow: either the STRINGS[16]
        // value is 0 or the current user left.
        if (c == null && (inGroup == 0 || isSelf)) {
            c = ConversationCache.getInstance().getGroupConversation(groupId);
        }
        if (c != null && (inGroup == 0 || isSelf)) {
            EventNotificationMessage enm = EventNotificationMessage.create(groupId,
                    operatorId, EventNotificationContent.EventNotificationType.group_member_exit, idList, nameList, null);

            if (enm != null) {
                Message msg = c.createReceivedMessage(enm, "",
                        STRINGS[15], "", timestamp, messageId, "");
                MessageDispatcher.getInstance().postEvent(0,
                        STRINGS[14], msg);
            }

        } else {
            Logger.debug(TAG, STRINGS[23]);
        }
    }

    /**
     * NumberUtil.parseLong turns the description text into a number. A result of 0 leaves cv
     * untouched, so the stored value under STRINGS[30] is kept.
     */
    private static void putMemberId(ContentValues cv, String extendJson) {
        long memberId = NumberUtil.parseLong(extendJson);
        if (0 != memberId) {
            cv.put(STRINGS[30], memberId);
        }
    }

    /**
     * 群信息被修改: 从服务器重新获取群信息并发出事件通知
     */
    private static void handleGroupInfoUpdated(SyncEvent event) {
        // The group's info is refreshed from the server with no callback, and the notification
        // below does not wait for or depend on that refresh.
        long groupId = event.getGroupId();
        new GetGroupInfoTask(groupId, null, false, false).execute();
        // The message is built with the constructor rather than create, so unlike the member
        // handlers there is no null result to check.
        EventNotificationMessage enm = new EventNotificationMessage(groupId, event.getFromUid(),
                EventNotificationContent.EventNotificationType.group_info_updated, null, null, false, null);
        ConversationImpl c = ConversationCache.getInstance().findGroupConversation(groupId);
        int inGroup = GroupCache.queryInt(groupId, STRINGS[16]);
        if (c == null && inGroup == 0) {
            c = ConversationCache.getInstance().getGroupConversation(groupId);
        }
        // Only the STRINGS[16] value gates this notification; there is no self-targeted case for
        // an info update.
        if (c != null && inGroup == 0) {
            Message msg = c.createReceivedMessage(enm, "",
                    STRINGS[15], "", event.getCtime(), event.getEventId(), "");
            MessageDispatcher.getInstance().postEvent(0,
                    STRINGS[14], msg);
        }
    }


    /**
     * 踢人和踢群成员的处理
     * @param operatorId  操作的uid
     * @param groupId   群聊的id
     * @param messageId  消息id
     * @param idList     对哪些ids操作
     * @param nameList   对dlist对应的名字对应的nameList
     * @param timestamp   事件发生时间
     */
    final synchronized void removeMembers(long operatorId, long groupId, long messageId,
                                          List<Long> idList, List<String> nameList, long timestamp,
                                          String extendJson) {
        // The store and cache steps follow handleMemberExit: members and silence entries are
        // pruned, the number from the description is added, and the cache is mirrored only on a
        // successful write. A failed write here is not logged.
        Set<Long> allGMembers = GroupCache.queryMembers(groupId);
        if (allGMembers != null) {
            allGMembers.removeAll(idList);
            ContentValues cv = new ContentValues();
            cv.put(STRINGS[18],
                    JsonUtil.toJson(allGMembers));

            Set<Long> silenceMembers = GroupCache.querySilenceMembers(groupId);
            if (silenceMembers != null) {
                silenceMembers.removeAll(idList);
                cv.put(STRINGS[21],
                        JsonUtil.toJson(silenceMembers));
            }
            putMemberId(cv, extendJson);

            if (GroupCache.updateMembers(groupId, cv)) {
                ConversationCache.getInstance().removeGroupMembers(groupId, idList);
                if (silenceMembers != null) {
                    ConversationCache.getInstance()
                            .removeGroupBlacklist(groupId, idList);
                }
            }
        }

        // Being removed gets the same STRINGS[16] and STRINGS[22] reset as a self-exit, and forces
        // the notification.
        boolean include = idList.contains(ClientConfig.getUid());
        int inGroup = GroupCache.queryInt(groupId, STRINGS[16]);
        if (include) {
            ContentValues cv = new ContentValues();
            cv.put(STRINGS[16], 0);
            cv.put(STRINGS[22], 0);
            GroupCache.updateMembers(groupId, cv);
        }
        ConversationImpl c = ConversationCache
                .getInstance().findGroupConversation(groupId);
        if (c == null && (inGroup == 0 || include)) {
            c = ConversationCache.getInstance().getGroupConversation(groupId);
        }

        // The notification type is group_member_removed; otherwise the posting rules match
        // handleMemberExit.
        if (c != null && (inGroup == 0 || include)) {
            EventNotificationMessage enm = EventNotificationMessage.create(groupId,
                    operatorId, EventNotificationContent.EventNotificationType.group_member_removed, idList, nameList, null);

            if (enm != null) {
                Message msg = c.createReceivedMessage(enm, "",
                        STRINGS[15], "", timestamp, messageId, "");
                MessageDispatcher.getInstance().postEvent(0,
                        STRINGS[14], msg);
            }

        } else {
            Logger.debug(TAG, STRINGS[31]);
        }
    }

    /**
     * A group id of 0 marks a one-to-one retraction, found by the sender's user name and app key.
     * Otherwise the group conversation is used. No conversation means nothing is changed or
     * recorded.
     */
    static void handleMessageRetract(SyncEvent event, UserEntity operatorInfo, UserEntity sender) {

        long groupId = event.getGroupId();
        long messageServerId = event.getMsgServerId();
        ConversationImpl conversation = null;
        if (groupId == 0) { // 单聊撤回消息
            conversation = ConversationCache.getInstance().findSingleConversation(sender.getUserName(), sender.getAppKey());
        } else { // 群聊撤回消息
            conversation = ConversationCache.getInstance().findGroupConversation(groupId);
        }

        if (conversation == null) {
            Logger.warn(TAG, STRINGS[29]);
        } else {

            // The retracted message is looked up by server id. When it is not stored locally, no
            // prompt or event is produced, but the retraction is still recorded below.
            LocalMessage message = conversation.getMessage(messageServerId);
            String promptText;
            if (message != null) {
                // If someone else retracted, the prompt starts with that operator's display name.
                // If the current user retracted, a fixed text is used.
                if (ClientConfig.getUid() != event.getFromUid()) {
                    promptText = operatorInfo.getDisplayName(true) + STRINGS[28];
                } else {
                    promptText = STRINGS[26];
                }

                PromptContent promptContent = new PromptContent(promptText, PromptContent.PromptType.message_retract);
                Logger.info(TAG, STRINGS[25] + promptContent.getPromptText());

                // The message content is replaced in place by the prompt before
                // MessageRetractEvent is posted on EventBus, so subscribers see the
                // already-updated message.
                conversation.updateMessageContent(message, promptContent);
                EventBus.getDefault().post(new MessageRetractEvent(conversation, message));
                //如果撤回的消息是会话最后一条, 则更新通知栏与会话缓存信息
                if (messageServerId == conversation.getLatestMessage().getServerMessageId()) {
                    MessageDispatcher.getInstance().showNotification(message);
                    ConversationCache.getInstance().setLatestMessage(conversation.getType(), conversation.getTargetId(),
                            conversation.getTargetAppKey(), message);
                }
            } else {
                Logger.info(TAG, STRINGS[27]);
            }
            //更新撤回消息列表（保存本地）
            conversation.addRetractedMessage(messageServerId, event.getServerTime());
        }
    }

    /**
     * Deliberately empty: this handler does not collect events and processes them only in
     * prepareSync.
     */
    @Override
    protected final void collectEvents(String key, List<SyncEvent> events, int type, boolean isSync) {}

    @Override
    protected final void prepareSync(List<SyncEvent> events, boolean isSync, BasicCallback callback) {
        for (final SyncEvent event : events) {
            // When the initialization check fails, the event is skipped. Because continue bypasses
            // saveHandledEvent, the event is not marked as handled.
            if (!CallbackUtil.isInitialized(STRINGS[11])) {
                Logger.warn(TAG, STRINGS[2]);
                continue;
            }
            int eventType = event.getEventType();
            long groupId;
            // Only group event types (8 to 12 and 65) key their handled-record by group id; all
            // other types use 0. Duplicate detection is therefore per group for group events.
            if (eventType == 8 || eventType == 10 || eventType == 11 || eventType == 9
                    || eventType == 12 || eventType == 65) {
                groupId = event.getGroupId();
            } else {
                groupId = 0L;
            }
            Logger.verbose(TAG, STRINGS[10] + event.getEventId());
            // 已经处理过的事件不再重复处理
            if (ContentDao.getInstance().isEventHandled(groupId, event.getEventId())) {
                Logger.debug(TAG, STRINGS[0] + event.getEventId());
                continue;
            }
            switch (event.getEventType()) {
                // A non-zero fromUid is treated as a logout: logout and login-state events are
                // posted, then the client logs out. A fromUid of 0 is treated as account deletion:
                // session and local data are cleared and logout is not called.
                case 1: {
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    if (0L != event.getFromUid()) {
                        Logger.debug(TAG, STRINGS[12]);
                        EventBus.getDefault().post(new UserLogoutEvent(myInfo));
                        EventBus.getDefault().post(new LoginStateChangeEvent(myInfo,
                                LoginStateChangeEvent.Reason.user_logout));
                        JMessageClient.logout();
                        break;
                    }
                    Logger.debug(TAG, STRINGS[4]);
                    EventBus.getDefault().post(new UserDeletedEvent(myInfo));
                    EventBus.getDefault().post(new LoginStateChangeEvent(myInfo,
                            LoginStateChangeEvent.Reason.user_deleted));
                    SessionCleaner.clear();
                    LocalDataCleaner.clear();
                    break;
                }
                // A password change posts the login-state event and then logs out.
                case 2: {
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    Logger.verbose(TAG, STRINGS[5]);
                    EventBus.getDefault().post(new LoginStateChangeEvent(myInfo,
                            LoginStateChangeEvent.Reason.user_password_change));
                    JMessageClient.logout();
                    break;
                }
                // Types 5 and 6 are only logged, then the sender's user info is fetched with a
                // callback that ignores the result, which serves as a refresh.
                case 5:
                case 6:
                    Logger.info(TAG, new StringBuilder(STRINGS[9]).append(event.getFromUid())
                            .append(STRINGS[8]).append(event.getGroupId())
                            .append(STRINGS[7]).append(event.getToUidList())
                            .append(STRINGS[1]).append(event.getDescription())
                            .append(STRINGS[3]).append(event.getExtra()).toString());
                    UserChangeNotifier.fetchUserInfo(event.getFromUid(), new GetUserInfoCallback(false) {
                        @Override
                        public void gotResult(int status, String desc, UserInfo userInfo) {
                        }
                    });
                    break;
                // Types 7 and 37 to 40 each trigger a server refresh of one list or profile and
                // pass no callback, or one that ignores the result.
                case 7:
                    ContactManager.getFriendList(null);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 65:
                    // Names are collected in the order of the returned list. On failure or a null
                    // list, nameList stays empty and the group handler below still runs.
                    UserChangeNotifier.fetchUserInfoList(event.getToUidList(), new GetUserInfoListCallback(false) {
                        @Override
                        public void gotResult(int status, String desc, List<UserInfo> userInfoList) {
                            List<String> nameList = new ArrayList<String>();
                            if (status == 0 && userInfoList != null) {
                                for (UserInfo userInfo : userInfoList) {
                                    nameList.add(userInfo.getUserName());
                                }
                            }
                            // The inner switch runs inside the callback and reads the captured
                            // final event, so it acts on the same event the outer loop dispatched.
                            switch (event.getEventType()) {
                                case 8:
                                case 10:
                                    // Types 8 and 10 both go through addMembers; type 9 is an exit
                                    // and type 11 is a removal.
                                    addMembers(event.getFromUid(), event.getGroupId(), event.getEventId(),
                                            event.getToUidList(), nameList, event.getCtime());
                                    break;
                                case 9:
                                    // The event description bytes are decoded as UTF-8 and passed
                                    // on as extendJson, which putMemberId parses as a number.
                                    handleMemberExit(event.getFromUid(), event.getGroupId(), event.getEventId(),
                                            event.getToUidList(), nameList, event.getCtime(), event.getDescription().toStringUtf8());
                                    break;
                                case 11:
                                    removeMembers(event.getFromUid(), event.getGroupId(), event.getEventId(),
                                            event.getToUidList(), nameList, event.getCtime(), event.getDescription().toStringUtf8());
                                    break;
                                case 12:
                                    handleGroupInfoUpdated(event);
                                    break;
                                case 65:
                                    // The event's extra field is used as the silence action, where
                                    // 1 adds and 2 removes.
                                    updateSilenceMembers(event.getFromUid(), event.getGroupId(), event.getEventId(),
                                            event.getToUidList(), nameList, event.getCtime(), event.getExtra());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    break;
                case 37:
                    JMessageClient.getNoDisturblist(null);
                    break;
                case 38:
                    JMessageClient.getBlacklist(null);
                    break;
                case 39:
                    JMessageClient.getBlockedGroupsList(null);
                    break;
                case 40:
                    JMessageClient.getUserInfo(ClientConfig.getUserName(), new GetUserInfoCallback(false) {
                        @Override
                        public void gotResult(int status, String desc, UserInfo userInfo) {
                        }
                    });
                    break;
                // The sender is the conversation peer. Example: if the current user 100 retracts a
                // message sent to 200, senderUid is 200 and the operator stays 100. Otherwise the
                // sender is whoever retracted.
                case 55: {
                    long fromUid = event.getFromUid();
                    List<Long> toUidList;
                    long senderUid;
                    // 自己撤回单聊消息时, 会话对方是接收者
                    if (fromUid == ClientConfig.getUid() && (toUidList = event.getToUidList()) != null
                            && !toUidList.isEmpty()) {
                        senderUid = toUidList.get(0).longValue();
                    } else {
                        senderUid = fromUid;
                    }
                    final UserEntity operator = UserInfoManager.getInstance().getUser(fromUid);
                    UserEntity sender = UserInfoManager.getInstance().getUser(senderUid);
                    // An unknown sender is fetched first, and the retraction is handled in the
                    // callback only when the status is 0. The break keeps the direct call below
                    // from also running.
                    if (sender == null) {
                        Logger.debug(TAG, STRINGS[6]);
                        new GetUserInfoTask(senderUid, new GetUserInfoCallback(false) {
                            @Override
                            public void gotResult(int status, String desc, UserInfo userInfo) {
                                if (status == 0) {
                                    handleMessageRetract(event, (UserEntity) userInfo, (UserEntity) userInfo);
                                }
                            }
                        }, false, false, true).execute();
                        break;
                    }
                    handleMessageRetract(event, operator, sender);
                    break;
                }
                // Unknown event types are only logged, but they still fall through to
                // saveHandledEvent and are marked as handled.
                default:
                    Logger.warn(TAG, STRINGS[13] + event.getEventType());
                    break;
            }
            // The event is recorded right after dispatch returns, with its server time, whether or
            // not the callbacks it started have run yet.
            ContentDao.getInstance().saveHandledEvent(groupId, event.getEventId(), event.getServerTime());
        }
        // The batch callback always reports status 0, including when events were skipped or their
        // handlers failed.
        CallbackUtil.doCallback(callback, 0, STRINGS[14]);
    }


    /**
     * Each character at index i is XORed with STRING_KEY[i % 5], so the key repeats every five
     * characters.
     */
    private static final int[] STRING_KEY = {84, 105, 8, 85, 124};

    static final String[] STRINGS;
    static final String TAG;

    // the string table is stored XOR-encoded and decoded once when the class is loaded
    static {
        // The table has 32 entries, so the indices used above (0 to 31) are all in range.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        // TAG is the class's simple name, used as the log tag throughout.
        TAG = GroupEventHandler.class.getSimpleName();
    }

    /**
     * Each character is XORed with the cycling key, and the result is interned, so equal strings
     * decoded from the table share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (STRING_KEY[i % STRING_KEY.length] ^ chars[i]);
        }
        return new String(chars).intern();
    }
}
