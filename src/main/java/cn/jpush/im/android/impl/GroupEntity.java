/*
 * Keeps a group's state beyond what GroupInfo shows. Setters write the inherited fields. Four
 * collections hold the member ids, member user infos, admin ids and the blacklist. Only the member
 * ids are marked @Expose, under the JSON key "members". The id collections are LinkedHashSets, so
 * an id added twice is kept once and iteration follows first-insertion order.
 */
package cn.jpush.im.android.impl;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A group as the SDK keeps it: its information, members, admins, blacklist and flags. */
public class GroupEntity extends GroupInfo {
    /**
     * Not final, unlike the other collections, so JSON reading can assign it; the others only
     * change in place.
     */
    @Expose
    @SerializedName("members")
    private Set<Long> memberIds = new LinkedHashSet<>();
    private final List<UserInfo> memberInfos = new ArrayList<>();
    private final Set<Long> admins = new LinkedHashSet<>();
    private final Set<Long> blacklist = new LinkedHashSet<>();
    private int atState;

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setAtState(int atState) {
        this.atState = atState;
    }

    /**
     * Returns the live set itself, so a caller's changes alter this group.
     */
    public Set<Long> getMemberIds() {
        return memberIds;
    }

    /**
     * Clears first, so ids missing from the list are dropped. For example, {1,2} then [2,3,3]
     * gives {2,3}.
     */
    public void setMemberIds(List<Long> ids) {
        memberIds.clear();
        memberIds.addAll(ids);
    }

    /**
     * Adds without clearing; ids already present keep their place.
     */
    public void addMemberIds(List<Long> ids) {
        memberIds.addAll(ids);
    }

    public void addMemberId(long id) {
        memberIds.add(id);
    }

    /**
     * A List, unlike the id sets: the same info added twice is kept twice.
     */
    public void addMemberInfo(UserInfo info) {
        memberInfos.add(info);
    }

    public void addAdmins(Collection<Long> ids) {
        admins.addAll(ids);
    }

    /**
     * True when at least one of the ids was an admin and was removed.
     */
    public boolean removeAdmins(List<Long> ids) {
        return admins.removeAll(ids);
    }

    /** The silenced members: the group's blacklist. */
    public Set<Long> getSilenceMemberIds() {
        // Returns the live blacklist set, not a copy.
        return blacklist;
    }

    /**
     * Replaces the whole blacklist; duplicate ids in the collection collapse to one.
     */
    public void setBlacklist(Collection<Long> ids) {
        blacklist.clear();
        blacklist.addAll(ids);
    }

    public boolean removeBlacklist(List<Long> ids) {
        return blacklist.removeAll(ids);
    }
}
