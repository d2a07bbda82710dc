/*
 * Tests UserInfoManager's static user store in three ways: every write reports true while reads
 * come back empty, a partial update changes only the named field of a cached entity, and null
 * arguments are refused. The partial-update test puts its entity into the static userCache map by
 * reflection. It removes that entry in a finally block, because the map is static and the entry
 * would otherwise outlive the test.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.impl.UserEntity;
import cn.jpush.im.android.tasks.JsonModels;

/**
 * Users in UserInfoManager over UserDao. The user table's name and columns are blank, and the
 * cache is filled only from the table: users are saved and changed, but none is found again.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest extends SdkTestBase {
    @Test
    public void usersSavedAndChangedButNotReadBack() {
        UserEntity bob = new UserEntity();
        bob.setUserID(2);
        bob.setUserName("bob");
        bob.setAppKey(APP_KEY);
        // Each write is expected to report true even though nothing is found afterwards;
        // updateUsers is called with all four of its flags set to true.
        assertTrue(UserInfoManager.saveUser(bob));
        assertTrue(UserInfoManager.updateUsers(Collections.singletonList(bob), true, true, true, true));
        assertTrue(UserInfoManager.setNickname(2, "Bobby"));
        assertTrue(UserInfoManager.setGender(2, UserInfo.Gender.male));
        List<Long> ids = Arrays.asList(2L);
        assertTrue(UserInfoManager.setBlockedBatch(ids, true));
        assertTrue(UserInfoManager.setNoDisturbBatch(ids, true));
        assertTrue(UserInfoManager.clearNotesBatch(ids));
        JsonModels.ContactInfoEntity contact = new JsonModels.ContactInfoEntity();
        contact.memo_name = "B";
        // syncContactInfo takes a map from user id to contact entity; here there is one entry for
        // user 2 with only memo_name set.
        assertTrue(UserInfoManager.getInstance().syncContactInfo(Map.of(2L, contact)));

        // All three lookup forms miss: by id, by name plus app key, and by a list of ids. The list
        // form gives an empty list, not null, since null is kept for a null argument (see
        // nullInputIsRefused).
        assertNull(UserInfoManager.getUser(2));
        assertNull(UserInfoManager.getUserByName("bob", APP_KEY));
        assertTrue(UserInfoManager.getUsers(ids).isEmpty());
    }

    @Test
    public void partialUpdateChangesOnlyTheFieldsGiven() {
        UserEntity dave = new UserEntity();
        dave.setUserID(4);
        dave.setAddress("Main St");
        // the cache is filled only from the table: put dave there as a read would
        Map<Long, UserEntity> cache = ReflectionHelpers.getStaticField(UserInfoManager.class, "userCache");
        cache.put(4L, dave);
        try {
            // Only the nickname key is in the map, keyed by the enum's toString; the address set
            // before caching must come through unchanged.
            UserInfoManager.updateUserInfo(4, Map.of(UserInfo.Field.nickname.toString(), "Davy"));
            assertEquals("Davy", dave.getNickname());
            assertEquals("Main St", dave.getAddress());
        } finally {
            // Removing the entry in finally keeps it out of the static cache even when an
            // assertion above fails.
            cache.remove(4L);
        }
    }

    @Test
    public void nullInputIsRefused() {
        // Null arguments give false for the writes and null for getUsers, not an exception.
        assertFalse(UserInfoManager.saveUser(null));
        assertFalse(UserInfoManager.updateUsers(null, true, true, true, true));
        assertNull(UserInfoManager.getUsers(null));
        assertFalse(UserInfoManager.getInstance().syncContactInfo(null));
    }
}
