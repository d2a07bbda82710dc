package cn.jpush.im.android.tasks;

import cn.jpush.im.android.impl.GroupEntity;
import cn.jpush.im.android.impl.UserEntity;

import com.google.gson.annotations.Expose;

import java.util.List;

/** The JSON that the IM server sends beside users, groups and chat rooms. */
public final class JsonModels {

    private JsonModels() {
    }

    /** A contact's memo name and memo text. */
    public static final class ContactInfoEntity {
        /**
         * The field names are the JSON names as the server sends them.
         */
        @Expose
        public String memo_name;
        @Expose
        public String memo_others;
    }

    /** A refused request: the error code and its message. */
    static final class ErrorEntity {
        /**
         * Read from the body of any answer other than 200.
         */
        @Expose
        int code;
        @Expose
        String message;
    }

    /** The users and groups that the user set no-disturb on. */
    static final class NoDisturbEntity {
        @Expose
        List<UserEntity> users;
        @Expose
        List<GroupEntity> groups;
    }
}
