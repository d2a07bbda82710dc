/*
 * Handles the chat room fetch started by ChatRoomConversation.getTargetInfo and updates that
 * conversation. On success it copies the first result into the placeholder detail, sets the title
 * to the room name or the target id, and posts a ConversationRefreshEvent on the default EventBus.
 * Otherwise it clears targetInfo and logs a warning.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.util.Logger;

import java.util.List;

final class ChatRoomInfoCallback extends RequestCallback {
    /**
     * Warning text logged when the fetch fails.
     */
    private static final String strings = decode("");
    /**
     * Conversation whose targetInfo and title this callback writes.
     */
    final ChatRoomConversation conversation;

    // 还原经异或处理的字符串常量
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // XOR with a five-key cycle; index 4 uses 63, and index 5 wraps back to 99.
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void gotResult(int status, String desc, Object ret) {
        List<ChatRoomInfo> list = (List<ChatRoomInfo>) ret;
        if (status == 0 && list.size() > 0) {
            // Copies into the existing object, so callers already holding the detail from
            // getTargetInfo see the new values.
            ChatRoomDetail detail = ((ChatRoomDetail) conversation.targetInfo);
            detail.copyFrom((ChatRoomDetail) list.get(0));
            // Falls back to targetId when the fetched room has no name.
            conversation.title = detail.getName() != null ? detail.getName() : conversation.targetId;
            ConversationRefreshEvent event = new ConversationRefreshEvent(conversation,
                    ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
            EventBus.getDefault().post(event);
        } else {
            // Clearing it makes the next getTargetInfo call build the detail and fetch again.
            conversation.targetInfo = null;
            Logger.warn(conversation.logTag, strings);
        }
    }

    ChatRoomInfoCallback(ChatRoomConversation conv) {
        this.conversation = conv;
    }
}
