/*
 * Checks that sync events are routed by business type, not by event type. The same kind of
 * approval event is sent once with business type 202 straight to SyncRouter and once with 200
 * through EventHandler.forType(200). A member event goes through forType(201). Only the 200
 * event's id appears in the approval post.
 */
package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.SdkTestBase;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.conversation.GroupCache;

/** Business type 200 runs the approval action, 201 the member action, others nothing. */
@RunWith(RobolectricTestRunner.class)
public class SyncRouterTest extends SdkTestBase {

    @Test
    public void businessTypesRouteToTheirActions() throws Exception {
        group(70, true, 1L, 2L);
        // type 202 is only logged: had it run the approval action, 703 would be posted before 701
        new SyncRouter().start(null, List.of(event(703, 56, 2, 70).setBusinessType(202).build()), 0, false, null);
        Answer approval = new Answer();
        // forType is given the business type 200 itself, not the event's type 56.
        EventHandler.forType(200).start(null, List.of(event(701, 56, 2, 70).setBusinessType(200).build()), 0, false, approval);
        assertEquals(0, approval.code());
        waitFor(() -> posted(GroupApprovalEvent.class).size() == 1);
        assertEquals(701, posted(GroupApprovalEvent.class).get(0).getEventId());

        Answer member = new Answer();
        EventHandler.forType(201).start(null, List.of(event(702, 10, 2, 70, 3L).setBusinessType(201).build()), 0, false, member);
        assertEquals(0, member.code());
        // The member action adds 3 to group 70 and posts one OfflineMessageEvent, as
        // GroupMemberEventHandler does.
        assertEquals(Set.of(1L, 2L, 3L), GroupCache.queryMembers(70));
        assertEquals(1, posted(OfflineMessageEvent.class).size());
    }
}
