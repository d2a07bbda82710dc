package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.api.BasicCallback;

/**
 * Relation changes are applied once the users and groups they name are fetched; the retry path.
 * The user and group tables' names are blank: the flags set are not read back, the fetched users and groups are.
 */
@RunWith(RobolectricTestRunner.class)
public class RelationSyncHelperTest extends SdkTestBase {

    /**
     * Starts one event on the given handler, passing retry through, and blocks for its answer
     * code.
     */
    private int sync(EventHandler helper, SyncEvent.Builder event, boolean retry) throws Exception {
        Answer answer = new Answer();
        helper.start(null, List.of(event.build()), 0, retry, answer);
        return answer.code();
    }

    /**
     * Routes the event to the handler for its own event type.
     */
    private int sync(SyncEvent.Builder event) throws Exception {
        return sync(EventHandler.forType(event.getEventType()), event, false);
    }

    @Test
    public void changesWaitForTheFetchOfWhatTheyName() throws Exception {
        assertEquals(0, sync(event(501, 101, 2, 0, 2L).setOperation(1)));
        // The user is read back through UserChangeNotifier, because the user table's name is
        // blank.
        assertEquals("bob", UserChangeNotifier.getUsername(2L));
        group(60, false, 1L);
        assertEquals(0, sync(event(502, 103, 2, 0, 60L).setOperation(1)));
        assertEquals(Set.of(1L), GroupCache.queryMembers(60));
        // a user the server does not hold: the fetch fails and its code is answered; one's own event is skipped
        assertNotEquals(0, sync(event(503, 102, 2, 0, 99L).setOperation(1)));
        assertEquals(0, sync(event(504, 102, 1, 0, 99L).setOperation(1)));
        // users and groups in one batch: answered once, after both fetches
        List<Integer> answers = new CopyOnWriteArrayList<>();
        EventHandler.forType(102).start(null, List.of(event(505, 102, 2, 0, 3L).setOperation(1).build(),
                event(506, 102, 2, 0, 60L).setOperation(33).build()), 0, false, new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                answers.add(responseCode);
            }
        });
        // The first answer comes when the user fetch ends. The sleep and the idle let any second
        // answer from the group fetch land before the count is checked.
        waitFor(() -> !answers.isEmpty());
        // the group fetch answers on the main looper
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Exactly one answer, with code 0, is given for both fetches.
        assertEquals(List.of(0), answers);
    }

    @Test
    public void retryRefetchesTheListOfItsType() throws Exception {
        addUser(4, "dave");
        // On the server, user 1's blacklist holds dave, who is named by no event.
        server.data().blacklist.put(1L, Set.of(4L));
        EventHandler helper = EventHandler.forType(101);
        assertEquals(0, sync(helper, event(511, 101, 2, 0, 2L).setOperation(2), false));
        // The retried event names no user, so dave can come only from refetching the server's
        // list.
        assertEquals(0, sync(helper, event(512, 101, 2, 0), true));
        waitFor(() -> "dave".equals(UserChangeNotifier.getUsername(4L)));
    }
}
