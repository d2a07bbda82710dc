package cn.jpush.im.android.common;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The messages that arrive before the dispatcher's worker starts, in order of arrival. */
final class PendingMessageQueue {
    /**
     * A concurrent queue lets messages be added on one thread while the worker drains them on
     * another; order of arrival is kept.
     */
    final ConcurrentLinkedQueue<Object> pendingMessages = new ConcurrentLinkedQueue<>();

    void enqueue(Object message) {
        pendingMessages.add(message);
    }

    Object dequeue() {
        // Returns null once the queue is empty.
        return pendingMessages.poll();
    }

    boolean hasNext() {
        return !pendingMessages.isEmpty();
    }

    void clear() {
        pendingMessages.clear();
    }
}
