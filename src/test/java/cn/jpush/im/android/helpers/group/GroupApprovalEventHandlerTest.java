/*
 * Feeds batches of group approval sync events through the handler chosen for event type 56 and
 * checks what gets posted. The first batch holds one event of each kind. The second resends both
 * ids plus a new one, and the post counts show that ids already handled are not posted a second
 * time.
 */
package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;

/** Events 56 and 57 post approval events with the applicant's user info, once per event id. */
@RunWith(RobolectricTestRunner.class)
public class GroupApprovalEventHandlerTest extends SdkTestBase {

    @Test
    public void approvalEventsArePostedOnce() throws Exception {
        Answer first = new Answer();
        // Both events go to the forType(56) handler in one list; event 402 has a different type
        // and applicant and is still handled here.
        EventHandler.forType(56).start(null, List.of(event(401, 56, 2, 40).build(),
                event(402, 57, 3, 40).build()), 0, false, first);
        assertEquals(0, first.code());
        // The posts are awaited instead of asserted at once, so the check does not depend on them
        // landing before start returns.
        waitFor(() -> posted(GroupApprovalEvent.class).size() == 1 && posted(GroupApprovalRefuseEvent.class).size() == 1);
        assertEquals("bob", posted(GroupApprovalEvent.class).get(0).getFromUserInfo().getUserName());
        assertEquals(40, posted(GroupApprovalEvent.class).get(0).getGid());
        assertEquals("carol", posted(GroupApprovalRefuseEvent.class).get(0).getFromUserInfo().getUserName());

        // 401 and 402 are skipped: a second post of 402 would start before 403's
        Answer repeated = new Answer();
        EventHandler.forType(56).start(null, List.of(event(401, 56, 2, 40).build(),
                event(402, 57, 3, 40).build(), event(403, 57, 3, 40).build()), 0, false, repeated);
        assertEquals(0, repeated.code());
        waitFor(() -> posted(GroupApprovalRefuseEvent.class).size() == 2);
        // The second refusal posted is 403 and the approval count stays at one, so 401 and 402
        // were not posted again.
        assertEquals(403, posted(GroupApprovalRefuseEvent.class).get(1).getEventId());
        assertEquals(1, posted(GroupApprovalEvent.class).size());
    }
}
