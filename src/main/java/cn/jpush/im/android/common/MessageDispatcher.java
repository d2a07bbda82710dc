/*
 * Receives chat messages from sync packets, single protobuf messages or batch syncs, converts them
 * to LocalMessage objects, and sends each through one dispatch point. That point either parks the
 * message in a pending queue until the worker is started or processes it at once. Image and voice
 * messages first go to a media downloader, whose callback re-enters dispatch when the download
 * ends. Processing fetches missing group or user info, records the message on its conversation,
 * posts an EventBus event when sync is requested, and may raise a system notification. One shared
 * instance holds the running flag, queue, notification throttle time and notification manager;
 * startWorker drains the queue and reset returns to queuing.
 */
package cn.jpush.im.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.im.android.ClientConfig;
import bolts.Task;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.protocol.proto.ChatProto;
import cn.jpush.im.android.protocol.im.receipt.ReceiptInfo;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.android.conversation.ConversationCache;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.conversation.UserInfoManager;
import cn.jpush.im.android.impl.ConversationImpl;
import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.LocalMessage;
import cn.jpush.im.android.impl.UserEntity;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.MessageConverter;
import cn.jpush.im.android.util.download.MediaDownloader;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageDispatcher {
    /**
     * False until startWorker runs and again after reset; while it is false, dispatchMessage parks
     * messages in pendingQueue instead of processing them.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private NotificationManager notificationManager;
    private ApplicationInfo appInfo;
    /**
     * Time in milliseconds of the last notification that was allowed sound, vibration or lights;
     * buildNotification uses it for a five-second throttle.
     */
    private long lastNotifyTime = 0;
    /**
     * Holds messages dispatched before the worker starts; the worker thread from startWorker
     * drains it, and reset clears it.
     */
    private PendingMessageQueue pendingQueue = new PendingMessageQueue();

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MessageDispatcher instance;

    /**
     * Reads the system service and application info from ClientConfig.context, so that context
     * must be set before the first getInstance call.
     */
    private MessageDispatcher() {
        notificationManager = (NotificationManager) ClientConfig.context.getSystemService(strings[38]);
        appInfo = ClientConfig.context.getApplicationInfo();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    /**
     * Chatroom messages are wrapped in a ChatRoomMessageEvent holding a one-element list; every
     * other message, and a null one, goes out as a MessageEvent on the default EventBus.
     */
    public static void postEvent(int responseCode, String reason, Message msg) {
        MessageBaseEvent event;
        if (msg != null && msg.getTargetType() == ConversationType.chatroom) {
            event = new ChatRoomMessageEvent(responseCode, reason, Collections.singletonList(msg));
        } else {
            event = new MessageEvent(responseCode, reason, msg);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Carries the notify and sync flags across the asynchronous download, so the message is later
     * dispatched with the same flags it would have had if it had no media.
     */
    private final class MediaDownloadCallback extends DownloadCompletionCallback {

        private LocalMessage message;
        private boolean notifyFlag = true;
        private boolean syncFlag = true;

        public MediaDownloadCallback(LocalMessage message, boolean needNotify, boolean needSync) {
            super(false);
            this.message = message;
            this.notifyFlag = needNotify;
            this.syncFlag = needSync;
        }

        /**
         * Ignores status, desc and file, so the message is dispatched whether or not the download
         * succeeded; it is dropped with only a warning if its conversation is no longer in the
         * cache.
         */
        @Override
        public final void onComplete(int status, String desc, File file) {
            String targetId = message.getTargetID();
            ConversationType conversationType = message.getTargetType();
            ConversationImpl conversation = ConversationCache.getInstance().findConversation(
                    conversationType, targetId, message.getTargetAppKey());
            if (conversation == null) {
                Logger.warn(CALLBACK_STRINGS[0], CALLBACK_STRINGS[1]);
            } else {
                dispatchMessage(message, notifyFlag, syncFlag);
            }
        }
    }

    /**
     * Snapshot of one dispatch call's arguments, kept so that the worker thread can replay
     * processMessage with them later.
     */
    private final class PendingMessage {
        public PendingMessage(LocalMessage message, boolean needNotify, boolean needSync) {
            this.message = message;
            this.notifyFlag = needNotify;
            this.syncFlag = needSync;
        }
        public LocalMessage message;
        boolean notifyFlag;
        boolean syncFlag;
    }

    /**
     * Both this method and startWorker lock the instance, so each call sees running either before
     * or after startWorker sets it. Earlier calls land in the queue, and later ones are processed
     * directly on the caller's thread.
     */
    private synchronized void dispatchMessage(LocalMessage msg, boolean notify, boolean sync) {
        if (!running.get()) {
            Logger.debug(strings[1], strings[36] + pendingQueue.pendingMessages);
            pendingQueue.enqueue(new PendingMessage(msg, notify, sync));
        } else {
            Logger.debug(strings[1], strings[37]);
            processMessage(msg, notify, sync);
        }
    }

    /**
     * Returns true only for image and voice content, after starting a download whose callback will
     * dispatch the message; for any other type it returns false and the caller must dispatch it.
     * The result says nothing about whether the download succeeds.
     */
    private boolean tryDownloadMedia(LocalMessage message, boolean needNotify, boolean needSync, boolean isHistory) {
        MediaDownloader downloader = new MediaDownloader();
        boolean recognized = true;
        switch (message.getContentType()) {
            case image:
                downloader.downloadImage(message, new MediaDownloadCallback(message, needNotify, needSync), isHistory);
                break;
            case voice:
                downloader.downloadVoice(message, new MediaDownloadCallback(message, needNotify, needSync), isHistory);
                break;
            default:
                recognized = false;
                break;
        }
        return recognized;
    }

    /**
     * Suppresses the notification when any of these holds: global no-disturb equals 1, the
     * target's own no-disturb equals 1, the sending options hide notifications, the user is
     * currently chatting with this target, the highest bit of the notification flags is set, or
     * the content is custom without custom notifications enabled.
     */
    private void buildNotification(LocalMessage message) {
        boolean noDisturb;
        String targetId = null;
        boolean notify = false;
        boolean doNotNotify = false;
        Notification notification = null;
        boolean globalDoNoDisturb = 1 == ClientConfig.getNoDisturbGlobal();
        ConversationType conversationType = message.getTargetType();
        if (ConversationType.single == conversationType) {
            UserInfo user = (UserInfo) message.getTargetInfo();
            // Single chats are keyed by target ID plus app key and groups by ID alone; this key is
            // what gets compared with ClientConfig.currentChattingTarget.
            targetId = message.getTargetID() + message.getTargetAppKey();
            noDisturb = user.getNoDisturb() == 1;
        } else {
            GroupInfo group = (GroupInfo) message.getTargetInfo();
            targetId = message.getTargetID();
            noDisturb = group.getNoDisturb() == 1;
        }
        boolean showNotification = true;
        if(message.getSendingOptions() != null){
            showNotification = message.getSendingOptions().isShowNotification();
        }
        boolean atFront = targetId.equals(ClientConfig.currentChattingTarget);
        boolean showInBroadcast = (ClientConfig.getNotificationFlags() & 0x80000000) != 0;
        boolean isCustom = message.getContentType() == ContentType.custom;
        boolean customNotificationEnabled = message.getSendingOptions() != null && message.getSendingOptions().isCustomNotficationEnabled();
        doNotNotify = globalDoNoDisturb || noDisturb || !showNotification || atFront || showInBroadcast || (isCustom && !customNotificationEnabled);
        notify = !doNotNotify;
        if (notify) {
            long now = System.currentTimeMillis();
            int defaults = ClientConfig.getNotificationFlags();
            // These bit values match the checks near the end, where the ClientConfig notification
            // flags are read as a bitmask of sound, vibrate and lights.
            int LIGHTS = 4, SOUND = 1, VIBRATE = 2;
            // Example: if the last loud notification was at 10,000 ms and this one comes at
            // 13,000, the gap of 3,000 is under 5,000, so defaults becomes 0 and lastNotifyTime
            // stays 10,000. A message at 16,000 is then loud again. Math.abs also treats a clock
            // that moved backwards as a small gap.
            if (Math.abs(now - lastNotifyTime) < 5*1000) {
                defaults = 0; // no sound, vibration or lights for notifications within 5 seconds of the last one
            } else {
                lastNotifyTime = now;
            }
            // The cached conversation supplies the unread count and the group title; without it no
            // notification is shown.
            ConversationImpl conversation = ConversationCache.getInstance().findConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
            if (conversation == null) {
                Logger.warn(strings[1], strings[18]);
                return;
            } else {
                int unreadCount = conversation.getUnReadMsgCnt();
                String title = "";
                UserEntity contact = (UserEntity)message.getFromUser();

                String msgFromName = message.getFromName();
                // Title priority: the message's from-name when its flag is 1, then the contact's
                // note name, then the from-name anyway, then the contact's display name, and
                // finally the sender ID.
                if (!TextUtils.isEmpty(msgFromName) && message.getFromNameFlag()==1 ) {
                    title = msgFromName;
                } else if (contact != null && !TextUtils.isEmpty(contact.getNotename())) {
                    title = contact.getNotename();
                } else if (!TextUtils.isEmpty(msgFromName)) {
                    title = msgFromName;
                } else if (contact != null) {
                    title = contact.getDisplayName(false);
                } else
                    title = message.getFromID();

                String countText = "";
                // The count suffix appears only when more than one message is unread. It is
                // formatted with Locale.CHINA, so the number does not depend on the device locale.
                if (unreadCount > 1)
                    countText = String.format(Locale.CHINA, strings[10], unreadCount);

                // senderName keeps the person's name for the text prefix, because in group chats
                // the title is replaced by the group name, the conversation title or a fallback
                // string.
                String senderName = title;
                if (ConversationType.group == conversation.getType()) {
                    GroupEntity groupInfo = (GroupEntity) conversation.getTargetInfo();
                    if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                        title = groupInfo.getGroupName();
                    } else if(!TextUtils.isEmpty(conversation.getTitle())){
                        title = conversation.getTitle();
                    } else{
                        title = strings[25];
                    }
                }

                // The unread suffix is added after the group substitution, so it applies to single
                // and group chats alike.
                title = title + countText;

                String text = "";
                String tickerText = "";
                // Prompt content is shown as-is, with no sender prefix. Enabled
                // custom-notification options replace the title and text entirely. Otherwise the
                // text is the mention prefix and sender name followed by a string chosen by
                // content type.
                if (ContentType.prompt == message.getContentType()) {
                    PromptContent promptContent = (PromptContent)message.getContent();
                    text = promptContent.getPromptText();
                    tickerText = text;
                } else //如果自定义消息设置要显示
                    if(message.getSendingOptions() != null && message.getSendingOptions().isCustomNotficationEnabled()){
                        title = message.getSendingOptions().getNotificationTitle();
                        String prefix = "";
                        // The at-prefix from the sending options is added when the message
                        // mentions the current user or everyone.
                        if (message.isAtMe() || message.isAtAll()) {
                            prefix = prefix + message.getSendingOptions().getNotificationAtPrefix();
                        }
                        Logger.debug(strings[1], strings[22] + message.isAtMe() + strings[19] + message.isAtAll() + strings[8] + message.getSendingOptions().getNotificationAtPrefix());
                        text = prefix + message.getSendingOptions().getNotificationText();
                        Logger.debug(strings[1], strings[29] + text);
                        tickerText = text;
                    } else {
                        String prefix = "";
                        if (message.isAtMe()) {
                            prefix = strings[14];
                        }
                        // Checked after the at-me case, so when a message both mentions the user
                        // and everyone, the at-all prefix wins.
                        if (message.isAtAll()) {
                            prefix = strings[20];
                        }
                        String from = prefix + senderName;
                        switch (message.getContentType()) {
                            case image:
                                text = from + strings[27];
                                tickerText = from + strings[26];
                                break;
                            case voice:
                                text = from + strings[5];
                                tickerText = from + strings[24];
                                break;
                            // Only text content shows its body, and there the body and ticker are
                            // identical; other types show fixed strings.
                            case text:
                                TextContent content = (TextContent) message.getContent();
                                text = from + content.getText();
                                tickerText = text;
                                break;
                            case video:
                                text = from + strings[15];
                                tickerText = from + strings[28];
                                break;
                            case file:
                                text = from + strings[16];
                                tickerText = from + strings[21];
                                break;
                            case location:
                                text = from + strings[11];
                                tickerText = from + strings[6];
                                break;
                            default:
                                text = from + strings[7];
                                tickerText = from + strings[9];
                                break;
                        }
                    }

                // The broadcast carries the target ID, app key, conversation type and server
                // message ID as extras, so whatever receives the tap can locate the conversation.
                Intent notificationIntent = new Intent(strings[13]);
                notificationIntent.addCategory(ClientConfig.context.getPackageName());
                notificationIntent.putExtra(strings[12], message.getTargetID());
                notificationIntent.putExtra(strings[4], message.getTargetAppKey());
                notificationIntent.putExtra(strings[17], conversation.getType().toString());
                notificationIntent.putExtra(strings[23], message.getServerMessageId());

                // The request code is the hash of ID plus app key, the same value used as the
                // notification ID below and in cancelNotification. Each conversation therefore
                // keeps one notification, replaced by newer ones, and FLAG_UPDATE_CURRENT
                // refreshes its extras, such as the message ID.
                PendingIntent contentIntent = PendingIntent.getBroadcast(ClientConfig.context, (message.getTargetID()+message.getTargetAppKey()).hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //if less than 3.0(HONEYCOMB)
                if (Build.VERSION.SDK_INT < 11) {
                    // Below API 11 there is no builder, so only the icon, time, ticker and
                    // auto-cancel flag are set, and no content title or text.
                    notification = new Notification();
                    //notification.setLatestEventInfo(ClientConfig.context, title, text, contentIntent);
                    notification.icon = appInfo.icon;
                    notification.when = System.currentTimeMillis();
                    notification.tickerText = tickerText;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                } else {
                    final Notification.Builder builder = new Notification.Builder(ClientConfig.context).
                            setContentTitle(title).
                            setContentText(text).
                            setTicker(tickerText).
                            setSmallIcon(appInfo.icon).
                            setLargeIcon(BitmapFactory.decodeResource(ClientConfig.context.getResources(), appInfo.icon)).
                            setAutoCancel(true).
                            setContentIntent(contentIntent);
                    // Notification.Builder.build() exists only from API 16; older builders use
                    // getNotification.
                    if (Build.VERSION.SDK_INT < 16)
                        notification = builder.getNotification();
                    else
                        notification = builder.build();

                }

                // Sound, vibration and lights are added after building; all three stay off inside
                // the throttle window, where defaults was zeroed.
                if ((defaults & SOUND) != 0) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                if ((defaults & VIBRATE) != 0) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                if ((defaults & LIGHTS) != 0) {
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                }
            }
            if (notification != null) {
                notificationManager.notify((message.getTargetID()+message.getTargetAppKey()).hashCode(), notification);
            }
        }
    }

    /**
     * A null message is logged and dropped, and so is one whose conversation is not cached. For
     * groups, a target ID that is not numeric aborts processing, so there is no event and no
     * notification. The tasks for missing group info, members or user info run in the background,
     * and processing continues without waiting for them.
     */
    private void processMessage(LocalMessage msg, boolean notify, boolean sync) {
        if (msg == null) {
            Logger.info(strings[1], strings[42]);
            return;
        } else {
            ConversationImpl conv = ConversationCache.getInstance().findConversation(msg.getTargetType(), msg
                    .getTargetID(), msg.getTargetAppKey());
            if (conv != null) {
                switch (conv.getType()) {
                    case group: {
                        long gid = 0;
                        try {
                            gid = Long.parseLong(conv.getTargetId());
                        } catch (NumberFormatException e) {
                            Logger.fatal(strings[1], strings[39]);
                            return;
                        }

                        GroupEntity groupInfo = GroupCache.getGroupInfo(gid);
                        if (groupInfo == null) {
                            // group info not cached locally, so fetch it
                            GetGroupInfoTask task = new GetGroupInfoTask(gid, null, false, false, false);
                            task.execute();
                        } else {
                            Set<Long> uids = groupInfo.getMemberIds();
                            if (uids == null || uids.isEmpty()) {
                                // no group user ids, so get group members first
                                GetGroupMembersTask task = new GetGroupMembersTask(gid, null, false, true);
                                task.execute();
                            }
                        }
                    }
                    break;
                    case single: {
                        UserInfo user = UserInfoManager.getInstance().getUserByName(conv.getTargetId(), conv.getTargetAppKey());
                        if (user == null) {
                            GetUserInfoTask task = new GetUserInfoTask(conv.getTargetId(), conv.getTargetAppKey(), null, false, false, true);
                            task.execute();
                        }
                    }
                    break;
                    default:
                        break;
                }

                // With sync on, sender info is refetched when the message's sender mtime is newer
                // than the cached one, the server message ID and create time are recorded on the
                // conversation, and an event with code 0 is posted.
                if (sync) {
                    UserInfo userInfo = msg.getFromUser();
                    if ((userInfo != null)
                            && (msg.getSenderUserInfoMTime() > userInfo.getmTime())) {
                        Logger.debug(strings[1], strings[43]);
                        GetUserInfoTask task = new GetUserInfoTask(userInfo.getUserID(), null, true, false, false);
                        task.execute();
                    }
                    conv.addKnownMessage(msg.getServerMessageId(), msg.getCreateTime());
                    MessageDispatcher.postEvent(0, strings[40], msg);
                }
                // Only received messages can notify; messages in the send direction never do.
                if (notify && msg.getDirect() == MessageDirect.receive) {
                    buildNotification(msg);
                }
            } else {
                Logger.debug(strings[1], strings[41]);
            }
        }
    }

    /**
     * Returns null when no user is logged in. Otherwise it returns the parsed message at once,
     * even though its processing may still wait on a download or the pending queue.
     */
    public final LocalMessage receiveFromServer(ChatProto.MessageSyncPacket packet, boolean needNotify, boolean needSync, int unreceiptCount) {
        LocalMessage message = null;

        if (!CallbackUtil.checkUserLogin(strings[46])) {
            Logger.error(strings[1], strings[45]);
            return null;
        } else {
            String targetId = packet.getTargetId().toStringUtf8();
            Logger.debug(strings[1], strings[44] + targetId);

            message = (LocalMessage) MessageConverter.parseReceivedMessage(packet, unreceiptCount);

            // Media messages are dispatched later by the download callback; everything else is
            // dispatched here.
            if (!tryDownloadMedia(message, needNotify, needSync, false)) {
                dispatchMessage(message, needNotify, needSync);
            }
        }

        return message;
    }

    /**
     * Returns null when no user is logged in or when conversion yields null. Otherwise it returns
     * the whole parsed list, while only some entries are dispatched in the loop below.
     */
    public final Collection<LocalMessage> processMessages(long syncKey, List<MessageProto.ChatMessage> messageList, Map<Long, ReceiptInfo> receiptInfos, Collection<Long> newMessages, Collection<Long> syncMessages) {
        List<LocalMessage> messageParsedList = null;

        if (!CallbackUtil.checkUserLogin(strings[3])) {
            Logger.error(strings[1], strings[2]);
            messageParsedList = null;
        } else {
            //convert to LocalMessage
            messageParsedList = MessageConverter.buildMessageList(syncKey, messageList, receiptInfos, newMessages, syncMessages);
            if (messageParsedList == null) { return null;}

            //try to download any media (image, voice)
            Object[] messages = messageParsedList.toArray();
            // Only a batch that contains new messages may notify, and only once, at its last
            // element.
            boolean containNewMessage = !newMessages.isEmpty();
            LocalMessage lastShownMessage = null;
            int messageCount = messages.length;
            boolean inRecentRange = false;
            boolean isLast = false;
            for (int i = 0 ; i < messageCount ; ++i ) {
                LocalMessage message = (LocalMessage)messages[i];

                if (message.getSendingOptions().isShowNotification()) {
                    lastShownMessage = message;
                }

                //mark if this message in the recent range
                inRecentRange = messageCount > 20? (messageCount - 20 > i ? false : true) : true;
                // Only media messages in the recent range are dispatched one by one. Other
                // messages are not dispatched individually, except through the final-message step
                // in the else branch.
                boolean needDownloadMedia = inRecentRange && message.getContent() instanceof MediaContent;
                isLast = messageCount-1 == i;
                if (needDownloadMedia) {
                    // 当从历史记录拉取消息时, do not sync userinfo/add member,
                    //只有拉取到新消息时，并且是最后一条消息时才通知
                    boolean doNotify = containNewMessage && isLast;
                    // Sync stays off for batch messages, so no event is posted from here and the
                    // conversation's known-message record is not updated.
                    boolean doSync = false;
                    boolean isHistory = true;
                    if (!tryDownloadMedia(message, doNotify, doSync, isHistory)) {
                        dispatchMessage(message, doNotify, doSync);
                    }
                } else {
                    //只有在拉取到新消息时并且是最后一条消息时才通知
                    if ( containNewMessage && isLast ) {
                        boolean showNotify = true;
                        boolean doSync = false;
                        // Dispatches the latest message whose options show notifications, not
                        // necessarily the current one. If none qualifies, null is dispatched and
                        // processMessage only logs it; if the last message is in-range media, the
                        // branch above handles it instead.
                        dispatchMessage(lastShownMessage, showNotify, doSync);
                    }
                }
            }
        }
        return messageParsedList;
    }

    /**
     * Public entry to buildNotification that ignores a null message.
     */
    public final void showNotification(LocalMessage message) {
        if (message == null)
            return;
        buildNotification(message);
    }

    /**
     * Runs receiveFromServer on the Bolts background executor with notify and sync on and an
     * unreceipt count of 0; its return value is discarded.
     */
    public final void handleMessageAsync(final ChatProto.MessageSyncPacket packet) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                receiveFromServer(packet, true, true, 0);
            }
        });
    }

    /**
     * Processes one protobuf message in the background with notification off.
     */
    public final void handleProtoAsync(final MessageProto.ChatMessage messageProto, final int unreceiptCount) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable(){
            @Override
            public void run() {
                receiveChatMessage(messageProto, false, unreceiptCount);
            }
        });
    }

    /**
     * Parses with parseSendingMessage rather than the packet parser. Sync is always on, so an
     * event is posted, and it returns null when no user is logged in.
     */
    private LocalMessage receiveChatMessage(MessageProto.ChatMessage messageProto, boolean needNotice, int unreceiptCount) {
        if (!CallbackUtil.checkUserLogin(strings[35])) {
            Logger.error(strings[1], strings[34]);
            return null;
        } else {
            MessageProto.MessageContent content = messageProto.getContent();
            Logger.debug(strings[1], strings[30] + content.getMsgBody().toStringUtf8());
            Logger.debug(strings[1], strings[31] + messageProto.getTarget().getId() + strings[33] + messageProto.getTarget().getAppKey() + strings[32] + messageProto.getTarget().getName());

            LocalMessage message = (LocalMessage)MessageConverter.parseSendingMessage(messageProto, unreceiptCount);
            if (!tryDownloadMedia(message, needNotice, true, false)) {
                dispatchMessage(message, needNotice, true);
            }
            return message;
        }
    }

    /**
     * Uses the same ID-plus-app-key hash as buildNotification, so it removes only that
     * conversation's notification; null arguments do nothing.
     */
    public final void cancelNotification(String targetId, String appKey) {
        if (targetId == null || appKey == null)
            return;
        notificationManager.cancel((targetId+appKey).hashCode());
    }

    /**
     * After this, messages are queued again and wait until startWorker is called; notifications
     * already shown are removed.
     */
    public final void reset(){
        notificationManager.cancelAll();
        running.set(false);
        pendingQueue.clear();
    }

    /**
     * Sets running and starts a new thread that replays queued messages through processMessage
     * with their stored flags; the thread ends once the queue reports no more entries, and each
     * call starts another thread.
     */
    public final synchronized void startWorker() {
        running.set(true);
        if (running.get()) {
            Logger.debug(strings[1], strings[0] + pendingQueue.pendingMessages);
            Thread worker = new Thread(new Runnable(){

                @Override
                public final void run() {
                    while (pendingQueue.hasNext()){
                        Logger.debug(WORKER_STRINGS[0], WORKER_STRINGS[1] + pendingQueue.pendingMessages);
                        PendingMessage pendingMessage = (PendingMessage) pendingQueue.dequeue();
                        processMessage(pendingMessage.message, pendingMessage.notifyFlag, pendingMessage.syncFlag);
                    }
                }});
            worker.start();
        }
    }

    // Scrambled string tables, unscrambled once when the class is loaded
    private static final String[] strings = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    }, new int[] {60, 3, 13, 91, 114});

    /**
     * Separate table used by the worker thread's log line.
     */
    private static final String[] WORKER_STRINGS = decode(new String[] {"", ""}, new int[] {64, 71, 81, 15, 9});

    /**
     * Separate table used by the download callback's warning.
     */
    private static final String[] CALLBACK_STRINGS = decode(new String[] {"", ""}, new int[] {7, 15, 76, 56, 14});

    // XORs every character with the key, cycling through the key's five values
    private static String[] decode(String[] encoded, int[] key) {
        // The output has one string per input, each of the same length. The key index wraps with k
        // % key.length, so with a five-value key, character 7 uses key[2]. Each result is
        // interned.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (key[k % key.length] ^ chars[k]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
}
