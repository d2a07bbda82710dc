/*
 * Reads and writes rows of a local SQLite user table and keeps in-memory conversation state in
 * step with those writes. UserEntity values are turned into ContentValues for writes and built
 * back from cursor rows for reads. A row is found either by its user ID or by the pair of user
 * name and app key. Inserts and updates run either synchronously or as bolts Tasks, and each
 * successful one ends in notifyUserChanged, which updates ConversationCache and fires
 * UserChangeNotifier. Table, column and SQL text all come from STRINGS, which the static
 * initializer fills before any method can run; most entry points first call
 * CallbackUtil.isInitialized and return false, 0 or null when it fails.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.UserEntity;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.NumberUtil;
import cn.jpush.im.android.util.UserChangeNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so callers use the class directly and never create an instance.
 */
public final class UserDao {
    /**
     * Forty-three strings, always read by index. By how the code uses them, index 1 is the table
     * name, 5 the user-ID column, 2 the user-name column and 4 the app-key column; the other
     * indices are further columns, SQL fragments, log tags or log messages.
     */
    private static final String[] STRINGS;

    // Decodes the table name, column names, SQL fragments and log messages at class load.
    static {
        // Slots are filled strictly in order from 0 to 42, one for each pass of the outer loop.
        String[] table = new String[43];
        int index = 0;
        // encoded holds the literal for the current pass, and next says which switch case stores
        // it; the starting value -1 lands in the default case, which fills slot 0.
        String encoded = "";
        int next = -1;
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int stage;
            // A one-character literal goes straight to the transform stage; any other length
            // checks the position first, so a zero-length literal is stored without any transform.
            if (length == 1) {
                stage = 0;
            } else {
                stage = 1;
            }
            while (true) {
                if (stage == 0) {
                    int keyPos = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        // Each character is XORed with one of five keys, chosen by its position
                        // modulo 5, so position 7 uses the key for case 2; a second XOR with the
                        // same key gives back the first character.
                        switch (keyPos % 5) {
                            case 0:
                                key = 124;
                                break;
                            case 1:
                                key = 89;
                                break;
                            case 2:
                                key = 12;
                                break;
                            case 3:
                                key = 60;
                                break;
                            default:
                                key = 39;
                                break;
                        }
                        buffer[pos] = (char) (key ^ ch);
                        // Advancing pos and then breaking out transforms exactly one character
                        // each time stage 0 runs, before control goes back to the length check.
                        pos = keyPos + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPos = pos;
                        pos = length;
                    }
                    stage = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been transformed; the result is
                // interned and stored in the slot given by index.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    // Each case stores the decoded string, moves index and next forward by one and
                    // starts the next pass; the chain runs from the default case through case 41.
                    switch (next) {
                        case 0:
                            table[index] = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            table[index] = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            table[index] = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            table[index] = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            table[index] = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            table[index] = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            table[index] = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue outer;
                        case 7:
                            table[index] = decoded;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue outer;
                        case 8:
                            table[index] = decoded;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue outer;
                        case 9:
                            table[index] = decoded;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue outer;
                        case 10:
                            table[index] = decoded;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue outer;
                        case 11:
                            table[index] = decoded;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue outer;
                        case 12:
                            table[index] = decoded;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue outer;
                        case 13:
                            table[index] = decoded;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue outer;
                        case 14:
                            table[index] = decoded;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue outer;
                        case 15:
                            table[index] = decoded;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue outer;
                        case 16:
                            table[index] = decoded;
                            index = 18;
                            encoded = "";
                            next = 17;
                            continue outer;
                        case 17:
                            table[index] = decoded;
                            index = 19;
                            encoded = "";
                            next = 18;
                            continue outer;
                        case 18:
                            table[index] = decoded;
                            index = 20;
                            encoded = "";
                            next = 19;
                            continue outer;
                        case 19:
                            table[index] = decoded;
                            index = 21;
                            encoded = "";
                            next = 20;
                            continue outer;
                        case 20:
                            table[index] = decoded;
                            index = 22;
                            encoded = "";
                            next = 21;
                            continue outer;
                        case 21:
                            table[index] = decoded;
                            index = 23;
                            encoded = "";
                            next = 22;
                            continue outer;
                        case 22:
                            table[index] = decoded;
                            index = 24;
                            encoded = "";
                            next = 23;
                            continue outer;
                        case 23:
                            table[index] = decoded;
                            index = 25;
                            encoded = "";
                            next = 24;
                            continue outer;
                        case 24:
                            table[index] = decoded;
                            index = 26;
                            encoded = "";
                            next = 25;
                            continue outer;
                        case 25:
                            table[index] = decoded;
                            index = 27;
                            encoded = "";
                            next = 26;
                            continue outer;
                        case 26:
                            table[index] = decoded;
                            index = 28;
                            encoded = "";
                            next = 27;
                            continue outer;
                        case 27:
                            table[index] = decoded;
                            index = 29;
                            encoded = "";
                            next = 28;
                            continue outer;
                        case 28:
                            table[index] = decoded;
                            index = 30;
                            encoded = "";
                            next = 29;
                            continue outer;
                        case 29:
                            table[index] = decoded;
                            index = 31;
                            encoded = "";
                            next = 30;
                            continue outer;
                        case 30:
                            table[index] = decoded;
                            index = 32;
                            encoded = "";
                            next = 31;
                            continue outer;
                        case 31:
                            table[index] = decoded;
                            index = 33;
                            encoded = "";
                            next = 32;
                            continue outer;
                        case 32:
                            table[index] = decoded;
                            index = 34;
                            encoded = "";
                            next = 33;
                            continue outer;
                        case 33:
                            table[index] = decoded;
                            index = 35;
                            encoded = "";
                            next = 34;
                            continue outer;
                        case 34:
                            table[index] = decoded;
                            index = 36;
                            encoded = "";
                            next = 35;
                            continue outer;
                        case 35:
                            table[index] = decoded;
                            index = 37;
                            encoded = "";
                            next = 36;
                            continue outer;
                        case 36:
                            table[index] = decoded;
                            index = 38;
                            encoded = "";
                            next = 37;
                            continue outer;
                        case 37:
                            table[index] = decoded;
                            index = 39;
                            encoded = "";
                            next = 38;
                            continue outer;
                        case 38:
                            table[index] = decoded;
                            index = 40;
                            encoded = "";
                            next = 39;
                            continue outer;
                        case 39:
                            table[index] = decoded;
                            index = 41;
                            encoded = "";
                            next = 40;
                            continue outer;
                        case 40:
                            table[index] = decoded;
                            index = 42;
                            encoded = "";
                            next = 41;
                            continue outer;
                        case 41:
                            table[index] = decoded;
                            // STRINGS is assigned only here, after the 43rd slot is filled, so no
                            // method sees a partly filled table.
                            STRINGS = table;
                            break outer;
                        default:
                            table[index] = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                stage = 0;
            }
        }
    }

