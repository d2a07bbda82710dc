/*
 * Every database call goes through one lazily opened SQLite helper, and each public method turns a
 * runtime failure into a log line plus a fixed answer instead of an exception. The synchronous
 * methods do the work; the async ones run the same work on the Bolts background executor and wrap
 * the answer in a Task. The only exception that reaches a caller comes from runInTransaction.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bolts.Task;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.util.Logger;

import java.util.concurrent.Callable;

/**
 * The SDK's one SQLite helper. A statement that fails (the SDK's table and column names are blank texts)
 * is logged and answered as its callers expect: a null cursor, false, -1.
 */
public final class SqlHelper {
    private static final String TAG = "SqlHelper";
    private static final String DB_NAME = "im.db";
    /**
     * Shared by every caller and created on first use inside the synchronized getDatabase, so only
     * one helper is ever built.
     */
    private static SQLiteOpenHelper helper;

    public interface Transaction {
        Object execInTransaction();
    }

    private SqlHelper() {
    }

    /**
     * Synchronized so that two threads opening the database at once cannot each build a helper.
     * Every call asks for the writable database again; SQLiteOpenHelper keeps it open and hands
     * back the same one.
     */
    private static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            // the tables' CREATE statements are not among the SDK's texts: nothing to create here
            helper = new SQLiteOpenHelper(ClientConfig.getContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /**
     * Logs only the exception message, so the stack trace is not kept.
     */
    private static void logFailure(String what, RuntimeException e) {
        Logger.warn(TAG, what + " failed: " + e.getMessage());
    }

    /**
     * A null return means the query failed, so callers must check for null and close any cursor
     * they get.
     */
    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                               String orderBy, String limit) {
        try {
            return getDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        } catch (RuntimeException e) {
            logFailure("query", e);
            return null;
        }
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, selectionArgs);
            cursor.getCount(); // runs the statement, so that an empty one fails here and not in the caller
            return cursor;
        } catch (RuntimeException e) {
            // Closes a cursor that was opened but failed while being counted, so it is not left
            // open.
            if (cursor != null) {
                cursor.close();
            }
            logFailure("rawQuery", e);
            return null;
        }
    }

    /**
     * True only when at least one row changed, so an update that matches no row gives false just
     * as a failed one does.
     */
    public static boolean update(String table, ContentValues values, String where, String[] whereArgs) {
        try {
            return getDatabase().update(table, values, where, whereArgs) > 0;
        } catch (RuntimeException e) {
            logFailure("update", e);
            return false;
        }
    }

    /**
     * insertOrThrow raises on a constraint or SQL error, where insert would only return -1; the
     * catch turns both cases into the same -1.
     */
    public static long insert(String table, ContentValues values) {
        try {
            return getDatabase().insertOrThrow(table, null, values);
        } catch (RuntimeException e) {
            logFailure("insert", e);
            return -1L;
        }
    }

    public static boolean exec(String sql) {
        try {
            getDatabase().execSQL(sql);
            return true;
        } catch (RuntimeException e) {
            logFailure("exec", e);
            return false;
        }
    }

    /**
     * Commits only when execInTransaction returns normally. If it throws, endTransaction runs
     * without setTransactionSuccessful, so the work is rolled back and the exception reaches the
     * caller.
     */
    public static Object runInTransaction(Transaction transaction) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Object result = transaction.execInTransaction();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The task completes normally even when the query fails, because rawQuery already turns the
     * failure into a null result.
     */
    public static Task<Cursor> rawQueryAsync(final String sql, final String[] selectionArgs) {
        return Task.callInBackground(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                return rawQuery(sql, selectionArgs);
            }
        });
    }

    public static Task<Boolean> updateAsync(final String table, final ContentValues values, final String where,
                                            final String[] whereArgs) {
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update(table, values, where, whereArgs);
            }
        });
    }

    public static Task<Long> insertAsync(final String table, final ContentValues values) {
        return Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                return insert(table, values);
            }
        });
    }

    public static Task<Boolean> deleteAsync(final String table, final String where, final String[] whereArgs) {
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // Like update, true only when at least one row was deleted.
                    return getDatabase().delete(table, where, whereArgs) > 0;
                } catch (RuntimeException e) {
                    logFailure("delete", e);
                    return false;
                }
            }
        });
    }
}
