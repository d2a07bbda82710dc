/*
 * Turns group approval sync events into approval or refusal events. collectEvents gathers the
 * sender and target uids of every event into involvedUids, so it must run before prepareSync,
 * which reads that set. prepareSync loads user info for all those uids in one batch. Then, for
 * each event that has not already been recorded as handled, it fills a GroupApprovalEvent or
 * GroupApprovalRefuseEvent builder from the event's fields and hands it off after a lookup of the
 * sender's user info. It records each processed event id and finally reports code 0 to the
 * caller's callback.
 */
package cn.jpush.im.android.helpers.group;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.android.conversation.ContentDao;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.util.UserChangeNotifier;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupApprovalEventHandler extends EventHandler {
    private static final String tag = GroupApprovalEventHandler.class.getSimpleName();
    // Log texts are kept XOR-encoded and decoded once at class load.
    private static final String[] strings;
    private static final String resultMessage;
    /**
     * Instance state shared between collectEvents and prepareSync; the LinkedHashSet drops
     * repeated uids and keeps them in first-seen order.
     */
    private final Set<Long> involvedUids = new LinkedHashSet<>();

    static {
        String[] encoded = {"", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        resultMessage = decodeResultMessage("");
    }

    /**
     * XORs each character with one of five keys picked by its position modulo 5, so positions 0,
     * 5, 10 share a key and so on; XOR undoes itself, so the same routine also encodes, and the
     * result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    /**
     * Same position-cycled XOR as decode but with its own five keys, used only for resultMessage.
     */
    private static String decodeResultMessage(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    /**
     * True exactly for types 56 and 57, the two types that prepareSync builds events for; every
     * other type returns false.
     */
    static boolean isApprovalEventType(int eventType) {
        switch (eventType) {
            case 56:
            case 57:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final void collectEvents(String key, List<MessageProto.SyncEvent> events, int eventType, boolean self) {
        // Both the sender and every target uid are collected, so one batch fetch covers every user
        // these events name.
        for (MessageProto.SyncEvent event : events) {
            involvedUids.add(event.getFromUid());
            involvedUids.addAll(event.getToUidList());
        }
    }

    @Override
    protected final void prepareSync(final List<MessageProto.SyncEvent> events, boolean self, final BasicCallback callback) {
        // The per-event work runs inside this callback, after the batch lookup answers; the
        // response code and the returned list are not examined.
        UserChangeNotifier.getUserInfoList(involvedUids, new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfos) {
                for (MessageProto.SyncEvent event : events) {
                    if (!CallbackUtil.isInitialized(strings[1])) {
                        Logger.warn(tag, strings[4]);
                        continue;
                    }

                    Logger.verbose(tag, strings[3] + event.getEventId());
                    // The first argument 0 matches the one passed to saveHandledEvent below, so
                    // both calls check and write the same record of handled event ids.
                    if (ContentDao.getInstance().isEventHandled(0, event.getEventId())) {
                        Logger.info(tag, strings[0] + event.getEventId());
                    } else {
                        switch (event.getEventType()) {
                            case 56: {
                                GroupApprovalEvent.Builder builder = new GroupApprovalEvent.Builder();
                                // The event description arrives as bytes and is decoded as UTF-8;
                                // every other field is copied unchanged.
                                builder.setcTime(event.getCtime())
                                        .setDesc(event.getDescription().toStringUtf8())
                                        .setEventId(event.getEventId())
                                        .setEventType(event.getEventType())
                                        .setExtra(event.getExtra())
                                        .setGid(event.getGroupId())
                                        .setFromUid(event.getFromUid())
                                        .setToUidList(event.getToUidList())
                                        .setFromGid(event.getFromGid())
                                        .setReturnCode(event.getReturnCode());
                                UserChangeNotifier.getUserInfo(event.getFromUid(),
                                        new HandleGroupApprovalEventCallback(GroupApprovalEventHandler.this, builder));
                                break;
                            }
                            case 57: {
                                GroupApprovalRefuseEvent.Builder builder = new GroupApprovalRefuseEvent.Builder();
                                builder.setcTime(event.getCtime())
                                        .setDesc(event.getDescription().toStringUtf8())
                                        .setEventId(event.getEventId())
                                        .setEventType(event.getEventType())
                                        .setExtra(event.getExtra())
                                        .setGid(event.getGroupId())
                                        .setFromUid(event.getFromUid())
                                        .setToUidList(event.getToUidList())
                                        .setFromGid(event.getFromGid())
                                        .setReturnCode(event.getReturnCode());
                                UserChangeNotifier.getUserInfo(event.getFromUid(),
                                        new HandleGroupApprovalRefuseEventCallback(GroupApprovalEventHandler.this, builder));
                                break;
                            }
                            // An unknown type is only logged, yet it still reaches
                            // saveHandledEvent, so it will be skipped the next time it is
                            // delivered.
                            default: Logger.warn(tag, strings[2] + event.getEventType());
                        }
                        ContentDao.getInstance().saveHandledEvent(0, event.getEventId(), event.getCtime());
                    }
                }
                // Runs once, after all events are processed, with code 0 whatever happened to the
                // individual events.
                CallbackUtil.doCallback(callback, 0, resultMessage);
            }

        });
    }
}
