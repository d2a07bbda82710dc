package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.protobuf.ByteString;

import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;

/** Job 16: relation changes are applied once the users and groups they name are fetched; the retry path. */
@RunWith(RobolectricTestRunner.class)
public class RelationSyncHelperTest extends SyncTestBase {

    private int sync(RelationSyncHelper helper, SyncEvent.Builder event, boolean retry) throws Exception {
        Answer answer = new Answer();
        helper.start(null, List.of(event.build()), 0, retry, answer);
        return answer.code();
    }

    @Test
    public void changesAreAppliedToFetchedUsersAndGroups() throws Exception {
        assertEquals(0, sync(new RelationSyncHelper(), event(501, 101, 2, 0, 2L).setOperation(1), false));
        assertEquals(1, UserInfoManager.getUser(2).getBlacklist());
        assertEquals(0, sync(new RelationSyncHelper(), event(502, 102, 2, 0, 2L).setOperation(1), false));
        assertEquals(1, UserInfoManager.getUser(2).getNoDisturb());
        assertEquals(0, sync(new RelationSyncHelper(), event(503, 100, 2, 0, 2L).setOperation(7)
                .setDescription(ByteString.copyFromUtf8("{\"memo_name\":\"Bobby\"}")), false));
        assertEquals("Bobby", UserInfoManager.getUser(2).getNotename());
        assertTrue(UserInfoManager.getUser(2).isFriend());
        group(60, false, 1L);
        assertEquals(0, sync(new RelationSyncHelper(), event(504, 103, 2, 0, 60L).setOperation(1), false));
        assertEquals(Set.of(1L), GroupCache.getGroupMembers(60));
    }

    @Test
    public void retryRefetchesTheListOfItsType() throws Exception {
        server.data().blacklist.put(1L, Set.of(3L));
        RelationSyncHelper helper = new RelationSyncHelper();
        assertEquals(0, sync(helper, event(511, 101, 2, 0, 2L).setOperation(2), false));
        assertEquals(0, UserInfoManager.getUser(2).getBlacklist());
        assertEquals(0, sync(helper, event(512, 101, 2, 0), true));
        waitFor(() -> UserInfoManager.getUser(3) != null && UserInfoManager.getUser(3).getBlacklist() == 1);
    }
}
