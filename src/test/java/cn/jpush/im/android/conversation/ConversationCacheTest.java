/*
 * Exercises ConversationCache: creating, finding, updating and deleting single and group
 * conversations, changing the members of a cached group through its conversation, and refusing bad
 * input. Each test starts from an emptied cache. The last test lists the calls whose result
 * depends on ConversationDao and shows each coming back false, empty or zero while the in-memory
 * conversation stays as it was.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bolts.Task;
import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.util.JsonUtil;

/** Conversations in ConversationCache, over ConversationDao and the blank conversation table. */
@RunWith(RobolectricTestRunner.class)
public class ConversationCacheTest extends SdkTestBase {
    /**
     * A singleton shared by every test, hence clearAll before each one.
     */
    private final ConversationCache cache = ConversationCache.getInstance();

    @Before
    public void clearCache() {
        cache.clearAll();
    }

    @Test
    public void conversationsCreatedFoundChangedDeleted() {
        // Created on demand, titled with the user name.
        ConversationImpl single = cache.getSingleConversation("bob", APP_KEY);
        assertEquals(ConversationType.single, single.getType());
        assertEquals("bob", single.getTitle());
        // An empty app key finds the same instance as APP_KEY, the default set in setup.
        assertSame(single, cache.findSingleConversation("bob", ""));
        // The group id is passed as text, "43", and found again by the number 43.
        ConversationImpl group = cache.createConversation(ConversationType.group, "43", "", "Lunch", 5);
        assertEquals("Lunch", group.getTitle());
        assertSame(group, cache.findGroupConversation(43));

        // The alias becomes the title.
        assertTrue(cache.updateConversationAlias(ConversationType.single, "bob", APP_KEY, "Bobby"));
        assertEquals("Bobby", single.getTitle());
        assertTrue(cache.setUnreadCount(ConversationType.single, "bob", APP_KEY, 3, true));
        assertEquals(3, single.getUnReadMsgCnt());
        assertTrue(cache.clearUnreadCount(ConversationType.single, "bob", APP_KEY));
        assertEquals(0, single.getUnReadMsgCnt());
        LocalMessage message = new LocalMessage();
        message.setContentType(ContentType.text);
        message.setContent(new TextContent("hi"));
        message.setCreateTime(7);
        // The latest message's create time of 7 becomes the conversation's last message date.
        assertTrue(cache.setLatestMessage(ConversationType.single, "bob", APP_KEY, message));
        assertSame(message, single.getLatestMessage());
        assertEquals(7, single.getLastMsgDate());

        // Deleting the group leaves the single conversation in place.
        assertTrue(cache.deleteConversation(ConversationType.group, "43", null));
        assertNull(cache.findGroupConversation(43));
        assertSame(single, cache.findSingleConversation("bob", APP_KEY));
        // no app key: the default one's conversation is found, and it is the one removed
        assertTrue(cache.deleteConversation(ConversationType.single, "bob", null));
        assertNull(cache.findSingleConversation("bob", APP_KEY));
    }

    @Test
    public void groupConversationChangesItsGroup() {
        // Group 42 starts with members 1 and 2.
        GroupCache.saveGroup(JsonUtil.fromJson("{\"gid\":42,\"name\":\"Team\",\"members\":[1,2]}", GroupEntity.class));
        ConversationImpl conversation = cache.getGroupConversation(42);
        assertEquals("Team", conversation.getTitle());
        // The conversation's target is the cached GroupEntity, and the membership calls below
        // change this same object.
        GroupEntity group = (GroupEntity) conversation.getTargetInfo();

        assertTrue(cache.addGroupMembers(42, Arrays.asList(3L)));
        assertTrue(cache.removeGroupMembers(42, Arrays.asList(1L)));
        // Adding 3 and removing 1 from {1, 2} leaves {2, 3}.
        assertEquals(Set.of(2L, 3L), group.getMemberIds());
        assertTrue(cache.setGroupMembers(42, Arrays.asList(7L, 8L)));
        // Setting members replaces the set outright, dropping 2 and 3.
        assertEquals(Set.of(7L, 8L), group.getMemberIds());
        assertTrue(cache.addGroupAdmins(42, Arrays.asList(7L)));
        assertTrue(cache.removeGroupAdmins(42, Arrays.asList(7L)));
        // Answers false once 7 is no longer an admin.
        assertFalse(cache.removeGroupAdmins(42, Arrays.asList(7L)));
        assertTrue(cache.setGroupBlacklist(42, Arrays.asList(5L, 6L)));
        assertTrue(cache.removeGroupBlacklist(42, Arrays.asList(5L)));
        assertTrue(cache.addSilenceMembers(42, Arrays.asList(9L)));
        assertEquals(Set.of(6L, 9L), group.getSilenceMemberIds());
        // An empty ContentValues is accepted, while null is refused below.
        assertTrue(cache.updateGroupInfo(42, new ContentValues()));
    }

    @Test
    public void badInputIsRefused() {
        // An empty user name gives no conversation.
        assertNull(cache.getSingleConversation("", APP_KEY));
        // A group target id that is not a number gives no conversation.
        assertNull(cache.createConversation(ConversationType.group, "not-a-gid", "", null, 0));
        assertNull(cache.findConversation(ConversationType.single, "nobody", APP_KEY));
        assertFalse(cache.addGroupMembers(42, null));
        assertFalse(cache.setGroupBlacklist(42, null));
        assertFalse(cache.updateGroupInfo(42, null));
        // Group 99 was never cached, so there is nothing to change.
        assertFalse(cache.removeGroupAdmins(99, Arrays.asList(1L)));
    }

    // The conversation table's name and columns are blank: nothing is written or read back.
    @Test
    public void blankTableStopsWhatReadsItBack() throws InterruptedException {
        ConversationImpl single = cache.getSingleConversation("bob", APP_KEY);
        // The unread count is set in memory only.
        single.setUnReadMsgCnt(2);
        // the list is reloaded from the table when its row count differs from the cache's
        assertTrue(cache.getConversationList(true, null).isEmpty());
        // Starts at -1 so the assertion shows the method wrote the total.
        AtomicInteger total = new AtomicInteger(-1);
        ConversationCache.collectUnreadCount(total);
        // Zero, even though the conversation holds 2 unread in memory.
        assertEquals(0, total.get());
        assertFalse(cache.setDraft(ConversationType.single, "bob", APP_KEY, "draft"));
        // The draft failed, so the conversation keeps no extra.
        assertNull(single.getExtra());
        assertFalse(cache.setUnreadCount(ConversationType.single, "bob", APP_KEY, 5, false));
        // The failed update leaves the in-memory count at 2.
        assertEquals(2, single.getUnReadMsgCnt());
        assertEquals(0, ConversationDao.queryCount(null, null));
        Task<Boolean> deleted = ConversationDao.deleteConversation(ConversationType.single, "bob", APP_KEY, null);
        // The DAO answers with a bolts Task; waiting for it makes the result readable here.
        deleted.waitForCompletion();
        assertFalse(deleted.getResult());
        // the notification service's name is blank too: cancelling the conversation's notification throws
        assertThrows(NullPointerException.class,
                () -> cache.deleteConversation(ConversationType.single, "bob", APP_KEY));
        // The exception leaves the conversation in the cache.
        assertSame(single, cache.findSingleConversation("bob", APP_KEY));
    }
}
