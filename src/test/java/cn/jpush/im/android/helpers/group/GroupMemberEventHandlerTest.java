/*
 * Runs GroupMemberEventHandler directly on lists of member events. It checks the group cache and
 * the single OfflineMessageEvent posted for each batch. Results are asserted right after the
 * Answer code is read, with no waiting.
 */
package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.conversation.GroupCache;

/** Member events change the group and post one OfflineMessageEvent with their messages. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberEventHandlerTest extends SdkTestBase {

    @Test
    public void membersJoinedExitedAndSilenced() throws Exception {
        group(30, true, 1L, 2L);
        Answer answer = new Answer();
        // One batch of three events: 3 joins, 3 is silenced, and 2 exits. The result is members 1
        // and 3 with 3 silenced, and one post carries all three messages.
        new GroupMemberEventHandler().start(null, List.of(event(301, 10, 1, 30, 3L).build(),
                event(302, 65, 1, 30, 3L).setExtra(1).build(), event(303, 9, 2, 30, 2L).build()), 0, false, answer);
        assertEquals(0, answer.code());
        assertEquals(Set.of(1L, 3L), GroupCache.queryMembers(30));
        assertEquals(Set.of(3L), GroupCache.querySilenceMembers(30));
        assertEquals(1, posted(OfflineMessageEvent.class).size());
        assertEquals(3, posted(OfflineMessageEvent.class).get(0).getOfflineMessageList().size());
    }

    @Test
    public void selfJoinedRefetchesTheGroupFirst() throws Exception {
        group(31, false, 1L, 2L);
        Answer answer = new Answer();
        // The retry flag is true here, and the event adds member 1 to a group set up with false.
        // Afterwards the cache matches the server's member set of 1 and 2, and one message is
        // posted.
        new GroupMemberEventHandler().start(null, List.of(event(311, 10, 2, 31, 1L).build()), 0, true, answer);
        assertEquals(0, answer.code());
        assertEquals(Set.of(1L, 2L), GroupCache.queryMembers(31));
        assertEquals(1, posted(OfflineMessageEvent.class).get(0).getOfflineMessageList().size());
    }
}
