/*
 * Carries a group event's data: the group, the operator, the event type, the affected users and
 * the group's members. create builds it only for a typed event and works out from the affected ids
 * whether the current user is among them.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.EventNotificationContent;

import java.util.Collection;
import java.util.List;

/** The content of a group event's message: who did what to which members of the group. */
public class EventNotificationMessage extends EventNotificationContent {
    private final long groupId;
    private final long operatorId;
    private final EventNotificationType eventNotificationType;
    private final List<Long> userIds;
    private final List<String> userNames;
    private final boolean containsMe;
    private final Collection<Long> groupMemberIds;

    /**
     * The lists and collection are kept as given.
     */
    public EventNotificationMessage(long groupId, long operatorId, EventNotificationType type, List<Long> userIds,
                                    List<String> userNames, boolean containsMe, Collection<Long> groupMemberIds) {
        this.groupId = groupId;
        this.operatorId = operatorId;
        this.eventNotificationType = type;
        this.userIds = userIds;
        this.userNames = userNames;
        this.containsMe = containsMe;
        this.groupMemberIds = groupMemberIds;
    }

    /** The event's content; null when the event has no type. */
    public static EventNotificationMessage create(long groupId, long operatorId, EventNotificationType type,
                                                  List<Long> userIds, List<String> userNames,
                                                  Collection<Long> groupMemberIds) {
        // With no type, nothing is built, and callers must handle the null.
        if (type == null) {
            return null;
        }
        // userIds must be non-null here. containsMe is true when the current user's uid appears
        // among the affected ids.
        return new EventNotificationMessage(groupId, operatorId, type, userIds, userNames,
                userIds.contains(ClientConfig.getUid()), groupMemberIds);
    }

    public EventNotificationType getEventNotificationType() {
        return eventNotificationType;
    }
}
