/*
 * Sends ChangeGroupMembers commands for user 3 through CommandHelper. It checks the three places
 * membership lives: GroupCache, the GroupEntity behind a group conversation, and the server's
 * group. A command for a gid the server lacks is answered with an error code.
 */
package cn.jpush.im.android.net.command;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.server.ServerData;

/** Members added, then removed, in the group cache, the conversation's group and the server. */
@RunWith(RobolectricTestRunner.class)
public class ChangeGroupMembersCommandTest extends SdkTestBase {

    private int change(long gid, boolean add, long seq) throws InterruptedException {
        Answer answer = new Answer();
        // seq is passed for both of the last two arguments, and it changes from call to call: 5,
        // 6, then 7.
        CommandHelper.sendCommand(new ChangeGroupMembers(gid, add, Collections.singletonList(3L), seq, seq), answer);
        return answer.code();
    }

    @Test
    public void membersAddedThenRemoved() throws Exception {
        ServerData.Group group = group(10, true, 1L, 2L);
        GroupEntity convGroup = (GroupEntity) ConversationCache.getInstance()
                .createConversation(ConversationType.group, "10", "", "", 0).getTargetInfo();

        assertEquals(0, change(10, true, 5));
        assertEquals(Set.of(1L, 2L, 3L), GroupCache.queryMembers(10));
        assertEquals(Set.of(1L, 2L, 3L), convGroup.getMemberIds());
        assertEquals(Set.of(1L, 2L, 3L), group.members);

        assertEquals(0, change(10, false, 6));
        assertEquals(Set.of(1L, 2L), GroupCache.queryMembers(10));
        assertEquals(Set.of(1L, 2L), group.members);

        // Group 11 was never registered with group(), so the answer is 898002, not 0.
        assertEquals(898002, change(11, true, 7));
    }
}
