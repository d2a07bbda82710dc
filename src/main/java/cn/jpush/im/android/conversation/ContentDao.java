/*
 * Keeps in memory the set of sync events already handled, each keyed as the group id and event id
 * joined by a slash, so group 12 with event 345 is stored as "12/345". saveEvents marks every
 * event of a batch under one group id, and isEventHandled tests whether a key is present. The set
 * exists only while the process runs.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.protocol.proto.MessageProto;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The sync events already handled, by group (0 for events of no group), so that a repeated event is skipped. */
public final class ContentDao {
    private static final ContentDao INSTANCE = new ContentDao();
    /**
     * Backed by a ConcurrentHashMap, so threads can add and look up keys without a lock.
     */
    private final Set<String> handledEvents = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ContentDao() {
    }

    public static ContentDao getInstance() {
        return INSTANCE;
    }

    public boolean isEventHandled(long groupId, long eventId) {
        // The group id and the event id are joined with a slash, so a pair such as 1/23 and 12/3
        // produce different keys.
        return handledEvents.contains(groupId + "/" + eventId);
    }

    /**
     * The time argument takes no part in the key; adding a key that is already present leaves the
     * set as it was.
     */
    public void saveHandledEvent(long groupId, long eventId, long time) {
        handledEvents.add(groupId + "/" + eventId);
    }

    public void saveEvents(long groupId, List<MessageProto.SyncEvent> events) {
        // Every event is keyed under the groupId passed in, not under any group that the event
        // itself names.
        for (MessageProto.SyncEvent event : events) {
            saveHandledEvent(groupId, event.getEventId(), event.getCtime());
        }
    }
}
