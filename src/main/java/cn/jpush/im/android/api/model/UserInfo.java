/*
 * A user's profile. The fields marked @Expose are filled from the server's JSON under the key
 * names that @SerializedName gives, such as uid and mtime. The unmarked fields, note name, note
 * text, no-disturb, blacklist and the friend flag, are left at their defaults when JSON is read
 * with expose-only settings. The helpers derive a display name and a local avatar file from these
 * fields.
 */
package cn.jpush.im.android.api.model;

import android.text.TextUtils;

import cn.jpush.im.android.ClientConfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;

/** A user's profile; the SDK's one kind is impl.UserEntity. */
public abstract class UserInfo {
    public enum Gender {
        unknown, male, female;

        /**
         * Maps an ordinal back to its gender, 0 unknown, 1 male and 2 female; any other number
         * throws ArrayIndexOutOfBoundsException.
         */
        public static Gender get(int ordinal) {
            return values()[ordinal];
        }
    }

    /** The profile fields that can be updated by name. */
    public enum Field {
        nickname, birthday, signature, gender, region, address, extras
    }

    @Expose
    @SerializedName("uid")
    protected long userID;
    @Expose
    @SerializedName("username")
    protected String userName;
    @Expose
    @SerializedName("appkey")
    protected String appKey;
    @Expose
    protected String nickname;
    @Expose
    protected String avatar;
    @Expose
    protected String birthday;
    @Expose
    protected Gender gender;
    @Expose
    protected String signature;
    @Expose
    protected String region;
    @Expose
    protected String address;
    @Expose
    protected int star;
    @Expose
    @SerializedName("mtime")
    protected int mTime;
    protected String notename;
    protected String noteText;
    protected int noDisturb;
    protected int blacklist;
    protected boolean isFriend;

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    /** The local file of the avatar (it exists once the avatar has been downloaded); null without avatar. */
    public File getAvatarFile() {
        // The avatar is a path relative to the app's files directory, so avatar a/b.png resolves
        // to a/b.png under getFilesDir(). The file is not checked for existence, and
        // ClientConfig's context must be set first.
        return TextUtils.isEmpty(avatar) ? null : new File(ClientConfig.getContext().getFilesDir(), avatar);
    }

    public String getSignature() {
        return signature;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    public int getStar() {
        return star;
    }

    public int getmTime() {
        return mTime;
    }

    public String getNotename() {
        return notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public boolean isFriend() {
        return isFriend;
    }

    /** The note name (when asked for and set), else the nickname, else the user name. */
    public String getDisplayName(boolean withNotename) {
        // Example: notename "Bob" with withNotename true gives "Bob"; with notename empty and
        // nickname "Tom" the result is "Tom"; with nickname empty too it is the user name, which
        // may itself be null.
        if (withNotename && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }
}
