/*
 * Once the applicant's user info arrives, it is put into the builder it was given and the finished
 * refused-approval event is posted on the default EventBus, the same way the approval callback
 * does.
 */
package cn.jpush.im.android.helpers.group;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.model.UserInfo;
import org.greenrobot.eventbus.EventBus;

/** Posts a refused group approval event once the applicant's user info is known. */
class HandleGroupApprovalRefuseEventCallback extends GetUserInfoCallback {
    private final GroupApprovalRefuseEvent.Builder builder;

    HandleGroupApprovalRefuseEventCallback(GroupApprovalEventHandler handler, GroupApprovalRefuseEvent.Builder builder) {
        super(false);
        this.builder = builder;
    }

    /**
     * Posts the event whatever the response code is, using the info it received.
     */
    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        EventBus.getDefault().post(builder.setFromUserInfo(info).build());
    }
}
