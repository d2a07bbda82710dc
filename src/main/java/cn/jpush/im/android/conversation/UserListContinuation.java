package cn.jpush.im.android.conversation;

import android.database.Cursor;

import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.async.Task;

final class UserListContinuation implements Continuation {
    @Override
    public final Object then(Task task) throws Exception {
        return UserDao.readUserList((Cursor) task.getResult());
    }
}
