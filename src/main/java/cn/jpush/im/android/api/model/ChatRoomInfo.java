/*
 * Chat room information read from the server's JSON, with the owner's profile fetched on demand
 * through a callback.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A chat room's information; the SDK's one kind is impl.ChatRoomDetail. */
public abstract class ChatRoomInfo {
    @Expose
    @SerializedName("id")
    protected long roomID;
    @Expose
    protected String name;
    @Expose
    protected String appkey;
    @Expose
    @SerializedName("owner_uid")
    protected long ownerUID;
    @Expose
    @SerializedName("max_member_count")
    protected int maxMemberCount;
    @Expose
    @SerializedName("description")
    protected String desc;
    @Expose
    @SerializedName("total_member_count")
    protected int totalMemberCount;
    @Expose
    @SerializedName("ctime")
    protected int createTime;

    public String getName() {
        return name;
    }

    /**
     * The owner lookup is left to the subclass, and its result reaches the caller through the
     * callback instead of a return value.
     */
    public abstract void getOwnerInfo(GetUserInfoCallback callback);
}
