/*
 * Continuation for a bolts Task whose result is a Cursor, turning that cursor into a user list
 * through UserDao.readUserList.
 */
package cn.jpush.im.android.conversation;

import android.database.Cursor;

import bolts.Continuation;
import bolts.Task;

final class UserListContinuation implements Continuation {
    @Override
    public final Object then(Task task) throws Exception {
        return UserDao.readUserList((Cursor) task.getResult());
    }
}
