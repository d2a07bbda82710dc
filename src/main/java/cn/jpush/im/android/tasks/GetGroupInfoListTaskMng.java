package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.model.GroupInfo;

/** The groups that a GetGroupInfoListTask asks for. */
public final class GetGroupInfoListTaskMng {

    private GetGroupInfoListTaskMng() {
    }

    /** A group asked for (under its id as the key) and, once the server answered, its information. */
    public static final class GroupEntity {
        public GroupInfo info;

        public GroupEntity(long groupId, GroupInfo info) {
            // The id is kept only as this entry's key in the task's map, not in the entry.
            this.info = info;
        }
    }
}
