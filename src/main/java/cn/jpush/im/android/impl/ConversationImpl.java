/*
 * Holds one conversation's row fields and its messages in memory. Each stored message passes
 * through handleNewMessage, which numbers it and may make it the conversation's latest. Unread
 * counts change through setUnReadMessageCnt, which also moves the client-wide total and writes the
 * count through ConversationCache. The per-message update methods only change the in-memory
 * message objects.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.helpers.CommandHelper;
import cn.jpush.im.android.net.command.RetractMessageCommand;
import cn.jpush.im.android.protocol.messages.ReceiptProtos;
import cn.jpush.im.api.BasicCallback;

import bolts.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single or group conversation (and, through {@link ChatRoomConversation}, a chat room): its row's
 * fields, and its messages in memory. Row changes go through {@link ConversationCache}.
 */
public class ConversationImpl extends Conversation {
    /**
     * Shared by every conversation; each retract takes the next value.
     */
    private static final AtomicLong seq = new AtomicLong();
    protected String id;
    protected ConversationType type;
    protected String targetId;
    protected String targetAppKey;
    protected String title;
    protected String displayName;
    protected String avatarPath;
    protected String extra;
    protected String tableName;
    protected String localName;
    protected int unReadMsgCnt;
    protected long lastMsgDate;
    protected long latestMsgTime;
    protected ContentType latestType;
    protected String latestText;
    protected Message latestMessage;
    protected Object targetInfo;
    /**
     * Copy-on-write, so the loops below can iterate while another thread adds a message. Position
     * in this list sets each message's id.
     */
    private final List<LocalMessage> messages = new CopyOnWriteArrayList<>();
    // server message ids known to be in this conversation (sent or synced), with their time
    private final Map<Long, Long> knownMessages = new ConcurrentHashMap<>();
    /**
     * Server message id to retract time.
     */
    private final Map<Long, Long> retractedMessages = new ConcurrentHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /**
     * Null when there is no path. The file is not checked for existence.
     */
    public File getAvatarFile() {
        return avatarPath == null ? null : new File(avatarPath);
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public void setUnReadMsgCnt(int unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    /** The read boundary: received messages created after it are unread. */
    public long getLatestMsgTime() {
        return latestMsgTime;
    }

    public void setLatestMsgTime(long latestMsgTime) {
        this.latestMsgTime = latestMsgTime;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public Message getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(Message latestMessage) {
        this.latestMessage = latestMessage;
    }

    /** The user (single) or group (group) this conversation is with, as the SDK has it. */
    public Object getTargetInfo() {
        // The lookup result is cached in the field, but a null result is looked up again on the
        // next call. A group's targetId must parse as a long, or parseLong throws. Any other
        // conversation type stays null.
        if (targetInfo == null) {
            if (type == ConversationType.single) {
                targetInfo = UserInfoManager.getUserByName(targetId, targetAppKey);
            } else if (type == ConversationType.group) {
                targetInfo = GroupCache.getGroupInfo(Long.parseLong(targetId));
            }
        }
        return targetInfo;
    }

    /**
     * No-disturb only when the target's flag is exactly 1. Any other value, or no target info,
     * counts as disturbable.
     */
    public boolean isNoDisturb() {
        Object info = getTargetInfo();
        if (info instanceof UserInfo) {
            return ((UserInfo) info).getNoDisturb() == 1;
        }
        return info instanceof GroupInfo && ((GroupInfo) info).getNoDisturb() == 1;
    }

    /**
     * The alias is written through the cache; the title field here is not set by this call.
     */
    public void updateTitle(String title) {
        ConversationCache.getInstance().updateConversationAlias(type, targetId, targetAppKey, title);
    }

    /**
     * The text is stored as the conversation's draft through the cache; the extra field is not
     * changed here.
     */
    public void updateExtra(String extra) {
        ConversationCache.getInstance().setDraft(type, targetId, targetAppKey, extra);
    }

    /**
     * Strictly below: with 99 unread and a limit of 99, the answer is false.
     */
    protected boolean checkUnreadLimit(int maxCnt) {
        return unReadMsgCnt < maxCnt;
    }

    /**
     * Only the difference moves the client-wide total, and only when the conversation is not
     * no-disturb. For example, going from 3 to 5 adds 2, and a reset from 5 to 0 subtracts 5. The
     * in-memory count is set before the cache write, and the method returns the cache's result.
     */
    public synchronized boolean setUnReadMessageCnt(int count) {
        if (!isNoDisturb()) {
            ClientConfig.addTotalUnreadCount(count - unReadMsgCnt);
        }
        unReadMsgCnt = count;
        return ConversationCache.getInstance().setUnreadCount(type, targetId, targetAppKey, count, true);
    }

    /**
     * Calling setUnReadMessageCnt while holding this lock works because Java monitors are
     * reentrant.
     */
    public synchronized boolean resetUnreadCount() {
        return setUnReadMessageCnt(0);
    }

    /** Counts again the received messages after the read boundary. */
    public void refreshUnreadCount() {
        // Only received, non-custom messages created strictly after latestMsgTime count. With a
        // boundary of 1000, messages at 1000 and 1500 give 1.
        int count = 0;
        for (LocalMessage message : messages) {
            if (message.getDirect() == MessageDirect.receive && message.getContentType() != ContentType.custom
                    && message.getCreateTime() > latestMsgTime) {
                count++;
            }
        }
        setUnReadMessageCnt(count);
    }

    /**
     * Counts only the messages held in memory.
     */
    public synchronized int getMessageCount() {
        return messages.size();
    }

    public LocalMessage getMessage(long serverMessageId) {
        // A linear scan that returns the first message with that server id, or null when there is
        // none.
        for (LocalMessage message : messages) {
            if (message.getServerMessageId() == serverMessageId) {
                return message;
            }
        }
        return null;
    }

    public Task<Long> queryMessageCount(long startTime, long endTime) {
        long count = 0;
        for (LocalMessage message : messages) {
            // Both ends are inclusive. The task is already complete when it is returned, so
            // nothing runs in the background.
            if (message.getCreateTime() >= startTime && message.getCreateTime() <= endTime) {
                count++;
            }
        }
        return Task.forResult(count);
    }

    /** Keeps the message; it becomes the latest message when it is the newest. */
    protected Message handleNewMessage(LocalMessage msgImpl) {
        // The id is the list size after the add, so it is a 1-based position: the first message
        // gets 1. A message whose time equals lastMsgDate still becomes the latest.
        messages.add(msgImpl);
        msgImpl.setId(messages.size());
        if (msgImpl.getCreateTime() >= lastMsgDate) {
            ConversationCache.getInstance().setLatestMessage(type, targetId, targetAppKey, msgImpl);
        }
        return msgImpl;
    }

    public LocalMessage saveMessage(LocalMessage message, boolean countUnread) {
        handleNewMessage(message);
        // Adds exactly one through setUnReadMessageCnt, so the client-wide total moves as well.
        if (countUnread) {
            setUnReadMessageCnt(getUnReadMsgCnt() + 1);
        }
        return message;
    }

    /** Keeps the synced messages that this conversation does not hold yet; returns them. */
    public List<LocalMessage> saveMessages(long syncKey, List<LocalMessage> list, Collection<Long> newMessageIds,
                                           Collection<Long> syncedMessageIds, LocalMessage latest, int unreadCount) {
        List<LocalMessage> saved = new ArrayList<>();
        for (LocalMessage message : list) {
            long serverId = message.getServerMessageId();
            // Skips ids recorded as known or already held. A duplicate inside the same list is
            // skipped too, because the first copy is added before the second is checked.
            if (!knownMessages.containsKey(serverId) && getMessage(serverId) == null) {
                handleNewMessage(message);
                saved.add(message);
            }
        }
        // The unread count grows by the given amount, however many messages were actually saved.
        if (unreadCount > 0) {
            setUnReadMessageCnt(getUnReadMsgCnt() + unreadCount);
        }
        return saved;
    }

    /** Records a message of this conversation that the server holds (sent from here, or received). */
    public void addKnownMessage(long serverMessageId, long createTime) {
        // A later call for the same id replaces its time.
        knownMessages.put(serverMessageId, createTime);
    }

    public void addRetractedMessage(long serverMessageId, long retractTime) {
        retractedMessages.put(serverMessageId, retractTime);
    }

    /** A message of a group event, received into this conversation. */
    public Message createReceivedMessage(EventNotificationMessage content, String fromName, String fromID,
                                         String fromAppKey, long createTime, long serverMessageId, String targetName) {
        LocalMessage message = new LocalMessage();
        message.setTargetType(type);
        message.setTargetID(targetId);
        message.setTargetAppKey(targetAppKey);
        message.setTargetName(targetName);
        message.setFromID(fromID);
        message.setFromName(fromName);
        message.setFromAppKey(fromAppKey);
        message.setCreateTime(createTime);
        message.setServerMessageId(serverMessageId);
        // Content is set before direction and status. The message is saved without raising the
        // unread count.
        updateMessageContent(message, content);
        message.setDirect(MessageDirect.receive);
        message.setStatus(MessageStatus.receive_success);
        message.setTargetInfo(getTargetInfo());
        return saveMessage(message, false);
    }

    public void retractMessage(Message message, BasicCallback callback) {
        // The same number is passed in both sequence positions. The message must be a LocalMessage
        // or the cast throws.
        long next = seq.incrementAndGet();
        CommandHelper.sendCommand(new RetractMessageCommand(message.getServerMessageId(), next, next, this,
                (LocalMessage) message), callback);
    }

    public boolean markReceived(Collection<Long> msgIdList) {
        // Ids with no matching message are skipped, and the result is true even when nothing
        // matched.
        for (Long id : msgIdList) {
            LocalMessage message = getMessage(id);
            if (message != null) {
                message.setReadFlag(1);
            }
        }
        return true;
    }

    public Task<Void> updateReceiptList(Collection<ReceiptProtos.MsgReceipt> receiptList) {
        // Receipts for messages not held here are skipped. The returned task is already complete.
        for (ReceiptProtos.MsgReceipt receipt : receiptList) {
            LocalMessage message = getMessage(receipt.getMsgId());
            if (message != null) {
                updateUnreceiptInfo(message, receipt.getUnreceiptCount(), receipt.getUnreceiptMtime());
            }
        }
        return Task.forResult(null);
    }

    /** Takes the unreceipted count when it is newer than the one the message has. */
    public boolean updateUnreceiptInfo(Message message, int unreceiptCnt, long unreceiptMtime) {
        LocalMessage msgImpl = (LocalMessage) message;
        // Only a strictly newer time wins. If the stored time is 200, a receipt at 200 gives false
        // and one at 250 gives true.
        if (unreceiptMtime > msgImpl.getUnreceiptMtime()) {
            msgImpl.setUnreceiptCnt(unreceiptCnt);
            msgImpl.setUnreceiptMtime(unreceiptMtime);
            return true;
        }
        return false;
    }

    /**
     * This and the update methods after it change only the in-memory message and always return
     * true. Each method that casts needs a LocalMessage.
     */
    public boolean updateMessageTime(Message message, long time) {
        ((LocalMessage) message).setCreateTime(time);
        return true;
    }

    public boolean updateMessageContent(Message message, MessageContent content) {
        LocalMessage msgImpl = (LocalMessage) message;
        msgImpl.setContentType(content.getContentType());
        // The type name is the enum's toString.
        msgImpl.setContentTypeName(content.getContentType().toString());
        msgImpl.setContent(content);
        msgImpl.setContentJson(content);
        return true;
    }

    public boolean updateMessageStatus(Message message, MessageStatus status) {
        ((LocalMessage) message).setStatus(status);
        return true;
    }

    public boolean updateServerMessageId(Message message, Long serverMsgId) {
        ((LocalMessage) message).setServerMessageId(serverMsgId);
        return true;
    }

    /**
     * This and the overloads after it write into the message's content, so the content must be
     * non-null.
     */
    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        message.getContent().setBooleanExtra(key, value);
        return true;
    }

    public boolean updateMessageExtra(Message message, String key, Number value) {
        message.getContent().setNumberExtra(key, value);
        return true;
    }

    public boolean updateMessageExtra(Message message, String key, String value) {
        message.getContent().setStringExtra(key, value);
        return true;
    }

    public boolean updateMessageExtras(Message message, Map<String, String> extras) {
        message.getContent().setExtras(extras);
        return true;
    }
}
