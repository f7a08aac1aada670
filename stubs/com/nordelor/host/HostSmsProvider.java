/*
 * Host stand-in (not part of the app): replaces the platform's Telephony SMS provider
 * (authority "sms": content://sms, its boxes inbox/sent/draft/outbox/failed/queued/undelivered,
 * content://sms/conversations, content://sms/status/#), which Robolectric lacks. Rows live in
 * the sms table of HostTelephonyDatabase; inserts assign thread_id from the address and keep the
 * threads table up to date; changes are notified on the URIs the platform provider notifies.
 * Registered only by tests (src/test/java/com/nordelor/host/HostSetup.java).
 */
package com.nordelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

public class HostSmsProvider extends ContentProvider {
    public static final String AUTHORITY = "sms";

    private static final int ALL = 0, ID = 1, BOX = 2, BOX_ID = 3, CONVERSATIONS = 4, CONVERSATION = 5,
            STATUS_ID = 6, UNDELIVERED = 7;
    /**
     * Only the paths registered below are served, so any other path the platform SMS provider
     * answers, such as icc or raw, fails in this stub.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] BOXES = {"inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final int[] BOX_TYPES = {1, 2, 3, 4, 5, 6};

    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ID);
        for (String box : BOXES) {
            MATCHER.addURI(AUTHORITY, box, BOX);
            MATCHER.addURI(AUTHORITY, box + "/#", BOX_ID);
        }
        MATCHER.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        MATCHER.addURI(AUTHORITY, "conversations/#", CONVERSATION);
        MATCHER.addURI(AUTHORITY, "status/#", STATUS_ID);
        MATCHER.addURI(AUTHORITY, "undelivered", UNDELIVERED);
    }

    private HostTelephonyDatabase helper;

    @Override
    public boolean onCreate() {
        helper = HostTelephonyDatabase.get(getContext());
        return true;
    }

    private static int boxType(Uri uri) {
        String box = uri.getPathSegments().get(0);
        for (int i = 0; i < BOXES.length; i++) {
            if (BOXES[i].equals(box)) {
                return BOX_TYPES[i];
            }
        }
        return 0;
    }

    /** The row restriction a URI stands for, on the sms table. */
    private static String where(Uri uri, int match) {
        switch (match) {
            case ALL:
                return null;
            case ID:
            case STATUS_ID:
                return "_id = " + ContentUris.parseId(uri);
            case BOX:
                return "type = " + boxType(uri);
            case BOX_ID:
                return "type = " + boxType(uri) + " AND _id = " + ContentUris.parseId(uri);
            case CONVERSATION:
                return "thread_id = " + ContentUris.parseId(uri);
            case UNDELIVERED:
                return "type IN (4, 5, 6)";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        selection = HostSql.rewrite(selection);
        Cursor c;
        if (match == CONVERSATIONS) {
            String inner = "SELECT sms.body AS snippet, sms.thread_id AS thread_id, groups.msg_count AS msg_count"
                    + " FROM sms, (SELECT thread_id AS group_thread_id, MAX(date) AS group_date,"
                    + " COUNT(*) AS msg_count FROM sms GROUP BY thread_id) AS groups"
                    + " WHERE sms.thread_id = groups.group_thread_id AND sms.date = groups.group_date";
            c = db.rawQuery("SELECT " + (projection == null ? "*" : HostSql.join(projection))
                    + " FROM (" + inner + ")" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                    + " ORDER BY " + HostSql.orDefault(sortOrder, "thread_id DESC"), selectionArgs);
        } else {
            c = db.query("sms", projection, HostSql.and(where(uri, match), selection), selectionArgs,
                    null, null, HostSql.orDefault(sortOrder, "date DESC"));
        }
        c.setNotificationUri(getContext().getContentResolver(), HostTelephonyDatabase.SMS_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        return match == ID || match == BOX_ID ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        if (match != ALL && match != BOX) {
            throw new IllegalArgumentException("Invalid request: " + uri);
        }
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        if (match == BOX) {
            values.put("type", boxType(uri));
        } else if (values.getAsInteger("type") == null) {
            values.put("type", 1);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long rowId;
        long threadId;
        db.beginTransaction();
        try {
            Long given = values.getAsLong("thread_id");
            String address = values.getAsString("address");
            if ((given == null || given == 0L) && !TextUtils.isEmpty(address)) {
                values.put("thread_id", HostTelephonyDatabase.getOrCreateThreadId(db, address));
            }
            Long t = values.getAsLong("thread_id");
            threadId = t == null ? 0L : t;
            int type = values.getAsInteger("type");
            if (type == 3 && threadId > 0) {
                // One draft per thread: an earlier draft of the thread is replaced.
                db.delete("sms", "thread_id = ? AND type = 3", new String[] {String.valueOf(threadId)});
            }
            // On inbox rows, the platform provider fills person from a contact lookup of the
            // address. This stub never does that lookup and keeps any given person as it is.
            if (type != 1) {
                values.remove("person");
            }
            rowId = db.insert("sms", null, values);
            if (rowId > 0) {
                HostTelephonyDatabase.updateThread(db, threadId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (rowId <= 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(HostTelephonyDatabase.SMS_URI, rowId);
        notifyChange(result);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == CONVERSATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String sel = HostSql.and(where(uri, match), HostSql.rewrite(selection));
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            Set<Long> threads = HostTelephonyDatabase.threadIdsOf(db, "sms", sel, selectionArgs);
            count = db.delete("sms", sel, selectionArgs);
            HostTelephonyDatabase.updateThreads(db, threads);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == CONVERSATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String sel = HostSql.and(where(uri, match), HostSql.rewrite(selection));
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            Set<Long> threads = HostTelephonyDatabase.threadIdsOf(db, "sms", sel, selectionArgs);
            Long newThread = values.getAsLong("thread_id");
            if (newThread != null) {
                threads.add(newThread);
            }
            count = db.update("sms", values, sel, selectionArgs);
            HostTelephonyDatabase.updateThreads(db, threads);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        android.content.ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null, true);
        cr.notifyChange(HostTelephonyDatabase.MMS_SMS_URI, null, true);
        cr.notifyChange(HostTelephonyDatabase.CONVERSATIONS_NOTIFY_URI, null, true);
    }
}
