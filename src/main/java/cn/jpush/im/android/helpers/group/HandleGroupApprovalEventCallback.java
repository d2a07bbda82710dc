/*
 * Once the applicant's user info arrives, it is put into the builder it was given and the finished
 * approval event is posted on the default EventBus.
 */
package cn.jpush.im.android.helpers.group;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.model.UserInfo;
import org.greenrobot.eventbus.EventBus;

/** Posts a group approval event once the applicant's user info is known. */
class HandleGroupApprovalEventCallback extends GetUserInfoCallback {
    private final GroupApprovalEvent.Builder builder;

    HandleGroupApprovalEventCallback(GroupApprovalEventHandler handler, GroupApprovalEvent.Builder builder) {
        super(false);
        this.builder = builder;
    }

    /**
     * Posts whatever the response code is, with the info passed in.
     */
    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        EventBus.getDefault().post(builder.setFromUserInfo(info).build());
    }
}
