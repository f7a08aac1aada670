/*
 * Host stand-in (not part of the app): replaces the platform's Telephony MMS provider
 * (authority "mms": content://mms and its boxes inbox/sent/drafts/outbox, content://mms/part,
 * content://mms/part/#, content://mms/#/part, content://mms/#/addr, content://mms/rate,
 * content://mms/scrapSpace), which Robolectric lacks. PDU headers live in the pdu table of
 * HostTelephonyDatabase, parts in the part table with their data in app-private files opened
 * through openFile, addresses in addr. MMS to download or send get pending_msgs rows (triggers of
 * HostTelephonyDatabase) as on the platform.
 * Registered only by tests (src/test/java/com/nordelor/host/HostSetup.java).
 */
package com.nordelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

public class HostMmsProvider extends ContentProvider {
    public static final String AUTHORITY = "mms";

    private static final int ALL = 0, ID = 1, BOX = 2, BOX_ID = 3, PARTS = 4, PART_ID = 5, MSG_PARTS = 6,
            MSG_ADDR = 7, RATE = 8, SCRAP = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] BOXES = {"inbox", "sent", "drafts", "outbox"};
    private static final int[] BOX_TYPES = {1, 2, 3, 4};

    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ID);
        for (String box : BOXES) {
            MATCHER.addURI(AUTHORITY, box, BOX);
            MATCHER.addURI(AUTHORITY, box + "/#", BOX_ID);
        }
        MATCHER.addURI(AUTHORITY, "part", PARTS);
        MATCHER.addURI(AUTHORITY, "part/#", PART_ID);
        MATCHER.addURI(AUTHORITY, "#/part", MSG_PARTS);
        MATCHER.addURI(AUTHORITY, "#/addr", MSG_ADDR);
        MATCHER.addURI(AUTHORITY, "rate", RATE);
        MATCHER.addURI(AUTHORITY, "scrapSpace", SCRAP);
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

    private static long firstId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(0));
    }

    /** The table a URI addresses. */
    private static String table(int match) {
        switch (match) {
            case PARTS:
            case PART_ID:
            case MSG_PARTS:
                return "part";
            case MSG_ADDR:
                return "addr";
            case RATE:
                return "rate";
            default:
                return "pdu";
        }
    }

    private static String where(Uri uri, int match) {
        switch (match) {
            case ALL:
            case PARTS:
            case RATE:
                return null;
            case ID:
            case PART_ID:
                return "_id = " + ContentUris.parseId(uri);
            case BOX:
                return "msg_box = " + boxType(uri);
            case BOX_ID:
                return "msg_box = " + boxType(uri) + " AND _id = " + ContentUris.parseId(uri);
            case MSG_PARTS:
                return "mid = " + firstId(uri);
            case MSG_ADDR:
                return "msg_id = " + firstId(uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String table = table(match);
        Cursor c = helper.getReadableDatabase().query(table, projection,
                HostSql.and(where(uri, match), HostSql.rewrite(selection)), selectionArgs, null, null,
                "pdu".equals(table) ? HostSql.orDefault(sortOrder, "date DESC") : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), HostTelephonyDatabase.MMS_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == PART_ID) {
            Cursor c = helper.getReadableDatabase().query("part", new String[] {"ct"}, "_id = ?",
                    new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return match == ID || match == BOX_ID ? "vnd.android.cursor.item/mms" : "vnd.android.cursor.dir/mms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        SQLiteDatabase db = helper.getWritableDatabase();
        long rowId;
        Uri result;
        db.beginTransaction();
        try {
            switch (match) {
                case ALL:
                case BOX: {
                    if (match == BOX) {
                        values.put("msg_box", boxType(uri));
                    } else if (values.getAsInteger("msg_box") == null) {
                        values.put("msg_box", 1);
                    }
                    if (!values.containsKey("date")) {
                        values.put("date", System.currentTimeMillis() / 1000L);
                    }
                    String address = values.getAsString("address");
                    values.remove("address");
                    Long threadId = values.getAsLong("thread_id");
                    if ((threadId == null || threadId == 0L) && !TextUtils.isEmpty(address)) {
                        values.put("thread_id", HostTelephonyDatabase.getOrCreateThreadId(db, address));
                    }
                    rowId = db.insert("pdu", null, values);
                    if (rowId > 0) {
                        Long t = values.getAsLong("thread_id");
                        HostTelephonyDatabase.updateThread(db, t == null ? 0L : t);
                    }
                    result = ContentUris.withAppendedId(HostTelephonyDatabase.MMS_URI, rowId);
                    break;
                }
                case PARTS:
                case MSG_PARTS: {
                    if (match == MSG_PARTS) {
                        values.put("mid", firstId(uri));
                    }
                    String ct = values.getAsString("ct");
                    if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
                        File dir = getContext().getDir("parts", Context.MODE_PRIVATE);
                        File file = new File(dir, "PART_" + System.nanoTime());
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            throw new IllegalStateException("Unable to create part file " + file, e);
                        }
                        values.put("_data", file.getAbsolutePath());
                    }
                    rowId = db.insert("part", null, values);
                    Long mid = values.getAsLong("mid");
                    if (rowId > 0 && mid != null) {
                        HostTelephonyDatabase.updateThreads(db,
                                HostTelephonyDatabase.threadIdsOf(db, "pdu", "_id = " + mid, null));
                    }
                    result = Uri.parse("content://mms/part/" + rowId);
                    break;
                }
                case MSG_ADDR: {
                    values.put("msg_id", firstId(uri));
                    rowId = db.insert("addr", null, values);
                    result = Uri.parse("content://mms/" + firstId(uri) + "/addr/" + rowId);
                    break;
                }
                case RATE: {
                    rowId = db.insert("rate", null, values);
                    result = Uri.parse("content://mms/rate/" + rowId);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Invalid request: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (rowId <= 0) {
            return null;
        }
        if (match == ALL || match == BOX) {
            notifyChange(result);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        String sel = HostSql.and(where(uri, match), HostSql.rewrite(selection));
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if ("pdu".equals(table)) {
                Set<Long> threads = HostTelephonyDatabase.threadIdsOf(db, "pdu", sel, selectionArgs);
                count = deleteMessages(db, sel, selectionArgs);
                HostTelephonyDatabase.updateThreads(db, threads);
            } else if ("part".equals(table)) {
                Set<Long> threads = HostTelephonyDatabase.threadIdsOf(db, "pdu",
                        "_id IN (SELECT mid FROM part" + (sel == null ? "" : " WHERE " + sel) + ")", selectionArgs);
                deletePartFiles(db, sel, selectionArgs);
                count = db.delete("part", sel, selectionArgs);
                HostTelephonyDatabase.updateThreads(db, threads);
            } else {
                count = db.delete(table, sel, selectionArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0 && "pdu".equals(table)) {
            notifyChange(uri);
        }
        return count;
    }

    /** Deletes pdu rows with their parts (and part files), addresses and pending rows. */
    static int deleteMessages(SQLiteDatabase db, String sel, String[] args) {
        String ids = "SELECT _id FROM pdu" + (sel == null ? "" : " WHERE " + sel);
        String[] a = args == null ? new String[0] : args;
        deletePartFiles(db, "mid IN (" + ids + ")", a);
        db.delete("part", "mid IN (" + ids + ")", a);
        db.delete("addr", "msg_id IN (" + ids + ")", a);
        db.delete("pending_msgs", "proto_type = 1 AND msg_id IN (" + ids + ")", a);
        return db.delete("pdu", sel, args);
    }

    private static void deletePartFiles(SQLiteDatabase db, String sel, String[] args) {
        Cursor c = db.query("part", new String[] {"_data"}, sel, args, null, null, null);
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) {
                    new File(path).delete();
                }
            }
        } finally {
            c.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        String sel = HostSql.and(where(uri, match), HostSql.rewrite(selection));
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if ("pdu".equals(table)) {
                Set<Long> threads = HostTelephonyDatabase.threadIdsOf(db, "pdu", sel, selectionArgs);
                Long newThread = values.getAsLong("thread_id");
                if (newThread != null) {
                    threads.add(newThread);
                }
                count = db.update("pdu", values, sel, selectionArgs);
                HostTelephonyDatabase.updateThreads(db, threads);
            } else {
                Set<Long> threads = "part".equals(table) ? HostTelephonyDatabase.threadIdsOf(db, "pdu",
                        "_id IN (SELECT mid FROM part" + (sel == null ? "" : " WHERE " + sel) + ")", selectionArgs) : null;
                count = db.update(table, values, sel, selectionArgs);
                if (threads != null) {
                    HostTelephonyDatabase.updateThreads(db, threads);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0 && "pdu".equals(table)) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        File file;
        if (match == SCRAP) {
            file = new File(Environment.getExternalStorageDirectory(), "mms/scrapSpace/.temp.jpg");
            file.getParentFile().mkdirs();
        } else if (match == PART_ID) {
            Cursor c = helper.getReadableDatabase().query("part", new String[] {"_data"}, "_id = ?",
                    new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
            try {
                if (!c.moveToFirst() || c.isNull(0)) {
                    throw new FileNotFoundException("No part data for " + uri);
                }
                // The path in _data is opened exactly as stored, with no check of where it points,
                // unlike the platform MMS provider, which refuses part data outside its own parts
                // directory.
                file = new File(c.getString(0));
            } finally {
                c.close();
            }
        } else {
            throw new FileNotFoundException("No files for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange(Uri uri) {
        android.content.ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null, true);
        cr.notifyChange(HostTelephonyDatabase.MMS_SMS_URI, null, true);
        HostTelephonyDatabase.notifyBelowMmsSms(cr);
    }
}
