package cn.jpush.im.android.util;

import cn.jpush.im.android.impl.LocalMessage;

import java.util.Comparator;

/** The order of messages in a conversation. */
public final class MessageOrder {
    private MessageOrder() {
    }

    /** Oldest first, by creation time. */
    public static final class MessageComparator implements Comparator<LocalMessage> {
        @Override
        public final int compare(LocalMessage first, LocalMessage second) {
            // Long.compare cannot overflow as subtracting the times could; equal times give 0.
            return Long.compare(first.getCreateTime(), second.getCreateTime());
        }
    }
}
