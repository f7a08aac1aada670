/*
 * Host stand-in (not part of the app): replaces the platform's call log provider (authority
 * "call_log": content://call_log/calls and calls/#), which Robolectric lacks. Rows live in an
 * app-private SQLite file with the columns of android.provider.CallLog.Calls that the app reads
 * (number, name, numbertype, date) and the call's type and duration; changes are notified on the
 * URI the platform provider notifies. Registered only by tests (src/test/java/com/nordelor/host/HostSetup.java).
 */
package com.nordelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class HostCallLogProvider extends ContentProvider {
    public static final String AUTHORITY = "call_log";
    static final Uri CALLS_URI = Uri.parse("content://call_log/calls");

    private static final int CALLS = 0, CALL = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only calls and calls/# are matched, so calls/filter/NUMBER, the platform's
        // Calls.CONTENT_FILTER_URI, ends in IllegalArgumentException from where() and returns no
        // rows whose number matches.
        MATCHER.addURI(AUTHORITY, "calls", CALLS);
        MATCHER.addURI(AUTHORITY, "calls/#", CALL);
    }

    private static final class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "host_calllog.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                    + " duration INTEGER DEFAULT 0, type INTEGER DEFAULT 1, new INTEGER DEFAULT 1, name TEXT,"
                    + " numbertype INTEGER DEFAULT 0, numberlabel TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Db helper;

    @Override
    public boolean onCreate() {
        helper = new Db(getContext());
        return true;
    }

    /** The row restriction a URI stands for, on the calls table. */
    private static String where(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS:
                return null;
            case CALL:
                return "_id = " + ContentUris.parseId(uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query("calls", projection, HostSql.and(where(uri), selection),
                selectionArgs, null, null, HostSql.orDefault(sortOrder, "date DESC"));
        c.setNotificationUri(getContext().getContentResolver(), CALLS_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Any URI other than calls/# gets the list type here, even one that query rejects, while
        // the platform provider throws IllegalArgumentException for a URI it does not know.
        return MATCHER.match(uri) == CALL ? "vnd.android.cursor.item/calls" : "vnd.android.cursor.dir/calls";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Invalid request: " + uri);
        }
        long rowId = helper.getWritableDatabase().insert("calls", null, values);
        if (rowId <= 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(CALLS_URI, rowId);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("calls", HostSql.and(where(uri), selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("calls", values, HostSql.and(where(uri), selection),
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
