package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/**
 * Tells that the logged-in session changed, carrying that user's profile and the cause: logout,
 * deletion or a password change.
 */
public class LoginStateChangeEvent {
    public enum Reason {
        user_logout, user_deleted, user_password_change
    }

    private final UserInfo myInfo;
    private final Reason reason;

    public LoginStateChangeEvent(UserInfo myInfo, Reason reason) {
        this.myInfo = myInfo;
        this.reason = reason;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }

    public Reason getReason() {
        return reason;
    }
}
