package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.util.NumberUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups: the ones fetched are kept in memory; the column updates and reads go to the group table.
 */
public final class GroupCache {
    // the group table and its group id column are not named in the SDK's texts: like its tables, blank
    private static final String TABLE = "";
    private static final String GID = "";
    /**
     * Shared by all threads without a lock. There is one entry per group id, and a later save of
     * the same id replaces the earlier entity.
     */
    private static final Map<Long, GroupEntity> groups = new ConcurrentHashMap<>();

    private GroupCache() {
    }

    /**
     * The entry is keyed by the group's own id, so the entity must carry its id before it is
     * saved.
     */
    public static void saveGroup(GroupEntity group) {
        groups.put(group.getGroupID(), group);
    }

    public static GroupEntity getGroupInfo(long groupId) {
        return groups.get(groupId);
    }

    /** The cached group's member ids (its own set), null when the group is not cached. */
    public static Set<Long> queryMembers(long groupId) {
        GroupEntity group = groups.get(groupId);
        return group == null ? null : group.getMemberIds();
    }

    /**
     * Same lookup as queryMembers but for the silenced members: null when the group is not cached.
     */
    public static Set<Long> querySilenceMembers(long groupId) {
        GroupEntity group = groups.get(groupId);
        return group == null ? null : group.getSilenceMemberIds();
    }

    /** A group title made of its members' names, for a group without a name. */
    public static String getGroupTitle(long groupId, String extra) {
        // Names are joined with a comma and no space, e.g. "Ann,Bob". Users whose lookup returns
        // nothing add no name.
        StringBuilder title = new StringBuilder();
        Set<Long> memberIds = queryMembers(groupId);
        if (memberIds != null) {
            for (UserEntity user : UserInfoManager.getUsers(memberIds)) {
                title.append(title.length() > 0 ? "," : "").append(user.getDisplayName(false));
            }
        }
        // When the group is not cached or no name was added, the title falls back to the id, e.g.
        // group 42 gives "42".
        return title.length() > 0 ? title.toString() : String.valueOf(groupId);
    }

    /**
     * Returns 0 both for a stored 0 and when the query fails or finds no row. The cursor is closed
     * whether or not a row was read.
     */
    public static int queryInt(long groupId, String column) {
        int value = 0;
        Cursor cursor = SqlHelper.query(TABLE, new String[]{column}, NumberUtil.buildWhereClause(new String[]{GID}),
                new String[]{String.valueOf(groupId)}, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
            cursor.close();
        }
        return value;
    }

    public static boolean updateMembers(long groupId, ContentValues values) {
        return SqlHelper.update(TABLE, values, NumberUtil.buildWhereClause(new String[]{GID}),
                new String[]{String.valueOf(groupId)});
    }

    public static boolean updateGroups(Set<Long> groupIds, ContentValues values) {
        // An empty set gives false. The &= does not short-circuit, so every group is still updated
        // after one fails, and the result is true only if every update changed a row.
        boolean updated = !groupIds.isEmpty();
        for (long groupId : groupIds) {
            updated &= updateMembers(groupId, values);
        }
        return updated;
    }
}
