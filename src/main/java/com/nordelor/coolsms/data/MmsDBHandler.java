/*
 * Runs queries, inserts, updates and deletes on the app's messaging database off the main thread
 * and hands each result back on the main thread. A start* method packs its arguments into an
 * Operation and posts it to one worker thread shared by every instance, with the caller's token as
 * the message's what and the operation code as arg1. The Worker runs it against the shared
 * MessagingDbHelper and posts the Operation back to the instance that sent it, whose handleMessage
 * passes the result to the matching on*Complete callback. Operations from all instances run one at
 * a time in the order they were posted.
 */
package com.nordelor.coolsms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.nordelor.coolsms.util.Loger;

/**
 * Asynchronous access to the app's own tables in messaging.db (MessagingDbHelper), in the manner
 * of tag.DBHandler: start* runs the operation on a shared worker thread and the matching on*Complete
 * callback runs on the main thread.
 */
public class MmsDBHandler extends Handler {

    private static final String TAG = "MmsDBHandler";
    private static final int OP_QUERY = 1;
    private static final int OP_INSERT = 2;
    private static final int OP_UPDATE = 3;
    private static final int OP_DELETE = 4;

    /**
     * Looper of the single HandlerThread shared by all instances; the first constructor creates
     * it.
     */
    private static Looper sLooper;
    /**
     * Helper shared by the worker and getDb; it is built from the first constructor's context, and
     * the contexts of later constructors are not used.
     */
    private static MessagingDbHelper sHelper;

    /**
     * Each instance has its own Worker, but all of them post to the same looper and thread.
     */
    private final Handler worker;

    /**
     * Carries one request to the worker and its outcome back. reply is the instance to answer;
     * result holds a Cursor, a Long row id or an Integer count, depending on the operation.
     */
    private static final class Operation {
        Handler reply;
        String table;
        String[] projection;
        String selection;
        String[] selectionArgs;
        String orderBy;
        ContentValues values;
        Object result;
    }

    public MmsDBHandler(Context context) {
        super(Looper.getMainLooper());
        // The class lock ensures that concurrent constructors start only one thread and one
        // helper.
        synchronized (MmsDBHandler.class) {
            if (sLooper == null) {
                HandlerThread t = new HandlerThread("MmsDBHandler");
                t.start();
                sLooper = t.getLooper();
            }
            if (sHelper == null) {
                sHelper = new MessagingDbHelper(context);
            }
        }
        worker = new Worker(sLooper);
    }

    /**
     * Opens the shared database for use on the caller's own thread, outside the worker queue.
     */
    public SQLiteDatabase getDb() {
        return sHelper.getWritableDatabase();
    }

    /** The database stays open for the other handlers; nothing to release here. */
    public void closeDb() {
    }

    /**
     * Setting reply to this routes the result back to this instance's handleMessage on the main
     * looper, and the token travels along as what.
     */
    private void post(int token, int op, Operation o) {
        o.reply = this;
        Message m = worker.obtainMessage(token);
        m.arg1 = op;
        m.obj = o;
        m.sendToTarget();
    }

    public final void startQuery(String table, int token, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        Operation o = new Operation();
        o.table = table;
        o.projection = projection;
        o.selection = selection;
        o.selectionArgs = selectionArgs;
        o.orderBy = orderBy;
        post(token, OP_QUERY, o);
    }

    public final void startInsert(String table, int token, ContentValues values) {
        Operation o = new Operation();
        o.table = table;
        o.values = values;
        post(token, OP_INSERT, o);
    }

    public final void startUpdate(String table, int token, String selection, String[] selectionArgs,
            ContentValues values) {
        Operation o = new Operation();
        o.table = table;
        o.selection = selection;
        o.selectionArgs = selectionArgs;
        o.values = values;
        post(token, OP_UPDATE, o);
    }

    public final void startDelete(String table, int token, String selection, String[] selectionArgs) {
        Operation o = new Operation();
        o.table = table;
        o.selection = selection;
        o.selectionArgs = selectionArgs;
        post(token, OP_DELETE, o);
    }

    /**
     * Static, so it holds no reference to an MmsDBHandler; it reaches the database through the
     * static helper and the requester through Operation.reply.
     */
    private static final class Worker extends Handler {
        Worker(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Operation o = (Operation) msg.obj;
            try {
                // Opening the database inside the try sends an open failure down the same error
                // path as a failed operation.
                SQLiteDatabase db = sHelper.getWritableDatabase();
                switch (msg.arg1) {
                    case OP_QUERY:
                        o.result = db.query(o.table, o.projection, o.selection, o.selectionArgs, null, null,
                                o.orderBy);
                        break;
                    case OP_INSERT:
                        // SQLiteDatabase.insert returns -1 instead of throwing on an SQL error, so
                        // a -1 row id can reach onInsertComplete.
                        o.result = db.insert(o.table, null, o.values);
                        break;
                    case OP_UPDATE:
                        o.result = db.update(o.table, o.values, o.selection, o.selectionArgs);
                        break;
                    case OP_DELETE:
                        o.result = db.delete(o.table, o.selection, o.selectionArgs);
                        break;
                    // An unknown operation code gets no reply.
                    default:
                        return;
                }
            } catch (RuntimeException e) {
                Loger.w(TAG, "operation on " + o.table + " failed", e);
                // A failed query still replies with a null cursor so its caller stops waiting;
                // a failed write sends no reply, so no completion step acts on a failed write.
                if (msg.arg1 != OP_QUERY) {
                    return;
                }
            }
            // Replies through the requesting instance's handler, so the callback runs on the main
            // looper with the original token.
            Message reply = o.reply.obtainMessage(msg.what);
            reply.arg1 = msg.arg1;
            reply.obj = o;
            reply.sendToTarget();
        }
    }

    /**
     * Unboxes the result by operation code. The casts match the types Worker stored, and a write
     * reaches this point only when it succeeded.
     */
    @Override
    public final void handleMessage(Message msg) {
        Operation o = (Operation) msg.obj;
        switch (msg.arg1) {
            case OP_QUERY:
                Cursor c = (Cursor) o.result;
                if (c != null) {
                    // getCount makes the cursor run its query and fill its first window before
                    // onQueryComplete receives it.
                    c.getCount();
                }
                onQueryComplete(msg.what, c);
                break;
            case OP_INSERT:
                onInsertComplete(msg.what, ((Long) o.result).longValue());
                break;
            case OP_UPDATE:
                onUpdateComplete(msg.what, ((Integer) o.result).intValue());
                break;
            case OP_DELETE:
                onDeleteComplete(msg.what, ((Integer) o.result).intValue());
                break;
            default:
                break;
        }
    }

    /**
     * Subclasses override these callbacks. cursor is null when the query failed, and nothing in
     * this class closes it.
     */
    protected void onQueryComplete(int token, Cursor cursor) {
    }

    protected void onInsertComplete(int token, long rowId) {
    }

    protected void onUpdateComplete(int token, int count) {
    }

    protected void onDeleteComplete(int token, int count) {
    }
}
