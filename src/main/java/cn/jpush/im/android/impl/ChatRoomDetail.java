/*
 * Chat room details created from a room id and filled in later by copying another ChatRoomDetail's
 * fields, with an owner lookup. getOwnerInfo uses ownerUID directly when it is known. When
 * ownerUID is 0, it first fetches the room info, stores the owner id from the first result, then
 * requests that user. Because the owner id is stored, a later call takes the direct path.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.util.CallbackUtil;
import cn.jpush.im.android.util.UserChangeNotifier;

import java.util.Collections;
import java.util.List;

public final class ChatRoomDetail extends ChatRoomInfo {
    /**
     * Single text passed to the state check in getOwnerInfo.
     */
    private static final String strings = decode("");

    // 还原经异或处理的字符串常量
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same XOR scheme as ChatRoomConversation but with its own five keys; for example
            // index 5 wraps back to key 75.
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    public ChatRoomDetail(long roomID) {
        // Only roomID is set; the other fields keep their defaults until copyFrom or setName runs.
        this.roomID = roomID;
    }

    final void copyFrom(ChatRoomDetail target) {
        // roomID is not copied, so the receiver keeps its own id and takes every other listed
        // field from target.
        this.name = target.name;
        this.appkey = target.appkey;
        this.ownerUID = target.ownerUID;
        this.maxMemberCount = target.maxMemberCount;
        this.desc = target.desc;
        this.totalMemberCount = target.totalMemberCount;
        this.createTime = target.createTime;
    }

    public final void setName(String name) {
        this.name = name;
    }
    
    @Override
    public final void getOwnerInfo(final GetUserInfoCallback callback) {
        
        // If the state check fails, nothing further runs here.
        if (CallbackUtil.checkState(strings, callback)) {
            // 0 marks an owner that is not yet known.
            if (0l == ownerUID) {
                new GetChatRoomInfoTask(Collections.singleton(roomID), new RequestCallback(){
                    @SuppressWarnings("unchecked") @Override
                    public final void gotResult(int status, String desc, Object result) {
                        List<ChatRoomInfo> ret = (List<ChatRoomInfo>) result;
                        // A null or empty result reports status and desc with a null user.
                        if (ret == null || ret.size() <= 0) {
                            CallbackUtil.doCallback(callback, status, desc, (UserInfo) null);
                            return;
                        }
    
                        ChatRoomDetail detail = (ChatRoomDetail) ret.get(0);
                        // Caches the owner id on this object so that later calls skip the room
                        // fetch.
                        ownerUID = detail.ownerUID;
                        new GetUserInfoTask(ownerUID, callback, true, false, false).execute();
                    }
                }, false).execute();
            } else {
                UserChangeNotifier.getUserInfoList(Collections.singleton(ownerUID), new GetUserInfoListCallback() {
                    @Override
                    public final void gotResult(int status, String desc, List<UserInfo> result) {
                        // Takes the first user, or null when none came back.
                        UserInfo userInfo = (result == null || result.isEmpty()) ? null : result.get(0);
                        CallbackUtil.doCallback(callback, status, desc, userInfo);
                    }
                });
            }
        }
    }
}
