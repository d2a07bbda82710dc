package cn.jpush.im.android.helpers.group;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.protocol.proto.MessageProto.SyncEvent;

/** Job 15: events 56 and 57 post approval events with the applicant's user info, once per event id. */
@RunWith(RobolectricTestRunner.class)
public class GroupApprovalEventHandlerTest extends SyncTestBase {

    @Test
    public void approvalEventsArePostedOnce() throws Exception {
        List<SyncEvent> events = List.of(event(401, 56, 2, 40).build(), event(402, 57, 3, 40).build());
        for (int i = 0; i < 2; i++) {
            Answer answer = new Answer();
            new GroupApprovalEventHandler().start(null, events, 0, false, answer);
            assertEquals(0, answer.code());
        }
        assertEquals(1, posted(GroupApprovalEvent.class).size());
        assertEquals("bob", posted(GroupApprovalEvent.class).get(0).getFromUserInfo().getUserName());
        assertEquals(40, posted(GroupApprovalEvent.class).get(0).getGid());
        assertEquals(1, posted(GroupApprovalRefuseEvent.class).size());
        assertEquals("carol", posted(GroupApprovalRefuseEvent.class).get(0).getFromUserInfo().getUserName());
    }
}
