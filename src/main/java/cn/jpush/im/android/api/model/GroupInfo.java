package cn.jpush.im.android.api.model;

import android.text.TextUtils;

import cn.jpush.im.android.ClientConfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;

/** A group's information; the SDK's one kind is impl.GroupEntity. */
public abstract class GroupInfo {
    @Expose
    @SerializedName("gid")
    protected long groupID;
    @Expose
    @SerializedName("name")
    protected String groupName;
    @Expose
    @SerializedName("desc")
    protected String groupDescription;
    @Expose
    @SerializedName("owner_uid")
    protected long ownerId;
    @Expose
    protected String avatar;
    protected int noDisturb;

    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    /** The local file of the avatar (it exists once the avatar has been downloaded); null without avatar. */
    public File getAvatarFile() {
        // The avatar is a path under the app's files directory, e.g. avatar "a/b" gives
        // filesDir/a/b. ClientConfig.context must be set, else NullPointerException.
        return TextUtils.isEmpty(avatar) ? null : new File(ClientConfig.getContext().getFilesDir(), avatar);
    }
}
