/*
 * Sends sync events of business type 200 or 201 to a matching SyncAction. collectEvents picks the
 * type from eventKey, or else from the first event, builds the action, stores it in handler and
 * calls its handle step. prepareSync then lets the same action finish with the callback, so the
 * two calls must run in that order.
 */
package cn.jpush.im.android.helpers.group;

import cn.jpush.im.android.util.Logger;
import cn.jpush.im.android.helpers.group.action.ApprovalSyncAction;
import cn.jpush.im.android.helpers.group.action.MemberSyncAction;
import cn.jpush.im.android.helpers.group.action.SyncAction;
import cn.jpush.im.android.protocol.proto.MessageProto;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public class SyncRouter extends EventHandler {
    private static final String[] strings;
    private static final String tag = SyncRouter.class.getSimpleName();
    /**
     * Shared between collectEvents and prepareSync; it stays null until a type 200 or 201 arrives,
     * and in that case prepareSync does nothing.
     */
    private SyncAction handler = null;

    static {
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }

    static boolean isSyncType(int type) {
        // Inclusive range, so exactly types 200 and 201 pass.
        return type >= 200 && type <= 201;
    }

    @Override // cn.jpush.im.android.helpers.group.EventHandler
    protected final void collectEvents(String eventKey, List<MessageProto.SyncEvent> list, int timeout, boolean retry) {
        int syncType;
        try {
            // eventKey takes priority; the first event's business type is used only without it,
            // and a null or empty list gives 0.
            if (eventKey != null) {
                syncType = Integer.parseInt(eventKey.split("")[1]);
            } else {
                syncType = (list == null || list.isEmpty()) ? 0 : (int) list.get(0).getBusinessType();
            }
        } catch (NumberFormatException e) {
            Logger.error(tag, strings[1]);
            syncType = 0;
        }
        // 200 builds an approval action and 201 a member action; the action gets the raw event
        // list.
        switch (syncType) {
            case 200:
                this.handler = new ApprovalSyncAction(list);
                break;
            case 201:
                this.handler = new MemberSyncAction(list);
                break;
            default:
                Logger.warn(tag, strings[0] + syncType);
                break;
        }
        if (this.handler != null) {
            this.handler.handle();
        }
    }

    @Override // cn.jpush.im.android.helpers.group.EventHandler
    protected final void prepareSync(List<MessageProto.SyncEvent> events, boolean successInSequence, BasicCallback callback) {
        if (this.handler != null) {
            // The callback is answered only through the action, so with no handler it is never
            // called here.
            this.handler.execute(callback);
        }
    }
}
