package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** The content of a message that tells of a group event. */
public abstract class EventNotificationContent extends MessageContent {
    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit, group_info_updated,
        group_member_keep_silence, group_member_keep_silence_cancel
    }

    protected EventNotificationContent() {
        // This is the only constructor, so every subclass carries the eventNotification type.
        this.contentType = ContentType.eventNotification;
    }
}
