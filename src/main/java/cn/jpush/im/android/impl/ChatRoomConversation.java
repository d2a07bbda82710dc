/*
 * Chat room conversation built on ConversationImpl. A new message becomes the cached latest
 * message only when its create time is not older than lastMsgDate. Receipt and read updates touch
 * only that latest message. Unread and message counts, title and extra edits, and retraction are
 * not supported: each logs a fixed message and returns a neutral value. The update methods first
 * run a state check and validate their arguments, then write straight onto the LocalMessage or
 * defer to the superclass. getTargetInfo returns a ChatRoomDetail at once, and
 * ChatRoomInfoCallback fills it in later and also rewrites title.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import bolts.Task;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.protocol.messages.ReceiptProtos;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ChatRoomConversation extends ConversationImpl {
    
    /**
     * Fixed log texts, looked up by index throughout the class and built once through decode when
     * the class is initialised.
     */
    private static final String[] strings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    /**
     * Simple class name used as the log tag; ChatRoomInfoCallback also logs under it through its
     * conversation.
     */
    final static String logTag = ChatRoomConversation.class.getSimpleName();

    // 还原经异或处理的字符串常量
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so character i uses the key for i % 5; for
            // example index 7 falls in case 2 and uses 81.
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 42;
                    break;
            }
            // XOR is its own inverse, so running the same key sequence over the output again gives
            // back the input.
            chars[i] = (char) (key ^ chars[i]);
        }
        // Interned so that equal texts share one instance.
        return new String(chars).intern();
    }

    @Override
    protected final Message handleNewMessage(LocalMessage msgImpl) {
        // Only a message at least as new as lastMsgDate replaces the cached latest one. For
        // example, create time 100 against lastMsgDate 120 skips the cache update, though the
        // message is still returned.
        if (msgImpl.getCreateTime() >= lastMsgDate) {
            ConversationCache.getInstance().setLatestMessage(type, targetId, targetAppKey, msgImpl);
        }
        return msgImpl;
    }

    @Override
    public final void updateTitle(String title) {
        Logger.info(logTag, strings[11]);
    }

    @Override
    public final void updateExtra(String extra) {
        Logger.info(logTag, strings[28]);
    }


    @Override
    public final String getTitle() {
        // Returns the field as is; ChatRoomInfoCallback may overwrite it with the fetched room
        // name or, failing that, the target id.
        return title;
    }


    @Override
    protected final boolean checkUnreadLimit(int maxCnt) {
        Logger.info(logTag, strings[26]);
        // Always false here, whatever maxCnt is.
        return false;
    }

    @Override
    public final synchronized int getMessageCount() {
        Logger.info(logTag, strings[13]);
        // Always 0, since chat room messages are not counted.
        return 0;
    }

    /**
     * 聊天室会话始终返回0，不支持这个操作
     */
    @Override
    public int getUnReadMsgCnt() {
        Logger.info(logTag, strings[14]);
        return 0;
    }

    @Override
    public synchronized boolean setUnReadMessageCnt(int count) {
        Logger.info(logTag, strings[27]);
        // Returns false to report that no count was set.
        return false;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        Logger.info(logTag, strings[8]);
        // Returns false to report that nothing was reset.
        return false;
    }

    @Override
    public final Task<Void> updateReceiptList(Collection<ReceiptProtos.MsgReceipt> receiptList) {

        // Returns null rather than a Task when the state check fails, so callers must handle a
        // null result.
        if (!CallbackUtil.checkState(strings[7], null)) {
            return null;
        }
        // Only the cached latest message is tracked. A receipt is applied only when its message id
        // matches that message's server id, and other receipts are ignored.
        for (ReceiptProtos.MsgReceipt receipt : receiptList) {
            LocalMessage latestMsg = (LocalMessage) getLatestMessage();
            if (latestMsg != null) {
                if (receipt.getMsgId() == latestMsg.getServerMessageId()) {
                    latestMsg.setUnreceiptCnt(receipt.getUnreceiptCount());
                    latestMsg.setUnreceiptMtime(receipt.getUnreceiptMtime());
                }
            }
        }

        // Completes at once, with no further work done.
        return Task.forResult(null);
    }

    @Override
    public void retractMessage(Message message, BasicCallback callback) {
        // Not supported; the callback is never invoked.
        Logger.info(logTag, strings[15]);
    }

    /**
     * 消息已读
     *
     * @param msgIdList 消息已读的消息服务器端ID集合
     */
    @Override
    public final boolean markReceived(Collection<java.lang.Long> msgIdList) {
        if (!CallbackUtil.checkState(strings[10], null)) {
            return false;
        }
        // As with receipts, only an id equal to the latest message's server id sets the read flag
        // to 1. All other ids are skipped, yet the method still returns true.
        for (Long id : msgIdList) {
            LocalMessage latestMsg = (LocalMessage) getLatestMessage();
            if (latestMsg != null) {
                if (id.equals(latestMsg.getServerMessageId())) {
                    latestMsg.setReadFlag(1);
                }
            }
        }

        return true;
    }
    
    /**
     * 获取聊天对象详细信息
     *
     * @return 聊天对象详细信息
     */
    @Override
    public Object getTargetInfo() {
        if (!CallbackUtil.checkState(strings[21], null)) {
            return null;
        }
        // The first call builds a placeholder and starts a fetch. Later calls return the same
        // object, which the callback fills in place.
        if (targetInfo == null) {
            // targetId must parse as a long, or NumberFormatException is thrown.
            ChatRoomDetail info = new ChatRoomDetail(Long.parseLong(targetId));
            // Uses title as the name only when it differs from the id, so a title equal to the id
            // leaves the name unset.
            if (!targetId.equals(title)) {
                info.setName(title);
            }
            targetInfo = info;
            // The result arrives through ChatRoomInfoCallback. On failure, that callback clears
            // targetInfo, so the next call builds the placeholder and fetches again.
            new GetChatRoomInfoTask(Collections.singleton(Long.parseLong(targetId)), new ChatRoomInfoCallback(this), false).execute();
        }
        return targetInfo;
    }

    @Override
    public final Task<Long> queryMessageCount(long startTime, long endTime) {
        Logger.info(logTag, strings[25]);
        // Counts are not kept, so any time range yields a completed task holding 0.
        return Task.forResult(0L);
    }

    @Override
    public final boolean updateUnreceiptInfo(Message message, int unreceiptCnt, long unreceiptMtime) {
        if (!CallbackUtil.checkState(strings[12], null)) {
            return false;
        }
        // Past the state check, behaves exactly as the superclass does.
        return super.updateUnreceiptInfo(message, unreceiptCnt, unreceiptMtime);
    }

    /**
     * Sets the create time on the in-memory message only; message is cast to LocalMessage without
     * a null check.
     */
    @Override
    public final boolean updateMessageTime(Message message, long time) {
        if (!CallbackUtil.checkState(strings[9], null)) {
            return false;
        }
        ((LocalMessage) message).setCreateTime(time);
        return true;
    }

    @Override
    public final boolean updateMessageContent(Message message, MessageContent content) {
        if (!CallbackUtil.checkState(strings[24], null)) {
            return false;
        }
        // Null arguments are logged and rejected before the superclass is reached.
        if (message == null || content == null) {
            Logger.error(logTag, strings[23] + message + strings[22] + content);
            return false;
        }
        return super.updateMessageContent(message, content);
    }

    /**
     * Writes the status straight onto the LocalMessage after rejecting a null message or status.
     */
    @Override
    public final boolean updateMessageStatus(Message message, MessageStatus status) {
        if (!CallbackUtil.checkState(strings[20], null)) {
            return false;
        }
        if (message == null || status == null) {
            Logger.error(logTag, strings[6] + message + strings[19] + status);
            return false;
        }
        ((LocalMessage) message).setStatus(status);
        return true;
    }

    @Override
    public final boolean updateServerMessageId(Message message, Long serverMsgId) {
        if (!CallbackUtil.checkState(strings[5], null)) {
            return false;
        }
        // Zero and negative server ids are rejected, along with a null message.
        if (message == null || serverMsgId <= 0L) {
            Logger.error(logTag, strings[6] + message + strings[4] + serverMsgId);
            return false;
        }
        ((LocalMessage) message).setServerMessageId(serverMsgId);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        if (!CallbackUtil.checkState(strings[2], null)) {
            return false;
        }
        // The extra is stored on the message content, so that content must exist too; any null
        // argument is logged and returns false.
        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(logTag, strings[1] + message + strings[0] + key + strings[3] + value);
            return false;
        }
        ((LocalMessage) message).getContent().setBooleanExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Number value) {
        if (!CallbackUtil.checkState(strings[2], null)) {
            return false;
        }
        // Same checks as the Boolean overload; only the setter used differs.
        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(logTag, strings[1] + message + strings[0] + key + strings[3] + value);
            return false;
        }
        ((LocalMessage) message).getContent().setNumberExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, String value) {
        if (!CallbackUtil.checkState(strings[2], null)) {
            return false;
        }
        // Same checks as the Boolean overload, storing a string extra.
        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(logTag, strings[1] + message + strings[0] + key + strings[3] + value);
            return false;
        }
        ((LocalMessage) message).getContent().setStringExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtras(Message message, Map<String, String> extras) {
        if (!CallbackUtil.checkState(strings[17], null)) {
            return false;
        }
        // The whole map goes to setExtras; a null message, content or map is logged and rejected.
        if (message == null || message.getContent() == null || extras == null) {
            Logger.error(logTag, strings[18] + message + strings[16] + extras);
            return false;
        }
        ((LocalMessage) message).getContent().setExtras(extras);
        return true;
    }

}