    /**
     * Reads one int column from the first row only and returns 0 when the cursor is null, has no
     * rows or cannot move. The cursor is closed on every non-null path, including when getInt
     * throws.
     */
    private static int readIntColumn(Cursor cursor, String column) {
        int value = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    value = cursor.getInt(cursor.getColumnIndex(column));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * The key column with the STRINGS[0] suffix becomes the selection on the user table, with args
     * bound to it; only the requested column is fetched, and the int comes from readIntColumn.
     */
    private static int getIntColumn(String keyColumn, String[] args, String column) {
        return readIntColumn(SqlHelper.query(STRINGS[1], new String[]{column}, keyColumn + STRINGS[0], args, null, null), column);
    }

    /**
     * Unlike the other lookups, this one queries the SQLiteDatabase it is given instead of going
     * through SqlHelper, and it matches on user name alone. It returns the user ID of the first
     * matching row, or 0 when the gate fails or no row matches.
     */
    static long queryUserID(SQLiteDatabase db, String userName) {
        long userId = 0L;
        if (CallbackUtil.isInitialized(STRINGS[15])) {
            Cursor cursor = db.query(STRINGS[1], new String[]{STRINGS[5]}, NumberUtil.buildWhereClause(new String[]{STRINGS[2]}), new String[]{userName}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    userId = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex(STRINGS[5])) : 0L;
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return userId;
    }

    /**
     * Matches on both user name and app key, so the same name under two app keys gives two
     * different results; 0 means the gate failed or no row was found.
     */
    static long findUserID(String userName, String appKey) {
        return !CallbackUtil.isInitialized(STRINGS[16]) ? 0L
                : readUserID(SqlHelper.query(STRINGS[1], new String[]{STRINGS[5]}, NumberUtil.buildWhereClause(new String[]{STRINGS[2], STRINGS[4]}), new String[]{userName, appKey}, null, null));
    }

    /**
     * The thirteen base columns are always written. Blacklist, no-disturb and the three friend
     * columns are written only when their flag is set, so an update built with a flag off leaves
     * that stored column untouched. The friend state is stored as 1 or 0.
     */
    private static ContentValues toContentValues(UserEntity userEntity, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[5], Long.valueOf(userEntity.getUserID()));
        contentValues.put(STRINGS[2], userEntity.getUserName());
        contentValues.put(STRINGS[17], userEntity.getNickname());
        contentValues.put(STRINGS[23], userEntity.getSignature());
        contentValues.put(STRINGS[26], userEntity.getGenderString());
        contentValues.put(STRINGS[28], userEntity.getBirthdayString());
        contentValues.put(STRINGS[25], userEntity.getRegion());
        contentValues.put(STRINGS[24], userEntity.getAvatar());
        contentValues.put(STRINGS[4], userEntity.getAppKey());
        contentValues.put(STRINGS[22], Integer.valueOf(userEntity.getStar()));
        contentValues.put(STRINGS[20], userEntity.getAddress());
        contentValues.put(STRINGS[19], Integer.valueOf(userEntity.getmTime()));
        contentValues.put(STRINGS[21], userEntity.getExtrasJson());
        if (withBlacklist) {
            contentValues.put(STRINGS[8], Integer.valueOf(userEntity.getBlacklist()));
        }
        if (withNoDisturb) {
            contentValues.put(STRINGS[14], Integer.valueOf(userEntity.getNoDisturb()));
        }
        if (withFriendInfo) {
            contentValues.put(STRINGS[18], Integer.valueOf(userEntity.isFriend() ? 1 : 0));
            contentValues.put(STRINGS[13], userEntity.getNotename());
            contentValues.put(STRINGS[27], userEntity.getNoteText());
        }
        return contentValues;
    }

    /**
     * Updates the row whose user-ID column equals userId and resolves to false without touching
     * the database when the gate fails.
     */
    static Task<Boolean> updateById(final ContentValues contentValues, final long userId) {
        return !CallbackUtil.isInitialized(STRINGS[3]) ? Task.forResult(Boolean.valueOf(false))
                : SqlHelper.updateAsync(STRINGS[1], contentValues, NumberUtil.buildWhereClause(new String[]{STRINGS[5]}), new String[]{String.valueOf(userId)})
                .continueWith(new Continuation() {
            @Override
            public final Object then(Task task) throws Exception {
                // The entity passed on is UserInfoManager's copy for this ID, not one built from
                // contentValues; notifyUserChanged does nothing when that copy is null.
                boolean updated = (Boolean) task.getResult();
                if (updated) {
                    UserInfoManager.getInstance();
                    UserDao.notifyUserChanged(UserInfoManager.getUser(userId), contentValues);
                }
                return updated;
            }
        });
    }

    /**
     * Asynchronous insert-or-update keyed by user name and app key. A null entity is logged and
     * resolves to false. Otherwise a count query decides the branch: an existing row gets
     * updateUser with notification on and the three optional column groups off, so its blacklist,
     * no-disturb and friend columns stay as stored, while a new row is inserted with every column.
     */
    public static Task<Boolean> upsertUser(final UserEntity userEntity) {
        Task task;
        if (userEntity == null) {
            Logger.error(STRINGS[11], STRINGS[40]);
            task = Task.forResult(Boolean.valueOf(false));
        } else {
            // The gender enum is set from the gender string before any values are built.
            parseGender(userEntity);
            String userName = userEntity.getUserName();
            String appKey = userEntity.getAppKey();
            task = (!CallbackUtil.isInitialized(STRINGS[12]) ? Task.forResult(Boolean.valueOf(false))
                    : SqlHelper.rawQueryAsync(STRINGS[9] + NumberUtil.buildWhereClause(new String[]{STRINGS[2], STRINGS[4]}),
                    new String[]{userName, appKey}).continueWith(new Continuation() {
                @Override
                public final Object then(Task countTask) throws Exception {
                    // checkFlag closes the cursor and turns the count into true when one or more
                    // rows match.
                    return UserDao.checkFlag((Cursor) countTask.getResult());
                }
            })).continueWithTask(new Continuation() {
                @Override
                public final Object then(Task existsTask) throws Exception {
                    if ((Boolean) existsTask.getResult()) {
                        return UserDao.updateUser(userEntity, true, false, false, false);
                    }
                    return UserDao.insertUser(userEntity).continueWith(new Continuation() {
                        @Override
                        public final Object then(Task insertTask) throws Exception {
                            // The insert Task carries the new row ID, and only a positive ID
                            // counts as success.
                            return (Long) insertTask.getResult() > 0L;
                        }
                    });
                }
            });
        }
        return task;
    }

    /**
     * Updates every row whose ID is in userIds with one IN clause and no bound arguments. A null
     * or empty collection, or a failed gate, resolves to false without any query.
     */
    static Task<Boolean> updateUsers(final Collection<Long> userIds, final ContentValues contentValues) {
        Task task;
        if (CallbackUtil.isInitialized(STRINGS[3]) && userIds != null && !userIds.isEmpty()) {
            String where = NumberUtil.buildInClause(STRINGS[5], userIds);
            task = SqlHelper.updateAsync(STRINGS[1], contentValues, where, null).continueWith(new Continuation() {
                @Override
                public final Object then(Task updateTask) throws Exception {
                    // Notification happens only when the update reports success, and then runs
                    // once for each ID in the collection, using UserInfoManager's copy of that
                    // user; IDs with no cached copy are skipped inside notifyUserChanged.
                    if ((Boolean) updateTask.getResult()) {
                        for (Long userId : userIds) {
                            UserInfoManager.getInstance();
                            UserDao.notifyUserChanged(UserInfoManager.getUser(userId), contentValues);
                        }
                    }
                    return (Boolean) updateTask.getResult();
                }
            });
        } else {
            task = Task.forResult(Boolean.valueOf(false));
        }
        return task;
    }

    /**
     * Selects all columns for one user ID and returns null when the gate fails or no row matches.
     */
    protected static UserEntity queryUser(long userId) {
        String where = NumberUtil.buildWhereClause(new String[]{STRINGS[5]});
        String[] args = {String.valueOf(userId)};
        return CallbackUtil.isInitialized(STRINGS[12]) ? readFirstUser(SqlHelper.query(STRINGS[1], (String[]) null, where, args, null, null)) : null;
    }

    /**
     * Uses STRINGS[7] as the selection with no arguments and builds every returned row into a
     * UserInfo. The list is empty when no row matches, and the method returns null only when the
     * gate fails.
     */
    static List<UserInfo> getAllUsers() {
        return CallbackUtil.isInitialized(STRINGS[6]) ? readUserList(SqlHelper.query(STRINGS[1], (String[]) null, STRINGS[7], (String[]) null, null, null)) : null;
    }

    /**
     * Puts each row into the map under the user ID read from that row, replacing whatever value
     * the caller had stored for that key. Map keys with no matching row keep their old values.
     */
    private static void fillUserMap(Cursor cursor, Map<Long, UserEntity> map) {
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    UserEntity user = readUser(cursor);
                    map.put(user.getUserID(), user);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The map is both input and output: its keys choose which users to fetch, and fillUserMap
     * writes the loaded entities back into it. An empty IN clause, for example from an empty key
     * set, logs and returns without running any query.
     */
    static void fetchUsers(Map<Long, UserEntity> map) {
        if (CallbackUtil.isInitialized(STRINGS[30])) {
            Set<Long> keySet = map.keySet();
            String inClause = NumberUtil.buildInClause(STRINGS[5], keySet);
            String str;
            if (TextUtils.isEmpty(inClause)) {
                Logger.debug(STRINGS[11], STRINGS[29]);
                str = null;
            } else {
                str = STRINGS[31] + inClause;
            }
            if (str == null) {
                Logger.warn(STRINGS[11], STRINGS[32]);
            } else {
                fillUserMap(SqlHelper.rawQuery(str, (String[]) null), map);
            }
        }
    }

    /**
     * Synchronous form of upsertUser, which returns the outcome directly. An existing row is
     * updated with only the optional columns the flags ask for and sends a notification only when
     * notify is true. A new row is inserted with all columns and always sends a notification when
     * the insert succeeds, whatever notify says. A null entity is logged and gives false.
     */
    protected static boolean saveUser(UserEntity userEntity, boolean notify, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo) {
        boolean result;
        if (userEntity == null) {
            Logger.error(STRINGS[11], STRINGS[10]);
            result = false;
        } else {
            parseGender(userEntity);
            String userName = userEntity.getUserName();
            String appKey = userEntity.getAppKey();
            // The row counts as existing only when the gate passes and the count query for this
            // user name and app key is positive; a failed gate leads to the insert branch.
            if (!CallbackUtil.isInitialized(STRINGS[12]) ? false
                    : checkFlag(SqlHelper.rawQuery(STRINGS[9] + NumberUtil.buildWhereClause(new String[]{STRINGS[2], STRINGS[4]}),
                    new String[]{userName, appKey}))) {
                if (CallbackUtil.isInitialized(STRINGS[3]) && userEntity != null) {
                    ContentValues contentValues = toContentValues(userEntity, withBlacklist, withNoDisturb, withFriendInfo);
                    // The update matches on user name and app key, not user ID, so the stored ID
                    // column is rewritten from the entity along with the rest.
                    result = SqlHelper.update(STRINGS[1], contentValues, NumberUtil.buildWhereClause(new String[]{STRINGS[2], STRINGS[4]}),
                            new String[]{userEntity.getUserName(), userEntity.getAppKey()});
                    if (result && notify) {
                        notifyUserChanged(userEntity, contentValues);
                    }
                } else {
                    result = false;
                }
            } else {
                ContentValues contentValues = toContentValues(userEntity, true, true, true);
                long rowId = SqlHelper.insert(STRINGS[1], contentValues);
                if (rowId > 0L) {
                    notifyUserChanged(userEntity, contentValues);
                }
                // Success means the insert returned a positive row ID.
                result = rowId > 0L;
            }
        }
        return result;
    }

    /**
     * Builds values with every optional column and inserts them asynchronously, without a gate
     * check of its own.
     */
    protected static Task<Long> insertUser(final UserEntity userEntity) {
        final ContentValues contentValues = toContentValues(userEntity, true, true, true);
        return SqlHelper.insertAsync(STRINGS[1], contentValues).continueWithTask(new Continuation() {
            @Override
            public final Object then(Task task) throws Exception {
                if ((Long) task.getResult() > 0L) {
                    UserDao.notifyUserChanged(userEntity, contentValues);
                }
                // Returning the original Task keeps its row ID, or its fault, as the result, so
                // callers such as upsertUser can test it after notification has run.
                return task;
            }
        });
    }

    /**
     * Asynchronous form of the update branch in saveUser: the row is matched by user name and app
     * key, and only the optional columns the flags ask for are written. It resolves to false
     * without a query when the gate fails or the entity is null.
     */
    protected static Task<Boolean> updateUser(final UserEntity userEntity, final boolean notify, boolean withBlacklist, boolean withNoDisturb,
            boolean withFriendInfo) {
        Task task;
        if (CallbackUtil.isInitialized(STRINGS[3]) && userEntity != null) {
            final ContentValues contentValues = toContentValues(userEntity, withBlacklist, withNoDisturb, withFriendInfo);
            task = SqlHelper.updateAsync(STRINGS[1], contentValues, NumberUtil.buildWhereClause(new String[]{STRINGS[2], STRINGS[4]}),
                    new String[]{userEntity.getUserName(), userEntity.getAppKey()}).continueWith(new Continuation() {
                @Override
                public final Object then(Task updateTask) throws Exception {
                    boolean updated = (Boolean) updateTask.getResult();
                    // A successful update sends a notification only when the caller asked for one.
                    if (updated && notify) {
                        UserDao.notifyUserChanged(userEntity, contentValues);
                    }
                    return updated;
                }
            });
        } else {
            task = Task.forResult(Boolean.valueOf(false));
        }
        return task;
    }

    /**
     * Builds an entity from the cursor's current row without moving the cursor, so callers must
     * position it first. The blacklist column is read into setBlocked, the same column
     * toContentValues fills from getBlacklist, and the friend column counts as a friend only when
     * it holds exactly 1.
     */
    private static UserEntity readUser(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        UserEntity userEntity = new UserEntity();
        userEntity.setUserID(cursor.getLong(cursor.getColumnIndex(STRINGS[5])));
        userEntity.setUserName(cursor.getString(cursor.getColumnIndex(STRINGS[2])));
        userEntity.setNickname(cursor.getString(cursor.getColumnIndex(STRINGS[17])));
        userEntity.setNotename(cursor.getString(cursor.getColumnIndex(STRINGS[13])));
        userEntity.setNoteText(cursor.getString(cursor.getColumnIndex(STRINGS[27])));
        userEntity.setSignature(cursor.getString(cursor.getColumnIndex(STRINGS[23])));
        userEntity.setBirthday(cursor.getString(cursor.getColumnIndex(STRINGS[28])));
        userEntity.setRegion(cursor.getString(cursor.getColumnIndex(STRINGS[25])));
        userEntity.setAddress(cursor.getString(cursor.getColumnIndex(STRINGS[20])));
        userEntity.setStar(cursor.getInt(cursor.getColumnIndex(STRINGS[22])));
        userEntity.setBlocked(cursor.getInt(cursor.getColumnIndex(STRINGS[8])));
        userEntity.setNoDisturb(cursor.getInt(cursor.getColumnIndex(STRINGS[14])));
        String genderString = cursor.getString(cursor.getColumnIndex(STRINGS[26]));
        userEntity.setFriend(cursor.getInt(cursor.getColumnIndex(STRINGS[18])) == 1);
        userEntity.setExtrasJson(cursor.getString(cursor.getColumnIndex(STRINGS[21])));
        // The raw gender string is set first so that parseGender can set the enum from it.
        userEntity.setGenderString(genderString);
        parseGender(userEntity);
        userEntity.setAvatar(cursor.getString(cursor.getColumnIndex(STRINGS[24])));
        userEntity.setMtime(cursor.getInt(cursor.getColumnIndex(STRINGS[19])));
        String appKey = cursor.getString(cursor.getColumnIndex(STRINGS[4]));
        // A row with no stored app key takes the current app key from JCoreInterface, and a write
        // of that key to storage is started but not awaited, so this read returns before the row
        // is rewritten.
        if (TextUtils.isEmpty(appKey)) {
            userEntity.setAppKey(JCoreInterface.getAppKey());
            updateUserAppkey(userEntity.getUserName(), JCoreInterface.getAppKey());
        } else {
            userEntity.setAppKey(appKey);
        }
        return userEntity;
    }

    /**
     * Writes the app key into every row with this user name, whatever app key those rows had
     * before. It resolves to false when the gate fails or the name is null, and otherwise to the
     * result of SqlHelper's update.
     */
    private static Task<Boolean> updateUserAppkey(String userName, String appKey) {
        if (!CallbackUtil.isInitialized(STRINGS[41])) {
            return Task.forResult(Boolean.valueOf(false));
        }
        if (userName == null) {
            Logger.warn(STRINGS[11], STRINGS[42]);
            return Task.forResult(Boolean.valueOf(false));
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(STRINGS[4], appKey);
        return SqlHelper.updateAsync(STRINGS[1], contentValues, NumberUtil.buildWhereClause(new String[]{STRINGS[2]}), new String[]{userName});
    }

    /**
     * Like readIntColumn, but returns "" rather than null when no row is found, while a stored SQL
     * NULL still comes back as null; callers test the result with TextUtils.isEmpty, which covers
     * both.
     */
    private static String readStringColumn(Cursor cursor, String column) {
        String value = "";
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    value = cursor.getString(cursor.getColumnIndex(column));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * The selection is built in the same way as in getIntColumn: the key column with the
     * STRINGS[0] suffix and args bound to it.
     */
    private static String getStringColumn(String keyColumn, String[] args, String column) {
        return readStringColumn(SqlHelper.query(STRINGS[1], new String[]{column}, keyColumn + STRINGS[0], args, null, null), column);
    }

    /**
     * Called only after a write has succeeded, so the getNotename and getNickname lookups below
     * read the values just stored. The conversation alias follows these rules: a non-empty new
     * note name wins; otherwise a non-empty new nickname is used only when no note name is stored;
     * otherwise a note name that is present but empty falls back to the stored nickname. Any other
     * case leaves the alias alone. For example, a new nickname with a stored note name keeps the
     * old alias.
     */
    private static void notifyUserChanged(UserEntity userEntity, ContentValues contentValues) {
        boolean changed = true;
        if (userEntity != null) {
            String userName = userEntity.getUserName();
            String appKey = userEntity.getAppKey();
            long userID = userEntity.getUserID();
            String newNickname = contentValues.getAsString(STRINGS[17]);
            String newNotename = contentValues.getAsString(STRINGS[13]);
            String alias = null;
            // getAsString returns null for a key that is not in the values, so writes built
            // without the friend columns never change the alias through the note name.
            if (!TextUtils.isEmpty(newNotename)) {
                Logger.debug(STRINGS[11], STRINGS[33]);
                alias = newNotename;
            } else if (!TextUtils.isEmpty(newNickname)) {
                if (TextUtils.isEmpty(getNotename(userID))) {
                    Logger.debug(STRINGS[11], STRINGS[35]);
                    changed = true;
                } else {
                    // A stored note name takes priority over a nickname, so the alias stays as it
                    // is.
                    newNickname = null;
                    changed = false;
                }
                alias = newNickname;
            } else if (newNotename != null) {
                String nickname = getNickname(userID);
                if (!TextUtils.isEmpty(nickname)) {
                    Logger.debug(STRINGS[11], STRINGS[36]);
                    alias = nickname;
                } else {
                    changed = false;
                }
            } else {
                changed = false;
            }
            if (changed) {
                Logger.debug(STRINGS[11], STRINGS[34] + alias);
                ConversationCache.getInstance().updateConversationAlias(ConversationType.single, userName, appKey, alias);
            }
            // The avatar path is pushed only when the entity holds a local avatar file, whatever
            // column values were written.
            if (userEntity.getAvatarFile() != null) {
                Logger.debug(STRINGS[11], STRINGS[37] + userEntity.getAvatarFile());
                ConversationCache.getInstance().updateAvatarPath(ConversationType.single, userName, appKey, userEntity.getAvatarFile().getAbsolutePath());
            }
            // The full set of written values always goes to the single conversation for this user
            // name and app key, even when neither the alias nor the avatar changed.
            ConversationCache.getInstance().updateSingleInfo(userName, appKey, contentValues);
            // Only writes that included the no-disturb column trigger the ClientConfig callback;
            // inserts always include it.
            if (contentValues.containsKey(STRINGS[14])) {
                ClientConfig.onNoDisturbChanged();
            }
            // Listeners are told last, after ConversationCache already holds the new values.
            UserChangeNotifier.notifyUserChanged(userName, appKey, userID);
        }
    }

    /**
     * Returns a two-element array of user name then app key. Both elements stay null when no row
     * has this ID, and the method returns null only when the gate fails.
     */
    static String[] getNameAndAppKey(long userId) {
        return CallbackUtil.isInitialized(STRINGS[38])
                ? readNameAndAppKey(SqlHelper.query(STRINGS[1], new String[]{STRINGS[2], STRINGS[4]}, NumberUtil.buildWhereClause(new String[]{STRINGS[5]}), new String[]{String.valueOf(userId)},
                null, null)) : null;
    }

    /**
     * Returns 0 when no row has this ID, which cannot be told apart from a stored 0.
     */
    static int getBlacklist(long userId) {
        return getIntColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[8]);
    }

    /**
     * Reads every row and keeps the last one; it returns null for a null or empty cursor and
     * always closes a non-null cursor.
     */
    private static UserEntity readFirstUser(Cursor cursor) {
        UserEntity userEntity = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    userEntity = readUser(cursor);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return userEntity;
    }

    /**
     * Sets the gender enum from the entity's gender string; a string that matches none of the
     * branches leaves the enum as it was. Called before every write and after every row read.
     */
    private static void parseGender(UserEntity userEntity) {
        String gender = userEntity.getGenderString();
        if (gender.equals("")) {
            userEntity.setGender(UserInfo.Gender.unknown);
        } else if (gender.equals("")) {
            userEntity.setGender(UserInfo.Gender.male);
        } else if (gender.equals("")) {
            userEntity.setGender(UserInfo.Gender.female);
        }
    }

    /**
     * Returns the no-disturb column for this ID, or 0 when no row matches.
     */
    static int getNoDisturb(long userId) {
        return getIntColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[14]);
    }

    // True when the count column of the result is positive.
    private static boolean checkFlag(Cursor cursor) {
        // The count is read from the STRINGS[39] column. When there are several rows the loop
        // keeps the last value, and a null or empty cursor gives false.
        int count;
        if (cursor != null && cursor.getCount() > 0) {
            count = 0;
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(STRINGS[39]));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            count = 0;
        }
        return count > 0;
    }

    /**
     * Returns the stored friend column for this ID, or 0 when no row matches; readUser treats only
     * 1 as a friend.
     */
    static int getFriendFlag(long userId) {
        return getIntColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[18]);
    }

