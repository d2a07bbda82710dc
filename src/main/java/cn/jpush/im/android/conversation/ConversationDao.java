/*
 * Keeps chat conversations in one database table through SqlHelper and rebuilds conversation
 * objects from its rows. Writers turn a ConversationImpl, or a few of its fields, into
 * ContentValues and update the rows chosen by type plus target id. The app key is added to that
 * match except for group and chatroom. Readers walk a Cursor, map each row through
 * readConversation, then fill in title and avatar from user or group info. obtainConversation
 * creates conversations under a shared lock: on a cache miss it builds the object, creates its own
 * tables for single and group types, and inserts or updates its row.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.sql.ConversationSql;
import cn.jpush.im.android.impl.ChatRoomConversation;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.LocalMessage;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.NumberUtil;
import cn.jpush.im.android.common.MessageDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ConversationDao {
    /**
     * Decoded and interned text table filled once in the static block; every table name, column
     * name, SQL fragment and log text below is read from it by index.
     */
    private static final String[] STRINGS;
    /**
     * Monitor held by obtainConversation so that the cache lookup and the creation and saving of a
     * missing conversation run as one step per caller.
     */
    private static final Object LOCK;

    // Strings are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        String[] decoded = new String[encoded.length];
        // Each character is XORed with a mask chosen by its position modulo 5, so the five masks
        // repeat in a cycle; for example the character at position 7 uses 7 % 5 = 2, mask 1.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[j] = (char) (mask ^ chars[j]);
            }
            // Interning makes equal decoded texts share one String instance for the lifetime of
            // the class.
            decoded[i] = new String(chars).intern();
        }
        STRINGS = decoded;
        LOCK = new Object();
    }


    /**
     * The query text comes from STRINGS[25]; STRINGS[24] and the selection are appended only when
     * the selection is non-empty, so null or "" queries the whole table. Runs synchronously, and
     * readCount closes the cursor.
     */
    public static int queryCount(final String selection, String[] selectionArgs) {
        String sql = STRINGS[25];
        if (!TextUtils.isEmpty(selection)) {
            sql += STRINGS[24] + selection;
        }
        Cursor cursor = SqlHelper.rawQuery(sql, selectionArgs);
        return readCount(cursor);
    }

    /**
     * Returns the int in column STRINGS[6], or 0 for a null or empty cursor, and always closes the
     * cursor. obtainConversation calls it both directly and inside a Task continuation, treating a
     * result above 0 as "row exists".
     */
    static int readCount(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // Each row overwrites count, so if several rows come back the last one wins.
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(STRINGS[6]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        Logger.info(STRINGS[1], STRINGS[7] + count);
        return count;
    }


    /**
     * Maps every persisted field of the conversation to its column. An update built from these
     * values leaves the stored avatar path unchanged when the avatar file is missing, because that
     * column is then left out.
     */
    private static ContentValues toContentValues(final ConversationImpl conversationBase) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[15], conversationBase.getId());
        values.put(STRINGS[17], conversationBase.getType().toString());
        values.put(STRINGS[19], conversationBase.getTargetId());
        values.put(STRINGS[4], conversationBase.getUnReadMsgCnt());
        values.put(STRINGS[9], conversationBase.getTableName());
        values.put(STRINGS[5], conversationBase.getTitle());
        values.put(STRINGS[18], conversationBase.getTargetAppKey());
        values.put(STRINGS[10], conversationBase.getLatestMsgTime());
        values.put(STRINGS[16], conversationBase.getExtra());
        File avatarFile = conversationBase.getAvatarFile();
        if (avatarFile != null && avatarFile.exists()) {
            values.put(STRINGS[14], avatarFile.getAbsolutePath());
        }

        // The cast requires the latest message to be a LocalMessage; any other Message
        // implementation throws ClassCastException here.
        LocalMessage latestMessage = (LocalMessage) conversationBase.getLatestMessage();
        if (latestMessage != null) {
            values.put(STRINGS[11], latestMessage.getContentType().toString());
            // Only text messages keep their text as the latest text, and every other content type
            // stores "". updateLatestMessage also keeps prompt text.
            if (latestMessage.getContentType().compareTo(ContentType.text) == 0) {
                TextContent textContent = (TextContent) latestMessage.getContent();
                values.put(STRINGS[12], textContent.getText());
            } else {
                values.put(STRINGS[12], "");
            }
            values.put(STRINGS[13], latestMessage.getCreateTime());
        } else {
            values.put(STRINGS[11], ContentType.text.toString());
            values.put(STRINGS[12], "");
            values.put(STRINGS[13], conversationBase.getLastMsgDate());
        }
        return values;
    }

    /**
     * 更新会话
     */
    protected static Task<Boolean> updateConversation(ConversationType conversationType, String targetId, String targetAppKey,
                                                         ContentValues values) {
        // Asynchronous update of the matching rows. It resolves to false at once when not
        // initialized or when targetId is null, and otherwise to the result of
        // SqlHelper.updateAsync.
        if (!CallbackUtil.isInitialized(STRINGS[35])) {
            return Task.forResult(false);
        }
        if (targetId == null) {
            // targetId is always null on this branch, so the log shows it as "null".
            Logger.warn(STRINGS[1], STRINGS[34] + conversationType + STRINGS[23] + targetId);
            return Task.forResult(false);
        }
        return SqlHelper.updateAsync(STRINGS[8], values, buildSelection(conversationType), buildSelectionArgs(conversationType, targetId, targetAppKey));
    }


    /**
     * 更新最新消息
     */
    protected static Task<Boolean> updateLatestMessage(ConversationType conversationType, String targetId, String targetAppKey,
                                                       Message latestMessage) {
        ContentValues values = new ContentValues();
        // Text messages store their text, prompt messages their prompt text, and every other type
        // "". A null message resets type and text but puts no time, so the stored time column
        // keeps its old value.
        if (latestMessage != null) {
            values.put(STRINGS[11], latestMessage.getContentType().toString());
            String msgText = "";
            if (ContentType.text == latestMessage.getContentType()) {
                msgText = ((TextContent) latestMessage.getContent()).getText();
            } else {
                if (ContentType.prompt == latestMessage.getContentType()) {
                    msgText = ((PromptContent) latestMessage.getContent()).getPromptText();
                }
            }
            values.put(STRINGS[12], msgText);
            values.put(STRINGS[13], latestMessage.getCreateTime());
        } else {
            values.put(STRINGS[11], ContentType.text.toString());
            values.put(STRINGS[12], "");
        }
        return updateConversation(conversationType, targetId, targetAppKey, values);
    }

    /**
     * 更新会话的extra
     */
    protected static boolean updateExtra(ConversationType conversationType, String targetId, String targetAppKey, String extra) {
        // Unlike the other single-field setters, this runs synchronously through updateRow and
        // returns the outcome directly instead of a Task.
        ContentValues values = new ContentValues();
        values.put(STRINGS[16], extra);
        return updateRow(conversationType, targetId, targetAppKey, values);
    }

    /**
     * 更新会话头像
     */
    protected static Task<Boolean> updateAvatarPath(ConversationType conversationType, String targetId, String targetAppKey, String avatarPath) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[14], avatarPath);
        return updateConversation(conversationType, targetId, targetAppKey, values);
    }

    /**
     * 清除消息未读数
     */
    protected static Task<Boolean> clearUnreadCount(ConversationType conversationType, String targetId, String targetAppKey) {
        ContentValues values = new ContentValues();
        // Writes 0 to the unread count column, the same key toContentValues fills from
        // getUnReadMsgCnt.
        values.put(STRINGS[4], 0);
        return updateConversation(conversationType, targetId, targetAppKey, values);
    }

    /**
     * 更新会话标题
     */
    protected static Task<Boolean> updateTitle(ConversationType conversationType, String targetId, String targetAppKey, String title) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[5], title);
        return updateConversation(conversationType, targetId, targetAppKey, values);
    }

    /**
     * 更新conversation
     */
    protected static boolean updateRow(ConversationType conversationType, String targetId, String targetAppKey,
                                    ContentValues values) {
        // Synchronous counterpart of updateConversation with the same two guards. It also logs the
        // values before SqlHelper.update runs on the calling thread.
        if (!CallbackUtil.isInitialized(STRINGS[20])) {
            return false;
        }
        if (targetId == null) {
            Logger.warn(STRINGS[1], STRINGS[22] + conversationType + STRINGS[23] + targetId);
            return false;
        }
        Logger.info(STRINGS[1], STRINGS[21] + values);
        return SqlHelper.update(STRINGS[8], values, buildSelection(conversationType),
                buildSelectionArgs(conversationType, targetId, targetAppKey));
    }

    static Task<Boolean> deleteConversation(final ConversationType conversationType, final String targetId, final String targetAppKey, final String avatarPath) {
        // Both type and target id are needed to build the row match; without them nothing is
        // deleted and the task resolves to false.
        if (conversationType == null || targetId == null) {
            Logger.warn(STRINGS[1], STRINGS[27] + conversationType + STRINGS[23] + targetId +
                    STRINGS[28] + targetAppKey);
            return Task.forResult(false);
        }
        String table = STRINGS[8];
        String selection = buildSelection(conversationType);
        String[] selectionArgs = buildSelectionArgs(conversationType, targetId, targetAppKey);

        Task<Boolean> deleteTask;
        // When not initialized, deleteTask is already false, so the continuation below leaves the
        // avatar file and notification alone.
        if (!CallbackUtil.isInitialized(STRINGS[26] + table)) {
            deleteTask = Task.forResult(false);
        } else {
            deleteTask = SqlHelper.deleteAsync(table, selection, selectionArgs);
        }

        return deleteTask
                .continueWith(new Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        // Cleanup happens only after a successful delete with a known avatar path:
                        // the file is removed and the target's notification cancelled. With a null
                        // path neither happens. File.delete's own result is ignored.
                        if (task.getResult() && avatarPath != null) {
                            new File(avatarPath).delete();
                            MessageDispatcher.getInstance().cancelNotification(targetId, targetAppKey);
                        }
                        return task.getResult();
                    }
                });
    }

    /**
     * Reads the STRINGS[9] column, the key under which toContentValues stores the table name, from
     * every row. This runs with no initialization check.
     */
    public static List<String> listTableNames() {
        Cursor cursor = SqlHelper.query(STRINGS[8], new String[]{STRINGS[9]}, null, null, null, null);
        return readTableNames(cursor);
    }

    /**
     * 构建搜索条件字段
     */
    private static String buildSelection(ConversationType conversationType) {
        // Group and chatroom rows are matched on type and target id only; every other type also
        // matches on app key. The column order here must stay the same as the value order in
        // buildSelectionArgs.
        String selection;
        if (ConversationType.group == conversationType || ConversationType.chatroom == conversationType) {
            selection = NumberUtil.buildWhereClause(new String[]{STRINGS[17], STRINGS[19]});
        } else {
            selection = NumberUtil.buildWhereClause(new String[]{STRINGS[17], STRINGS[19], STRINGS[18]});
        }
        return selection;
    }

    /**
     * 构建搜索条件的值
     */
    private static String[] buildSelectionArgs(ConversationType conversationType, String targetId, String targetAppKey) {
        String[] selectionArgs;
        // For example, group "123" gives {group.toString(), "123"}, and single "alice" with key
        // "k" gives {single.toString(), "alice", "k"}. conversationType must be non-null because
        // toString is called on it.
        if (ConversationType.group == conversationType || ConversationType.chatroom == conversationType) {
            selectionArgs = new String[]{conversationType.toString(), targetId};
        } else {
            selectionArgs = new String[]{conversationType.toString(), targetId, targetAppKey};
        }
        return selectionArgs;
    }

    /**
     * 根绝conversationType，targetId，获取conversationBase
     */
    protected static ConversationImpl queryConversation(ConversationType conversationType, String targetId, String targetAppKey) {
        ConversationImpl conversationBase = null;
        // Returns null for null type or target id, when not initialized, or when no row matches.
        // Otherwise only the first row is read, using STRINGS[31] as the order-by argument.
        if (conversationType == null || targetId == null) {
            Logger.warn(STRINGS[1], STRINGS[33] + conversationType + STRINGS[29] + targetId + STRINGS[30] + targetAppKey);
            return conversationBase;
        }
        String selection = buildSelection(conversationType);
        String[] selectionArgs = buildSelectionArgs(conversationType, targetId, targetAppKey);
        if (CallbackUtil.isInitialized(STRINGS[32])) {
            Cursor cursor = SqlHelper.query(STRINGS[8], null, selection, selectionArgs, STRINGS[31], null);
            conversationBase = readFirstConversation(cursor);
        }
        return conversationBase;
    }

    /**
     * Same pattern as readCount for column STRINGS[4]. It yields 0 when nothing matches and always
     * closes the cursor.
     */
    private static int readUnreadCount(Cursor cursor) {
        int unreadCount = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    unreadCount = cursor.getInt(cursor.getColumnIndex(STRINGS[4]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * There is no initialization or null guard here, so conversationType must be non-null for
     * buildSelectionArgs.
     */
    protected static int getUnreadCount(ConversationType conversationType, String targetId, String targetAppKey) {
        Cursor cursor = SqlHelper.query(STRINGS[8], new String[]{STRINGS[4]}
                , buildSelection(conversationType), buildSelectionArgs(conversationType, targetId, targetAppKey), null, null);
        return readUnreadCount(cursor);
    }

    /**
     * Never returns null: a null or empty cursor gives an empty list, and the cursor is closed
     * either way.
     */
    private static List<String> readTableNames(Cursor cursor) {
        List<String> tableNames = new ArrayList<String>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    tableNames.add(cursor.getString(cursor.getColumnIndex(STRINGS[9])));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return tableNames;
    }

    /**
     * 加载所有对话
     */
    protected static <T extends Conversation> List<T> loadConversations(List<T> conversationBaseList) {
        // Appends to the caller's list rather than replacing it, and returns that same list. Rows
        // arrive ordered by STRINGS[31], and there is no initialization check.
        Cursor cursor = SqlHelper.query(STRINGS[8], null, null, null, STRINGS[31], null);
        return fillConversations(cursor, conversationBaseList);
    }

    /**
     * The unchecked cast to T relies on T accepting both ConversationImpl and
     * ChatRoomConversation, since chatroom rows produce the latter.
     */
    private static <T extends Conversation> List<T> fillConversations(Cursor cursor, List<T> conversationList) {
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    Conversation conversation = readConversation(cursor);
                    conversationList.add((T) conversation);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return conversationList;
    }

    /**
     * Builds one object from the cursor's current row without moving the cursor. Only chatroom
     * rows pass their stored title on; single and group titles are worked out again in
     * applyDisplayInfo.
     */
    private static ConversationImpl readConversation(Cursor cursor) {
        ConversationImpl conversationBase = null;
        if (cursor == null) {
            return conversationBase;
        }
        String targetId = cursor.getString(cursor.getColumnIndex(STRINGS[19]));
        // ConversationType.valueOf throws IllegalArgumentException if the stored text is not an
        // enum constant name.
        ConversationType conversationType = ConversationType.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[17])));
        String title = null;
        if (conversationType == ConversationType.single || conversationType == ConversationType.group) {
            conversationBase = new ConversationImpl();
        } else if (conversationType == ConversationType.chatroom) {
            conversationBase = new ChatRoomConversation();
            title = cursor.getString(cursor.getColumnIndex(STRINGS[5]));
        }
        conversationBase.setId(cursor.getString(cursor.getColumnIndex(STRINGS[15])));
        conversationBase.setTargetId(targetId);
        conversationBase.setType(conversationType);
        conversationBase.setLatestType(ContentType.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[11]))));
        conversationBase.setLatestText(cursor.getString(cursor.getColumnIndex(STRINGS[12])));
        conversationBase.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(STRINGS[13])));
        conversationBase.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(STRINGS[4])));
        conversationBase.setTableName(cursor.getString(cursor.getColumnIndex(STRINGS[9])));
        conversationBase.setExtra(cursor.getString(cursor.getColumnIndex(STRINGS[16])));

        String appKey = cursor.getString(cursor.getColumnIndex(STRINGS[18]));
        // A single-type row with no stored app key takes the current app key and is backfilled in
        // the table. The update matches on type and target id only, because the key column is
        // empty, and its Task is not awaited.
        if (TextUtils.isEmpty(appKey) && conversationType == ConversationType.single) {
            JCoreInterface.getAppKey();
            conversationBase.setTargetAppKey(JCoreInterface.getAppKey());
            if (!CallbackUtil.isInitialized(STRINGS[48])) {
                Task.forResult(false);
            } else if (targetId == null) {
                Logger.warn(STRINGS[1], STRINGS[45]);
                Task.forResult(false);
            } else {
                ContentValues values = new ContentValues();
                values.put(STRINGS[18], JCoreInterface.getAppKey());
                SqlHelper.updateAsync(STRINGS[8], values, NumberUtil.buildWhereClause(new String[]{STRINGS[17], STRINGS[19]}),
                        new String[]{ConversationType.single.toString(), targetId});
            }
        } else {
            conversationBase.setTargetAppKey(appKey);
        }

        // Title and avatar are applied only after the app key is settled, because the single-user
        // lookup uses targetId and targetAppKey.
        applyDisplayInfo(conversationBase, title);
        // Uses the same prefix and id formula as obtainConversation, so a conversation loaded from
        // the table gets the same local name it was created with.
        String id = ConversationDao.generateConversationId(conversationBase.getTargetId(), conversationBase.getTargetAppKey());
        conversationBase.setLocalName(STRINGS[49] + id);
        conversationBase.setLatestMsgTime(cursor.getLong(cursor.getColumnIndex(STRINGS[10])));
        Logger.info(STRINGS[1], STRINGS[46] + conversationBase.getLocalName());
        Logger.info(STRINGS[1], STRINGS[47] + conversationBase);
        return conversationBase;
    }

    /**
     * The id is the absolute value of String.hashCode of targetId concatenated with targetAppKey.
     * For example "a" + "b" = "ab", whose hash is 97 * 31 + 98 = 3105, gives "3105". A null part
     * concatenates as "null".
     */
    public static String generateConversationId(String targetId, String targetAppKey) {
        Logger.info(STRINGS[1], STRINGS[3] + targetId + STRINGS[2] + targetAppKey);

        Logger.info(STRINGS[1], STRINGS[0] + Math.abs((targetId + targetAppKey).hashCode()));
        return String.valueOf(Math.abs((targetId + targetAppKey).hashCode()));
    }

    /**
     * 更新显示属性
     */
    private static void applyDisplayInfo(ConversationImpl conversationBase, String title) {
        File avatarFile = null;
        ConversationType conversationType = conversationBase.getType();
        String targetId = conversationBase.getTargetId();
        String targetAppKey = conversationBase.getTargetAppKey();
        if (ConversationType.single == conversationType) {
            UserInfoManager.getInstance();
            UserInfo userInfo = UserInfoManager.getUserByName(targetId, targetAppKey);
            if (userInfo != null) {
                avatarFile = userInfo.getAvatarFile();
                if (!TextUtils.isEmpty(title)) {
                    Logger.info(STRINGS[1], STRINGS[41] + title);
                    conversationBase.setTitle(title);
                } else {
                    if (!TextUtils.isEmpty(userInfo.getNotename())) {
                        Logger.info(STRINGS[1], STRINGS[38] + userInfo.getNotename());
                        conversationBase.setTitle(userInfo.getNotename());
                    } else {
                        if (!TextUtils.isEmpty(userInfo.getNickname())) {
                            Logger.info(STRINGS[1], STRINGS[44] + userInfo.getNickname());
                            conversationBase.setTitle(userInfo.getNickname());
                        } else {
                            Logger.info(STRINGS[1], STRINGS[39]);
                            conversationBase.setTitle(targetId);
                        }
                    }
                }
            } else {
                if (!TextUtils.isEmpty(title)) {
                    Logger.info(STRINGS[1], STRINGS[41] + title);
                    conversationBase.setTitle(title);
                } else {
                    Logger.info(STRINGS[1], STRINGS[42]);
                    conversationBase.setTitle(targetId);
                }
            }
        } else if (ConversationType.group == conversationType) {
            // Group target ids must parse as a long or NumberFormatException is thrown.
            // obtainConversation checks this before creating, but rows read back from the table
            // are parsed here without a check.
            long groupId = Long.parseLong(conversationBase.getTargetId());
            GroupInfo groupInfo = GroupCache.getGroupInfo(groupId);
            if (groupInfo != null) {
                avatarFile = groupInfo.getAvatarFile();
            }
            // Group order: given title, then group name, then GroupCache.getGroupTitle when group
            // info exists, else target id. The avatar comes from group info whichever title wins.
            if (!TextUtils.isEmpty(title)) {
                Logger.info(STRINGS[1], STRINGS[41] + title);
                conversationBase.setTitle(title);
            } else if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                Logger.info(STRINGS[1], STRINGS[43] + groupInfo.getGroupName());
                conversationBase.setTitle(String.valueOf(groupInfo.getGroupName()));
            } else if (groupInfo != null) {
                Logger.info(STRINGS[1], STRINGS[36]);
                conversationBase.setTitle(GroupCache.getGroupTitle(groupId, title));
            } else {
                Logger.info(STRINGS[1], STRINGS[40]);
                conversationBase.setTitle(targetId);
            }



        } else if (ConversationType.chatroom == conversationType) {
            if (!TextUtils.isEmpty(title)) {
                Logger.info(STRINGS[1], STRINGS[41] + title);
                conversationBase.setTitle(title);
            } else {
                conversationBase.setTitle(targetId);
            }
        }


        // The path is set only when the file exists on disk, so a stale avatar file leaves the
        // previous avatar path in place.
        if (avatarFile != null && avatarFile.exists()) {
            Logger.info(STRINGS[1], STRINGS[37] + avatarFile.getAbsolutePath());
            conversationBase.setAvatarPath(avatarFile.getAbsolutePath());
        }
    }

    /**
     * 读取第一个 Conversation
     */
    private static ConversationImpl readFirstConversation(Cursor cursor) {
        ConversationImpl conversationBase = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // Only the first row is turned into a conversation; any later rows are ignored and
                // the cursor is closed.
                if (cursor.moveToFirst()) {
                    conversationBase = readConversation(cursor);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return conversationBase;
    }

    /**
     * Shortcut with no title, the current time as last message date, and an asynchronous save of a
     * newly created row.
     */
    protected static ConversationImpl getConversation(ConversationType type, String targetId, String targetAppKey) {
        return obtainConversation(type, targetId, targetAppKey, null, System.currentTimeMillis(), true);
    }

    /**
     * Returns the cached conversation or creates and saves one. It returns null when not
     * initialized, for a null type, for an empty target id, or when a group or chatroom id is not
     * numeric. The time becomes the new conversation's last message date.
     */
    protected static ConversationImpl obtainConversation(ConversationType type, String
            targetId, String
            targetAppKey, String title, long time, boolean queueSave) {
        ConversationImpl resultBase = null;
        if (!CallbackUtil.isInitialized(STRINGS[56], null)) {
            return resultBase;
        }
        if (type == null || TextUtils.isEmpty(targetId)) {
            Logger.debug(STRINGS[1], STRINGS[55] + type + STRINGS[29] + targetId);
            return resultBase;
        }

        // Example: "123" passes, while "abc" is logged and gives null before anything is created.
        if (type == ConversationType.group || type == ConversationType.chatroom) {
            try {
                Long.parseLong(targetId);
            } catch (NumberFormatException e) {
                Logger.errorWithException(STRINGS[1], STRINGS[51], e);
                return resultBase;
            }
        }

        // A single conversation with no app key defaults to the current app's key, so the cache
        // lookup and the stored row both use it.
        if (ConversationType.single == type && TextUtils.isEmpty(targetAppKey)) {
            targetAppKey = JCoreInterface.getAppKey();
        }

        synchronized (LOCK) {
            // On a cache hit the existing object is returned as-is; title and time arguments are
            // ignored and the table is not touched.
            resultBase = ConversationCache.getInstance().findConversation(type, targetId, targetAppKey) ;
            if (resultBase == null) { //没有需要创建
                // Chatroom conversations skip the app key, table name, local name and table
                // creation below.
                if (type == ConversationType.single || type == ConversationType.group ) {
                    resultBase = new ConversationImpl();
                }  else if (type == ConversationType.chatroom) {
                        resultBase = new ChatRoomConversation();
                }
                resultBase.setType(type);
                resultBase.setTargetId(targetId);
                resultBase.setLastMsgDate(time);
                if (type == ConversationType.single || type == ConversationType.group ) {
                    resultBase.setTargetAppKey(targetAppKey);
                    String idNoPrefix = generateConversationId(resultBase.getTargetId(), resultBase.getTargetAppKey());
                    String id = generateConversationId(resultBase.getTargetId(), resultBase.getTargetAppKey());
                    // Table name and local name are different prefixes on the same hash id, which
                    // ties both names to targetId plus targetAppKey.
                    resultBase.setTableName(STRINGS[61] + idNoPrefix);
                    resultBase.setLocalName(STRINGS[49] + id);
                    Logger.info(STRINGS[1], STRINGS[57] + resultBase.getLocalName());

                    // Both statements run synchronously inside the lock, before the conversation
                    // row is written.
                    SqlHelper.exec(STRINGS[54] + resultBase.getTableName() + STRINGS[59]);
                    SqlHelper.exec(ConversationSql.buildStatement(resultBase.getLocalName()));
                }


                applyDisplayInfo(resultBase, title);
                // When queueSave is true, the existence check and the write run on Tasks, so the
                // method can return before the row is saved. When false, both run on this thread
                // inside the lock.
                if (queueSave) {
                    final ContentValues values = toContentValues(resultBase);
                    final ConversationImpl savedBase = resultBase;
                    ConversationType savedType = resultBase.getType();
                    String savedTargetId = resultBase.getTargetId();
                    String savedTargetAppKey = resultBase.getTargetAppKey();
                    Task<Boolean> existedTask;
                    if (!CallbackUtil.isInitialized(STRINGS[52])) {
                        existedTask = Task.forResult(false);
                    } else if (savedType != null && savedTargetId != null) {
                        String selection = buildSelection(savedType);
                        String[] selectionArgs = buildSelectionArgs(savedType, savedTargetId, savedTargetAppKey);
                        // Same query text as queryCount, built inline so it can run through
                        // rawQueryAsync.
                        String sql = STRINGS[25];
                        if (!TextUtils.isEmpty(selection)) {
                            sql += STRINGS[24] + selection;
                        }
                        existedTask = SqlHelper.rawQueryAsync(sql, selectionArgs)
                                .continueWith(new Continuation<Cursor, Integer>() {
                                    @Override
                                    public Integer then(Task<Cursor> task) throws Exception {
                                        return readCount(task.getResult());
                                    }
                                })
                                .continueWith(new Continuation<Integer, Boolean>() {
                                    @Override
                                    public Boolean then(Task<Integer> task) throws Exception {
                                        return task.getResult() > 0;
                                    }
                                });
                    } else {
                        Logger.warn(STRINGS[1], STRINGS[50] + savedType + STRINGS[29] + savedTargetId
                                + STRINGS[30] + savedTargetAppKey);
                        existedTask = Task.forResult(false);
                    }
                    // update the row if it already exists, insert it otherwise
                    existedTask.onSuccess(new Continuation<Boolean, Void>() {
                        @Override
                        public Void then(Task<Boolean> task) throws Exception {
                            if (task.getResult()) {
                                SqlHelper.update(STRINGS[8], values, STRINGS[53], new String[]{savedBase.getId()});
                            } else {
                                SqlHelper.insert(STRINGS[8], values);
                            }
                            return null;
                        }
                    });
                } else {
                    // Synchronous path: the count query counts as "existing" only when initialized
                    // and type and target id are present; otherwise the row is inserted.
                    ContentValues values = toContentValues(resultBase);
                    ConversationType savedType = resultBase.getType();
                    String savedTargetId = resultBase.getTargetId();
                    String savedTargetAppKey = resultBase.getTargetAppKey();
                    boolean existed;
                    if (CallbackUtil.isInitialized(STRINGS[58])) {
                        if (savedType != null && savedTargetId != null) {
                            existed = queryCount(buildSelection(savedType),
                                    buildSelectionArgs(savedType, savedTargetId, savedTargetAppKey)) > 0;
                        } else {
                            Logger.warn(STRINGS[1], STRINGS[60] + savedType + STRINGS[29] + savedTargetId
                                    + STRINGS[30] + savedTargetAppKey);
                            existed = false;
                        }
                    } else {
                        existed = false;
                    }
                    if (existed) {
                        SqlHelper.update(STRINGS[8], values, STRINGS[53], new String[]{resultBase.getId()});
                    } else {
                        SqlHelper.insert(STRINGS[8], values);
                    }
                }
            }
            // Returning inside the synchronized block releases LOCK. With queueSave the returned
            // object may not be in the table yet.
            return resultBase;
        }

    }

}
