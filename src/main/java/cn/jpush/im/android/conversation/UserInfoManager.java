/*
 * Keeps user records in a process-wide map keyed by user ID, and keeps that map in step with the
 * user table reached through UserDao and SqlHelper. Reads check the map first and fall back to the
 * database, caching what they find. Writes go to the database first and then patch the cached
 * UserEntity if one is present, so users not yet cached pick up the change when they are next
 * loaded. Column names, the table name and the where clauses come from the string arrays decoded
 * at class load. The map is static and shared by all callers, and syncContactInfo is the only
 * method that needs the singleton instance.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.android.util.JsonUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.UserChangeNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserInfoManager {

	/** Obfuscated column names, table name and where clauses of the user table */
	private static final String[] STRINGS = decode(new String[]{
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""}, 3, 74, 98, 113, 109);
	/** Obfuscated strings used while syncing contact info */
	private static final String[] CONTACT_SYNC_STRINGS = decode(new String[]{
			"", "", "", "", ""}, 1, 85, 51, 77, 85);
	/** Obfuscated log strings used while saving users */
	private static final String[] SAVE_USERS_STRINGS = decode(new String[]{
			"", "", ""}, 41, 92, 127, 78, 127);

	/**
	 * Created lazily by getInstance, which guards it with the class-level lock.
	 */
	private static UserInfoManager instance = null;
	/** 用户信息缓存，以 userID 为键 */
	private static Map<Long, UserEntity> userCache = new ConcurrentHashMap<Long, UserEntity>();

	private UserInfoManager() {
	}

	/** Restores obfuscated strings: every char is xor-ed with one of five keys in turn */
	private static String[] decode(String[] encoded, int key0, int key1, int key2, int key3, int key4) {
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key cycles with the character position. For example, char 7 uses key2
				// because 7 % 5 == 2, and char 10 wraps back to key0.
				switch (pos % 5) {
					case 0:
						key = key0;
						break;
					case 1:
						key = key1;
						break;
					case 2:
						key = key2;
						break;
					case 3:
						key = key3;
						break;
					default:
						key = key4;
						break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
			}
			// Interned so each decoded name is the canonical shared String instance.
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	public static synchronized UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}

	private static boolean cacheUser(UserEntity user) {
		boolean result = false;
		if (user != null) {
			userCache.put(user.getUserID(), user);
			result = true;
		}
		return result;
	}

	private static boolean cacheUsers(Map<Long, UserEntity> userMap) {
		for (Map.Entry<Long, UserEntity> entry : userMap.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				userCache.put(entry.getKey(), entry.getValue());
			}
		}
		return true;
	}

	/**
	 * Looks only at the in-memory map and returns null on a miss without touching the database.
	 */
	private static UserEntity getCachedUser(long userID) {
		return userCache.get(userID);
	}

	/**
	 * Cache-first lookup: on a miss it loads the row through UserDao.queryUser and caches it. It
	 * returns null when neither source has the user, and because misses are not cached, each later
	 * call goes to the database again.
	 */
	public static UserEntity getUser(long userID) {
		UserEntity user = getCachedUser(userID);
		if (user == null) {
			user = UserDao.queryUser(userID);
			if (user != null) {
				cacheUser(user);
			}
		}
		return user;
	}


	public static long queryUserIdByName(String username, String appkey) {
		return UserDao.findUserID(username, appkey);
	}

	public static long queryUserIdFromDb(SQLiteDatabase db, String username) {
		return UserDao.queryUserID(db, username);
	}

	/**
	 * The ID is computed from username and appkey by UserChangeNotifier.toUserId rather than
	 * looked up in the database. The same cache-then-database path as getUser then follows.
	 */
	public static UserEntity getUserByName(String username, String appkey) {
		long userID = UserChangeNotifier.toUserId(username, appkey);
		UserEntity user = getCachedUser(userID);
		if (user == null) {
			user = UserDao.queryUser(userID);
			if (user != null) {
				cacheUser(user);
			}
		}
		return user;
	}

	public static List<UserEntity> getUsers(Collection<Long> userIds) {
		List<UserEntity> result = null;
		if (userIds != null) {
			// LinkedHashMap keeps the caller's order and collapses duplicate IDs. Misses are
			// stored as null placeholders for fetchUsers to fill.
			Map<Long, UserEntity> userMap = new LinkedHashMap<Long, UserEntity>();
			result = new ArrayList<UserEntity>();
			for (long userID : userIds) {
				UserEntity user = getCachedUser(userID);
				userMap.put(userID, user);
			}
			// The database is queried only if at least one ID missed the cache. For example, IDs
			// 5, 7, 5 with only 5 cached give {5: user, 7: null}, one fetchUsers call and at most
			// two users back.
			if (userMap.containsValue(null)) {
				UserDao.fetchUsers(userMap);
				// cacheUsers skips any entry that fetchUsers left null.
				cacheUsers(userMap);
			}
			result.addAll(userMap.values());
			// Drops IDs found nowhere, so the list can be shorter than the input. A null input
			// returns null and an empty one returns an empty list.
			result.removeAll(Collections.singleton(null));
		}
		return result;
	}

	/**
	 * Writes the memo fields of each contact and marks each contact as a friend, all inside one
	 * transaction. It returns false only for a null map, and the same flag and memo values are
	 * mirrored onto any cached entity.
	 */
	public final boolean syncContactInfo(
			final Map<Long, JsonModels.ContactInfoEntity> contactInfoEntities) {
		boolean result = false;
		if (contactInfoEntities == null) {
			result = false;
		} else {
			// One ContentValues is reused for every row. The column set here (the one
			// setFriendFlag writes) stays in place, while the two memo columns are reset for each
			// entry.
			final ContentValues cv = new ContentValues();
			cv.put(STRINGS[5], 1);
			SqlHelper.runInTransaction(new SqlHelper.Transaction() {
				@Override
				public final Object execInTransaction() {
					for (Iterator<Map.Entry<Long, JsonModels.ContactInfoEntity>> iter =
							 contactInfoEntities.entrySet()
									 .iterator(); iter.hasNext(); ) {
						Map.Entry<Long, JsonModels.ContactInfoEntity> entry = iter.next();
						long userID = entry.getKey();
						JsonModels.ContactInfoEntity value = entry.getValue();
						// Removing the memo keys first stops a previous contact's memo from being
						// written onto a contact whose entry lacks that field.
						cv.remove(CONTACT_SYNC_STRINGS[3]);
						cv.remove(CONTACT_SYNC_STRINGS[2]);
						if (value != null && value.memo_name != null) {
							cv.put(CONTACT_SYNC_STRINGS[3], value.memo_name);
						}
						if (value != null && value.memo_others != null) {
							cv.put(CONTACT_SYNC_STRINGS[2], value.memo_others);
						}
						// The cached copy is patched right after its row update, still inside the
						// transaction callback.
						UserDao.updateById(cv, userID);
						UserEntity cachedUser = getCachedUser(userID);
						if (cachedUser != null) {
							cachedUser.setFriend(true);
							if (value != null && value.memo_name != null) {
								cachedUser.setNotename(value.memo_name);
							}
							if (value != null && value.memo_others != null) {
								cachedUser.setNoteText(value.memo_others);
							}
						}
						Logger.debug(CONTACT_SYNC_STRINGS[1],
								CONTACT_SYNC_STRINGS[0] + userID + CONTACT_SYNC_STRINGS[4] + cv);
					}
					return null;
				}
			});

			result = true;
		}
		return result;
	}

	/**
	 * Saves each user inside one transaction, forwarding the three with-flags to UserDao.saveUser.
	 * It then merges each saved user into its cached copy under the same flags. A null list does
	 * nothing and returns false.
	 */
	public static boolean updateUsers(final List<UserEntity> userList, final boolean notify,
									  final boolean withBlacklist, final boolean withNoDisturb, final boolean withFriendInfo) {
		boolean result = false;
		if (userList != null) {
            SqlHelper.runInTransaction(new SqlHelper.Transaction() {

                private final List<UserEntity> users = userList;
                private final boolean notifyChange = notify;

                @Override
                public final Object execInTransaction() {
                    Logger.debug(SAVE_USERS_STRINGS[1], SAVE_USERS_STRINGS[2]);
                    for (UserEntity user : users) {
                        UserDao.saveUser(
                                user, notifyChange,
                                withBlacklist, withNoDisturb, withFriendInfo);
                    }
                    Logger.debug(SAVE_USERS_STRINGS[1], SAVE_USERS_STRINGS[0]);
                    return null;
                }
            });

			// This cache merge runs only after runInTransaction has returned.
			for (UserEntity user : userList) {
				UserEntity cachedUser = getCachedUser(user.getUserID());
				if (cachedUser != null) {
					cachedUser.updateFrom(user, withBlacklist, withNoDisturb, withFriendInfo);
				}
			}
			result = true;
		}
		return result;
	}

    /**
     * Upserts the row, then merges the user into any cached copy with all three flags false.
     * Returns false only for null.
     */
    public static boolean saveUser(UserEntity user) {
        boolean result = false;
        if(user != null) {
            UserDao.upsertUser(user);
            UserEntity cachedUser = getCachedUser(user.getUserID());
            if (cachedUser != null) {
                cachedUser.updateFrom(user, false, false, false);
            }
            result = true;
        }
        return result;
    }

	/**
	 * Same pattern as the other single-field setters: update one column by ID, then mirror the
	 * value onto the cached entity, always returning true.
	 */
	public static boolean setGender(long userID, UserInfo.Gender gender) {
		ContentValues cv = new ContentValues();
		// Gender is stored as its ordinal in text form; for example, the enum's second constant
		// becomes "1".
		cv.put(STRINGS[10], String.valueOf(gender.ordinal()));
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setGender(gender);
		}
		return true;
	}

	public static boolean setAvatarUrl(long userID, String avatarUrl) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[3], avatarUrl);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setAvatar(avatarUrl);
		}
		return true;
	}

	public static boolean setAddress(long userID, String address) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[11], address);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setAddress(address);
		}
		return true;
	}

	public static boolean setBirthday(long userID, String birthday) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[9], birthday);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setBirthday(birthday);
		}
		return true;
	}

	/**
	 * Reads from the database only, bypassing the cache, as do getUsername, getFriendFlag,
	 * getNoDisturbFlag and getBlockedFlag.
	 */
	public static String getNickname(long userID) {
		return UserDao.getNickname(userID);
	}

	public static boolean setNickname(long userID, String nickname) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[0], nickname);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setNickname(nickname);
		}
		return true;
	}

	public static String getUsername(long userID) {
		return UserDao.getUsername(userID);
	}

	public static boolean setNotename(long userID, String notename) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[6], notename);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setNotename(notename);
		}
		return true;
	}

	public static boolean setNoteText(long userID, String noteText) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[2], noteText);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setNoteText(noteText);
		}
		return true;
	}

	public static int getFriendFlag(long userID) {
		return UserDao.getFriendFlag(userID);
	}

	public static boolean setFriendFlag(long userID, boolean isFriend) {
		// The boolean is stored as 1 or 0.
		int intValue = isFriend ? 1 : 0;
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[5], intValue);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setFriend(isFriend);
		}
		return true;
	}

	public static int getNoDisturbFlag(long userID) {
		return UserDao.getNoDisturb(userID);
	}

	public static boolean setRegion(long userID, String region) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[4], region);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setRegion(region);
		}
		return true;
	}
	public static boolean setSignature(long userID, String signature) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[15], signature);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setSignature(signature);
		}
		return true;
	}
	public static boolean setMemoName(long userID, String memoName) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[1], memoName);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setNotename(memoName);
		}
		return true;
	}

	public static int getBlockedFlag(long userID) {
		return UserDao.getBlacklist(userID);
	}

	/**
	 * A single UserDao.updateUsers call covers all IDs, then each cached entity gets 1 or 0. The
	 * collection must be non-null because it is iterated.
	 */
	public static boolean setBlockedBatch(Collection<Long> userIds, boolean isBlocked) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[8], isBlocked ? 1 : 0);
		UserDao.updateUsers(userIds, cv);
		for (Long userId: userIds) {
			UserEntity user = UserInfoManager.getCachedUser(userId);
			if(user != null) {
				user.setBlocked(isBlocked ? 1 : 0);
			}
		}
		return true;
	}

	public static boolean setBlocked(long userID, boolean isBlocked) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[8], isBlocked ? 1 : 0);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if(user != null) {
			user.setBlocked(isBlocked ? 1 : 0);
		}
		return true;
	}

	public static boolean setNoDisturb(long userID, boolean setNoDisturb) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[7], setNoDisturb ? 1 : 0);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if(user != null) {
			user.setNoDisturb(setNoDisturb ? 1 : 0);
		}
		return true;
	}

    /**
     * Batch form of setNoDisturb: one database update, then a pass over each ID's cached entity.
     */
    public static boolean setNoDisturbBatch(Collection<Long> userIds, boolean setNoDisturb) {
        ContentValues cv = new ContentValues();
        cv.put(STRINGS[7], setNoDisturb ? 1 : 0);
        UserDao.updateUsers(userIds, cv);
        for (Long userId: userIds) {
            UserEntity user = UserInfoManager.getCachedUser(userId);
            if(user != null) {
                user.setNoDisturb(setNoDisturb ? 1 : 0);
            }
        }
        return true;
    }

	/**
	 * Clears the flag across the table through SqlHelper.update with where clause STRINGS[16] and
	 * no arguments, then zeroes it on every cached entity.
	 */
	public static boolean resetNoDisturbAll() {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[7], 0);
		SqlHelper.update(STRINGS[13], cv, STRINGS[16], null);
		for (UserEntity user: userCache.values()) {
			if (user != null) {
				user.setNoDisturb(0);
			}
		}
		return true;
	}
	public static boolean resetBlockedAll() {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[8], 0);
		SqlHelper.update(STRINGS[13], cv, STRINGS[12], null);
		for (UserEntity user: userCache.values()) {
			if (user != null) {
				user.setBlocked(0);
			}
		}
		return true;
	}
	/**
	 * Unmarks friends and blanks both note columns in one update, mirroring this on every cached
	 * user. Notes become empty strings, not null.
	 */
	public static boolean resetMemoAll() {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[5], 0);
		cv.put(STRINGS[6], "");
        cv.put(STRINGS[2], "");
		SqlHelper.update(STRINGS[13], cv, STRINGS[14], null);
		for (UserEntity user: userCache.values()) {
			if (user != null) {
				user.setFriend(false);
				user.setNotename("");
                user.setNoteText("");
			}
		}
		return true;
	}

    /**
     * Per-ID form of resetMemoAll, going through UserDao.updateUsers instead of a table-wide where
     * clause.
     */
    public static boolean clearNotesBatch(Collection<Long> userIds) {
        ContentValues cv = new ContentValues();
        cv.put(STRINGS[5], 0);
        cv.put(STRINGS[6], "");
        cv.put(STRINGS[2], "");
        UserDao.updateUsers(userIds, cv);
        for (Long userId: userIds) {
            UserEntity user = UserInfoManager.getCachedUser(userId);
            if(user != null) {
                user.setFriend(false);
                user.setNotename("");
                user.setNoteText("");
            }
        }
        return true;
    }
	
	/**
	 * Stores the int exactly as given, with no range check.
	 */
	public static boolean setRelationFlag(long userID, int relationFlag) {
		ContentValues cv = new ContentValues();
		cv.put(STRINGS[17], relationFlag);
		UserDao.updateById(cv, userID);
		UserEntity user = getCachedUser(userID);
		if (user != null) {
			user.setRelationFlag(relationFlag);
		}
		return true;
	}
    public static String[] getNameAndAppKey(long userID) {
        return UserDao.getNameAndAppKey(userID);
    }
    /**
     * Map keys are used directly as column names. Extras is serialized with JsonUtil.toJson and
     * every other value with String.valueOf, so a null value is stored as the text "null".
     */
    public static void updateUserInfo(long userId, Map<String, Object> fieldMap) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
            if(UserInfo.Field.extras.toString().equals(entry.getKey())) {
                contentValues.put(entry.getKey(), JsonUtil.toJson(entry.getValue()));
            } else {
                contentValues.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        UserDao.updateById(contentValues, userId);
        // Only the listed fields are mirrored onto the cached entity, using casts. Gender must be
        // an Integer code for UserInfo.Gender.get, extras a Map, and the rest Strings, or a
        // ClassCastException is thrown after the database write.
        UserEntity user = getCachedUser(userId);
        if(user != null) {
            if (fieldMap.containsKey(UserInfo.Field.address.toString()))
                user.setAddress((String)fieldMap.get(UserInfo.Field.address.toString()));
            if (fieldMap.containsKey(UserInfo.Field.birthday.toString()))
                user.setBirthday((String)fieldMap.get(UserInfo.Field.birthday.toString()));
            if (fieldMap.containsKey(UserInfo.Field.gender.toString()))
                user.setGender(UserInfo.Gender.get((Integer)fieldMap.get(UserInfo.Field.gender.toString())));
            if (fieldMap.containsKey(UserInfo.Field.region.toString()))
                user.setRegion((String)fieldMap.get(UserInfo.Field.region.toString()));
            if (fieldMap.containsKey(UserInfo.Field.nickname.toString()))
                user.setNickname((String)fieldMap.get(UserInfo.Field.nickname.toString()));
            if (fieldMap.containsKey(UserInfo.Field.signature.toString()))
                user.setSignature((String)fieldMap.get(UserInfo.Field.signature.toString()));
            if (fieldMap.containsKey(UserInfo.Field.extras.toString()))
                user.setUserExtras((Map)fieldMap.get(UserInfo.Field.extras.toString()));
        }
    }
	/**
	 * remove cache, wait to load from db
	 *
	 */
	public static void clearCache() {
		// Entities already handed out stay usable, but later setters no longer patch them because
		// setters only update entities found in the map.
		userCache.clear();
	}

    /**
     * Reads straight from UserDao; the cache is neither consulted nor filled.
     */
    public static List<UserInfo> getAllUsers() {
        return UserDao.getAllUsers();
    }
}