    /**
     * Only the first row is read, and the cursor is closed whether or not a row was found.
     */
    private static String[] readNameAndAppKey(Cursor cursor) {
        String[] result = new String[2];
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    result[0] = cursor.getString(cursor.getColumnIndex(STRINGS[2]));
                    result[1] = cursor.getString(cursor.getColumnIndex(STRINGS[4]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the user-ID column of the first row, or 0 for a null or empty cursor.
     */
    private static long readUserID(Cursor cursor) {
        long userId = 0L;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    userId = cursor.getLong(cursor.getColumnIndex(STRINGS[5]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return userId;
    }

    /**
     * Returns "" when no row matches; notifyUserChanged relies on this to decide whether a stored
     * note name should take priority over a new nickname.
     */
    static String getNotename(long userId) {
        return getStringColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[13]);
    }

    /**
     * Read by notifyUserChanged when a note name has been cleared, to pick the alias to fall back
     * to.
     */
    static String getNickname(long userId) {
        return getStringColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[17]);
    }

    static String getUsername(long userId) {
        return getStringColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[2]);
    }

    static String getNoteText(long userId) {
        return getStringColumn(STRINGS[5], new String[]{String.valueOf(userId)}, STRINGS[27]);
    }

    /**
     * Builds one UserInfo for each row in cursor order; readUser cannot return null here because
     * the cursor is checked first. A null or empty cursor gives an empty list, never null, and the
     * cursor is always closed.
     */
    static List<UserInfo> readUserList(Cursor cursor) {
        List<UserInfo> arrayList = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    arrayList.add(readUser(cursor));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return arrayList;
    }
}
