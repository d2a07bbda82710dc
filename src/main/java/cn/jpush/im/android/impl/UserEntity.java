/*
 * Extends UserInfo with setters for its inherited profile and relation fields, plus three local
 * fields: gender as a raw string, extras as a JSON string, and a relation flag. updateFrom copies
 * another entity into this one. It always copies the profile, and copies the blacklist, no-disturb
 * and friend fields only when their switch is true. A field whose switch is false keeps its
 * current value.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.util.JsonUtil;

import java.util.Map;

/** A user as the SDK keeps it: the profile, the raw gender and extras of its row, the relation flags. */
public class UserEntity extends UserInfo {
    /**
     * Starts empty rather than null; updateFrom may still overwrite it with whatever the other
     * entity holds.
     */
    private String genderString = "";
    private String extrasJson;
    private int relationFlag;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBirthdayString() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getGenderString() {
        return genderString;
    }

    public void setGenderString(String genderString) {
        this.genderString = genderString;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setMtime(long mTime) {
        // The cast to int keeps the low 32 bits, so 2147483648 becomes -2147483648.
        this.mTime = (int) mTime;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    /**
     * Writes the inherited blacklist field; the blacklist task passes 1.
     */
    public void setBlocked(int blacklist) {
        this.blacklist = blacklist;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public void setRelationFlag(int relationFlag) {
        this.relationFlag = relationFlag;
    }

    public String getExtrasJson() {
        return extrasJson;
    }

    public void setExtrasJson(String extrasJson) {
        this.extrasJson = extrasJson;
    }

    public void setUserExtras(Map<String, String> extras) {
        // Serializes the map at once, replacing any earlier extrasJson; later changes to the map
        // are not seen.
        this.extrasJson = JsonUtil.toJson(extras);
    }

    /** Takes the profile of {@code user}, and the flags that the three switches name. */
    public void updateFrom(UserEntity user, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo) {
        // Copies references field by field. userID and relationFlag are not copied, so this entity
        // keeps its own id and flag.
        userName = user.userName;
        appKey = user.appKey;
        nickname = user.nickname;
        avatar = user.avatar;
        birthday = user.birthday;
        gender = user.gender;
        genderString = user.genderString;
        signature = user.signature;
        region = user.region;
        address = user.address;
        star = user.star;
        mTime = user.mTime;
        extrasJson = user.extrasJson;
        // Each switch guards its own fields; with all three false, only the profile and extras
        // change.
        if (withBlacklist) {
            blacklist = user.blacklist;
        }
        if (withNoDisturb) {
            noDisturb = user.noDisturb;
        }
        // Friend status, note name and note text travel together under one switch.
        if (withFriendInfo) {
            isFriend = user.isFriend;
            notename = user.notename;
            noteText = user.noteText;
        }
    }
}
