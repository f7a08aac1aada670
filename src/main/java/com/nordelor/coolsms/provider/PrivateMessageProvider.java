/*
 * Serves the private-box URIs of three authorities from one SQLite database, routing each call
 * first by authority and then by the path segments after "private". Queries turn the path into a
 * WHERE clause and AND it with the caller's selection; the mms-sms authority reads SMS and PDU
 * rows together through a UNION ALL over one shared column list. Insert, delete and update each
 * run in one transaction, and after changing sms or pdu rows they recompute every affected thread
 * row, deleting threads left empty. Threads are keyed by the sorted canonical-address ids of their
 * recipients, and observers are notified after the transaction ends.
 */
package com.nordelor.coolsms.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nordelor.coolsms.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The private box store: SMS, MMS and their threads of the private contacts, kept in the app's
 * own database (private_mmssms.db) with the tables and columns of the platform's telephony
 * store. SmsMmsDbManager sends every private-box call here: content://sms/..., content://mms/...
 * and content://mms-sms/... become AUTHORITY_PREFIX + ".sms/private/...", ".mms/private/..." and
 * ".mms-sms/private/...". Inserts take their thread from the address and every change keeps
 * the threads table up to date, as the platform's store does. The data of a part that is not
 * text lives in a file of the app (the part's _data), read and written through openFile. MMS to
 * download or send get a pending_msgs row (".mms-sms/private/pending") as on the platform.
 */
public class PrivateMessageProvider extends ContentProvider {

    public static final String SMS_AUTHORITY = AppConstants.AUTHORITY_PREFIX + ".sms";
    public static final String MMS_AUTHORITY = AppConstants.AUTHORITY_PREFIX + ".mms";
    public static final String MMS_SMS_AUTHORITY = AppConstants.AUTHORITY_PREFIX + ".mms-sms";
    private static final String PRIVATE = "private";

    /**
     * Columns of the sms table: only() drops other keys from insert and update values, and union()
     * maps these into the shared result columns.
     */
    private static final String[] SMS_COLUMNS = {"_id", "thread_id", "address", "person", "date", "date_sent",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "body", "service_center",
            "locked", "sub_id", "sim_id", "error_code", "seen"};
    /**
     * Columns of the pdu table, used the same way as SMS_COLUMNS.
     */
    private static final String[] PDU_COLUMNS = {"_id", "thread_id", "date", "date_sent", "msg_box", "read",
            "m_id", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr",
            "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt", "retr_txt_cs", "read_status", "ct_cls",
            "resp_txt", "d_tm", "d_rpt", "locked", "sub_id", "sim_id", "seen", "text_only"};
    private static final String[] UNION_COLUMNS;

    static {
        // LinkedHashSet keeps first-seen order and drops the names both tables share (_id,
        // thread_id, date, read, ...), so each column appears once: transport_type, the SMS
        // columns, the PDU-only ones, then normalized_date and err_type.
        LinkedHashSet<String> all = new LinkedHashSet<String>();
        all.add("transport_type");
        for (String c : SMS_COLUMNS) {
            all.add(c);
        }
        for (String c : PDU_COLUMNS) {
            all.add(c);
        }
        all.add("normalized_date");
        all.add("err_type");
        UNION_COLUMNS = all.toArray(new String[0]);
    }

    /**
     * Index + 1 is the stored type or msg_box: sms "inbox" is 1 and "queued" is 6; mms "drafts" is
     * 3 and "outbox" is 4.
     */
    private static final String[] SMS_BOXES = {"inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {"inbox", "sent", "drafts", "outbox"};
    /**
     * Conversation listings leave out drafts (type 3, msg_box 3); MMS rows are further limited to
     * m_type 128, 130 and 132.
     */
    private static final String SMS_CONVERSATION = "type <> 3";
    private static final String MMS_CONVERSATION = "msg_box <> 3 AND m_type IN (128, 130, 132)";

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database file only on the first
        // getWritableDatabase or getReadableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** The path below "private/"; a URI outside the private store is refused. */
    private static List<String> segments(Uri uri) {
        List<String> all = uri.getPathSegments();
        // Every URI must start with "private"; for .../private/inbox/5 the result is ["inbox",
        // "5"].
        if (all.isEmpty() || !PRIVATE.equals(all.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return all.subList(1, all.size());
    }

    private static boolean isId(String s) {
        // isDigitsOnly is true for the empty string, hence the length check.
        return s != null && TextUtils.isDigitsOnly(s) && s.length() > 0;
    }

    /**
     * Returns the 1-based position of name, or 0 when the segment is not a box name.
     */
    private static int boxOf(String[] boxes, String name) {
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The type depends only on the authority, e.g. "vnd.android-dir/" followed by the sms
        // authority for any sms URI.
        return "vnd.android-dir/" + uri.getAuthority();
    }

    // ---- query ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = segments(uri);
        String auth = uri.getAuthority();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c;
        if (SMS_AUTHORITY.equals(auth)) {
            c = db.query("sms", projection, and(smsWhere(uri, seg), selection), selectionArgs, null, null,
                    orDefault(sortOrder, "date DESC"));
        } else if (MMS_AUTHORITY.equals(auth)) {
            c = queryMms(db, uri, seg, projection, selection, selectionArgs, sortOrder);
        } else {
            c = queryMmsSms(db, uri, seg, projection, selection, selectionArgs, sortOrder);
        }
        // Each cursor watches the mms-sms root, which notifyChange always signals, so any change
        // through this provider refreshes open cursors of every authority.
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + MMS_SMS_AUTHORITY + "/"));
        return c;
    }

    /** Row restriction of an sms URI: all, ID, BOX, BOX/ID, conversations/ID, status/ID, undelivered. */
    private static String smsWhere(Uri uri, List<String> seg) {
        // An empty path means every row, so only the caller's selection applies.
        if (seg.isEmpty()) {
            return null;
        }
        String first = seg.get(0);
        String last = seg.get(seg.size() - 1);
        // A numeric first segment selects that row, whatever follows it.
        if (isId(first)) {
            return "_id = " + first;
        }
        if ("undelivered".equals(first)) {
            // Types 4, 5 and 6 are outbox, failed and queued by their positions in SMS_BOXES.
            return "type IN (4, 5, 6)";
        }
        if ("conversations".equals(first) && seg.size() == 2 && isId(last)) {
            return "thread_id = " + last;
        }
        if ("status".equals(first) && seg.size() == 2 && isId(last)) {
            return "_id = " + last;
        }
        int box = boxOf(SMS_BOXES, first);
        if (box > 0) {
            // "inbox" gives "type = 1"; "sent/7" gives "type = 2 AND _id = 7"; a non-numeric
            // second segment is ignored.
            return seg.size() == 2 && isId(last) ? "type = " + box + " AND _id = " + last : "type = " + box;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** Row restriction of an mms (pdu) URI: all, ID, BOX, BOX/ID. */
    private static String pduWhere(Uri uri, List<String> seg) {
        if (seg.isEmpty()) {
            return null;
        }
        String first = seg.get(0);
        // Unlike in smsWhere, a numeric segment counts only when it is the whole path.
        if (isId(first) && seg.size() == 1) {
            return "_id = " + first;
        }
        int box = boxOf(MMS_BOXES, first);
        if (box > 0) {
            return seg.size() == 2 && isId(seg.get(1)) ? "msg_box = " + box + " AND _id = " + seg.get(1)
                    : "msg_box = " + box;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private Cursor queryMms(SQLiteDatabase db, Uri uri, List<String> seg, String[] projection, String selection,
            String[] args, String sortOrder) {
        if (!seg.isEmpty() && "part".equals(seg.get(0))) {
            // "part" alone lists every part and "part/ID" one part; parseLong throws
            // NumberFormatException on a non-numeric id.
            String where = seg.size() == 2 ? "_id = " + Long.parseLong(seg.get(1)) : null;
            return db.query("part", projection, and(where, selection), args, null, null, sortOrder);
        }
        // "ID/part" lists the parts of message ID, ordered by seq unless a sort is given.
        if (seg.size() == 2 && isId(seg.get(0)) && "part".equals(seg.get(1))) {
            return db.query("part", projection, and("mid = " + seg.get(0), selection), args, null, null,
                    orDefault(sortOrder, "seq"));
        }
        // "ID/addr" lists the address rows of message ID.
        if (seg.size() == 2 && isId(seg.get(0)) && "addr".equals(seg.get(1))) {
            return db.query("addr", projection, and("msg_id = " + seg.get(0), selection), args, null, null,
                    sortOrder);
        }
        // Any other mms path is a pdu query, newest first by default.
        return db.query("pdu", projection, and(pduWhere(uri, seg), selection), args, null, null,
                orDefault(sortOrder, "date DESC"));
    }

    private Cursor queryMmsSms(SQLiteDatabase db, Uri uri, List<String> seg, String[] projection,
            String selection, String[] args, String sortOrder) {
        String first = seg.isEmpty() ? "" : seg.get(0);
        String second = seg.size() > 1 ? seg.get(1) : null;
        if ("conversations".equals(first) && second == null) {
            // simple=true returns the rows of the threads table itself instead of a message per
            // thread.
            if ("true".equals(uri.getQueryParameter("simple"))) {
                return db.query("threads", projection, selection, args, null, null, orDefault(sortOrder, "date DESC"));
            }
            // The newest message of each thread.
            String newest = "SELECT * FROM (" + union(SMS_CONVERSATION, MMS_CONVERSATION) + ") AS u"
                    + " WHERE normalized_date = (SELECT MAX(v.normalized_date) FROM ("
                    + union(SMS_CONVERSATION, MMS_CONVERSATION) + ") AS v WHERE v.thread_id = u.thread_id)";
            // The union runs twice: as u for the rows and as v to find each thread's largest
            // normalized_date; two messages of one thread sharing that date are both returned.
            return db.rawQuery("SELECT " + columns(projection) + " FROM (" + newest + ")"
                    + where(selection) + " ORDER BY " + orDefault(sortOrder, "normalized_date DESC"), args);
        }
        if ("conversations".equals(first) && isId(second)) {
            // Messages of one thread, oldest first by default, with the same draft and m_type
            // limits as the list.
            return queryUnion(db, SMS_CONVERSATION + " AND thread_id = " + second,
                    MMS_CONVERSATION + " AND thread_id = " + second, projection, selection, args,
                    orDefault(sortOrder, "normalized_date ASC"), null);
        }
        if ("threadID".equals(first)) {
            // Recipients come from repeated "recipient" query parameters; the thread is created
            // when missing, and the cursor holds its _id.
            long id = getOrCreateThreadId(db, uri.getQueryParameters("recipient"));
            return db.query("threads", new String[] {"_id"}, "_id = " + id, null, null, null, null);
        }
        if ("canonical-addresses".equals(first)
                || ("threads".equals(first) && "canonical-addresses".equals(second))) {
            // Both "canonical-addresses" and "threads/canonical-addresses" read the whole address
            // table.
            return db.query("canonical_addresses", projection, selection, args, null, null, sortOrder);
        }
        if ("canonical-address".equals(first) && isId(second)) {
            return db.query("canonical_addresses", projection, and("_id = " + second, selection), args, null,
                    null, sortOrder);
        }
        if ("pending".equals(first) && second == null) {
            // Only the bare "pending" path reads pending_msgs.
            return db.query("pending_msgs", projection, selection, args, null, null, sortOrder);
        }
        if ("undelivered".equals(first)) {
            // msg_box 4 is "outbox" in MMS_BOXES, matching the SMS outbox, failed and queued
            // types.
            return queryUnion(db, "type IN (4, 5, 6)", "msg_box = 4", projection, selection, args, sortOrder, null);
        }
        if ("draft".equals(first)) {
            // Drafts of both kinds; with no projection, only _id and thread_id are returned.
            return queryUnion(db, "type = 3", "msg_box = 3", projection == null ? new String[] {"_id", "thread_id"}
                    : projection, selection, args, sortOrder, null);
        }
        if ("locked".equals(first)) {
            String thread = isId(second) ? " AND thread_id = " + second : "";
            // LIMIT 1: the cursor only tells whether any locked message exists, within one thread
            // when an id follows "locked".
            return queryUnion(db, "locked = 1" + thread, "locked = 1" + thread,
                    projection == null ? new String[] {"_id"} : projection, selection, args, sortOrder, "1");
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private Cursor queryUnion(SQLiteDatabase db, String smsWhere, String pduWhere, String[] projection,
            String selection, String[] args, String sortOrder, String limit) {
        // Selection and sort apply to the union result, so they must name UNION_COLUMNS.
        return db.rawQuery("SELECT " + columns(projection) + " FROM (" + union(smsWhere, pduWhere) + ")"
                + where(selection) + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder)
                + (limit == null ? "" : " LIMIT " + limit), args);
    }

    /** SMS and MMS rows as one table with UNION_COLUMNS (transport_type, normalized_date, err_type added). */
    private static String union(String smsWhere, String pduWhere) {
        // Both halves select every UNION_COLUMNS name in the same order, which UNION ALL needs; a
        // column missing from a table becomes NULL.
        Set<String> sms = new LinkedHashSet<String>(java.util.Arrays.asList(SMS_COLUMNS));
        Set<String> pdu = new LinkedHashSet<String>(java.util.Arrays.asList(PDU_COLUMNS));
        StringBuilder s = new StringBuilder("SELECT ");
        StringBuilder p = new StringBuilder("SELECT ");
        for (int i = 0; i < UNION_COLUMNS.length; i++) {
            String col = UNION_COLUMNS[i];
            String sep = i == 0 ? "" : ", ";
            s.append(sep);
            p.append(sep);
            if ("transport_type".equals(col)) {
                s.append("'sms'");
                p.append("'mms'");
            } else if ("normalized_date".equals(col)) {
                // SMS dates are in milliseconds and PDU dates in seconds (see insertMms), so a pdu
                // date of 5 becomes 5000 and sorts together with SMS.
                s.append("date * 1");
                p.append("date * 1000");
            } else if ("err_type".equals(col)) {
                s.append("NULL");
                // An MMS takes err_type from its pending_msgs row; it is NULL when there is none.
                p.append("(SELECT err_type FROM pending_msgs WHERE proto_type = 1 AND msg_id = pdu._id)");
            } else {
                s.append(sms.contains(col) ? col : "NULL");
                p.append(pdu.contains(col) ? col : "NULL");
            }
            s.append(" AS ").append(col);
            p.append(" AS ").append(col);
        }
        // For example union("type = 3", "msg_box = 3") gives "SELECT ... FROM sms WHERE type = 3
        // UNION ALL SELECT ... FROM pdu WHERE msg_box = 3".
        return s + " FROM sms" + where(smsWhere) + " UNION ALL " + p + " FROM pdu" + where(pduWhere);
    }

    // ---- insert ----

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        List<String> seg = segments(uri);
        String auth = uri.getAuthority();
        // A copy, so filling in type, date or thread_id leaves the caller's values unchanged.
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result = null;
        // The thread lookup or creation, the row and the thread update commit together or not at
        // all.
        db.beginTransaction();
        try {
            if (SMS_AUTHORITY.equals(auth)) {
                result = insertSms(db, uri, seg, values);
            } else if (MMS_AUTHORITY.equals(auth)) {
                result = insertMms(db, uri, seg, values);
            } else {
                // The exception skips setTransactionSuccessful, so nothing from this call is kept.
                throw new UnsupportedOperationException("Cannot insert into " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (result != null) {
            // Notified after endTransaction, so observers re-query committed data.
            notifyChange(result);
        }
        return result;
    }

    private Uri insertSms(SQLiteDatabase db, Uri uri, List<String> seg, ContentValues values) {
        // Allowed paths are the bare one or a single box name; a box name overrides any type in
        // values, and the bare path defaults to 1.
        if (seg.size() > 1 || (seg.size() == 1 && boxOf(SMS_BOXES, seg.get(0)) == 0)) {
            throw new IllegalArgumentException("Invalid request: " + uri);
        }
        if (seg.size() == 1) {
            values.put("type", boxOf(SMS_BOXES, seg.get(0)));
        } else if (values.getAsInteger("type") == null) {
            values.put("type", 1);
        }
        if (!values.containsKey("date")) {
            // SMS dates are stored in milliseconds.
            values.put("date", System.currentTimeMillis());
        }
        Long given = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        // A missing or 0 thread_id is resolved from the address, creating the canonical address
        // and thread when new; without an address no thread is looked up.
        if ((given == null || given == 0L) && !TextUtils.isEmpty(address)) {
            List<String> one = new ArrayList<String>(1);
            one.add(address);
            values.put("thread_id", getOrCreateThreadId(db, one));
        }
        Long t = values.getAsLong("thread_id");
        long threadId = t == null ? 0L : t;
        // Only a draft with a known thread replaces the old draft; the delete runs before the
        // insert, so the new row survives.
        if (values.getAsInteger("type") == 3 && threadId > 0) {
            // One draft per thread.
            db.delete("sms", "thread_id = " + threadId + " AND type = 3", null);
        }
        // Keys that are not sms columns are dropped, so extra caller values do not make the insert
        // fail.
        long rowId = db.insert("sms", null, only(values, SMS_COLUMNS));
        if (rowId <= 0) {
            return null;
        }
        // Refreshes date, snippet and counts of the thread with the new row; thread 0 is skipped.
        updateThread(db, threadId);
        return Uri.parse("content://" + SMS_AUTHORITY + "/" + PRIVATE + "/" + rowId);
    }

    private Uri insertMms(SQLiteDatabase db, Uri uri, List<String> seg, ContentValues values) {
        if (seg.size() == 2 && isId(seg.get(0)) && "addr".equals(seg.get(1))) {
            // The message id from the path overrides any msg_id in values.
            values.put("msg_id", Long.parseLong(seg.get(0)));
            long id = db.insert("addr", null, values);
            return id > 0 ? Uri.withAppendedPath(uri, String.valueOf(id)) : null;
        }
        if (seg.size() == 2 && isId(seg.get(0)) && "part".equals(seg.get(1))) {
            values.put("mid", Long.parseLong(seg.get(0)));
            String ct = values.getAsString("ct");
            // Text and SMIL parts keep their content in the row; every other type gets a new empty
            // file, named by System.nanoTime(), in the app-private "private_parts" folder, which
            // openFile then serves.
            if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
                File file = new File(getContext().getDir("private_parts", Context.MODE_PRIVATE),
                        "PART_" + System.nanoTime());
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to create part file " + file, e);
                }
                values.put("_data", file.getAbsolutePath());
            }
            long id = db.insert("part", null, values);
            // Part URIs take the .../part/ID form that openFile accepts.
            return id > 0 ? Uri.parse("content://" + MMS_AUTHORITY + "/" + PRIVATE + "/part/" + id) : null;
        }
        int box = seg.isEmpty() ? 0 : boxOf(MMS_BOXES, seg.get(0));
        // Same path rule as SMS: a box name sets msg_box, the bare path defaults it to 1.
        if (seg.size() > 1 || (seg.size() == 1 && box == 0)) {
            throw new IllegalArgumentException("Invalid request: " + uri);
        }
        if (box > 0) {
            values.put("msg_box", box);
        } else if (values.getAsInteger("msg_box") == null) {
            values.put("msg_box", 1);
        }
        if (!values.containsKey("date")) {
            // PDU dates are stored in seconds; union() and updateThread multiply them by 1000.
            values.put("date", System.currentTimeMillis() / 1000L);
        }
        Long t = values.getAsLong("thread_id");
        // No thread is looked up from addresses here: without a thread_id in values the row is
        // stored without one and no thread is updated.
        long threadId = t == null ? 0L : t;
        // The insert_mms_pending_on_insert trigger may add a pending_msgs row in this same
        // transaction.
        long rowId = db.insert("pdu", null, only(values, PDU_COLUMNS));
        if (rowId <= 0) {
            return null;
        }
        updateThread(db, threadId);
        return Uri.parse("content://" + MMS_AUTHORITY + "/" + PRIVATE + "/" + rowId);
    }

    // ---- delete and update ----

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = segments(uri);
        String auth = uri.getAuthority();
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if (SMS_AUTHORITY.equals(auth)) {
                // Through a box path only rows of that box are deleted.
                count = deleteRows(db, "sms", and(smsWhere(uri, seg), selection), selectionArgs);
            } else if (MMS_AUTHORITY.equals(auth)) {
                count = deleteRows(db, "pdu", and(pduWhere(uri, seg), selection), selectionArgs);
            } else {
                String first = seg.isEmpty() ? "" : seg.get(0);
                String second = seg.size() > 1 ? seg.get(1) : null;
                if ("pending".equals(first) && second == null) {
                    count = db.delete("pending_msgs", selection, selectionArgs);
                } else if (!"conversations".equals(first)) {
                    throw new UnsupportedOperationException("Cannot delete " + uri);
                } else if ("obsolete".equals(second)) {
                    // Removes only threads with no sms or pdu row left.
                    count = deleteObsoleteThreads(db);
                } else {
                    // "conversations/ID" deletes that thread's messages; bare "conversations"
                    // applies the selection to both tables and then sweeps every thread left with
                    // no messages.
                    String thread = isId(second) ? "thread_id = " + second : null;
                    count = deleteRows(db, "sms", and(thread, selection), selectionArgs)
                            + deleteRows(db, "pdu", and(thread, selection), selectionArgs);
                    if (thread == null) {
                        deleteObsoleteThreads(db);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            // notifyChange also signals the mms-sms root and the private conversations list.
            notifyChange(uri);
        }
        return count;
    }

    private static int deleteRows(SQLiteDatabase db, String table, String where, String[] args) {
        // Thread ids are read before the delete, since afterwards no rows name them.
        Set<Long> threads = threadIdsOf(db, table, where, args);
        if ("pdu".equals(table)) {
            // Subquery of the pdu ids being deleted; args are passed to each statement because the
            // selection's placeholders sit inside it.
            String ids = "SELECT _id FROM pdu" + where(where);
            Cursor files = db.rawQuery("SELECT _data FROM part WHERE _data IS NOT NULL AND mid IN (" + ids + ")",
                    args);
            try {
                while (files.moveToNext()) {
                    // Part files are deleted from disk first, while the part rows still give their
                    // paths.
                    new File(files.getString(0)).delete();
                }
            } finally {
                files.close();
            }
            // Child rows go before the pdu rows, because the ids subquery must still find those
            // rows.
            db.execSQL("DELETE FROM part WHERE mid IN (" + ids + ")", args == null ? new Object[0] : args);
            db.execSQL("DELETE FROM addr WHERE msg_id IN (" + ids + ")", args == null ? new Object[0] : args);
            db.execSQL("DELETE FROM pending_msgs WHERE proto_type = 1 AND msg_id IN (" + ids + ")",
                    args == null ? new Object[0] : args);
        }
        int count = db.delete(table, where, args);
        for (Long id : threads) {
            // Each affected thread is recomputed, or removed if it has no messages left.
            updateThread(db, id);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> seg = segments(uri);
        String auth = uri.getAuthority();
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            String table;
            String where;
            if (SMS_AUTHORITY.equals(auth)) {
                table = "sms";
                where = and(smsWhere(uri, seg), selection);
            } else if (MMS_AUTHORITY.equals(auth)) {
                table = "pdu";
                where = and(pduWhere(uri, seg), selection);
            } else if (seg.size() == 2 && "conversations".equals(seg.get(0)) && isId(seg.get(1))) {
                table = null;
                where = and("thread_id = " + seg.get(1), selection);
                // Values are split by table: {read=1} updates both sms and pdu rows, while a key
                // known to only one table updates only that table.
                ContentValues sms = only(values, SMS_COLUMNS);
                ContentValues pdu = only(values, PDU_COLUMNS);
                if (sms.size() > 0) {
                    count += db.update("sms", sms, where, selectionArgs);
                }
                if (pdu.size() > 0) {
                    count += db.update("pdu", pdu, where, selectionArgs);
                }
                updateThread(db, Long.parseLong(seg.get(1)));
            } else if (seg.size() == 1 && "pending".equals(seg.get(0))) {
                table = null;
                where = selection;
                // Values go to pending_msgs as given, with no column filter and no thread update.
                count = db.update("pending_msgs", values, where, selectionArgs);
            } else {
                throw new UnsupportedOperationException("Cannot update " + uri);
            }
            if (table != null) {
                // Threads are gathered before the update, because after a thread_id change the
                // rows no longer name their old thread; the new thread is added so both get
                // recomputed.
                Set<Long> threads = threadIdsOf(db, table, where, selectionArgs);
                Long moved = values.getAsLong("thread_id");
                if (moved != null) {
                    threads.add(moved);
                }
                // A pdu update can fire the triggers: entering msg_box 4 with m_type 128 adds a
                // pending row, and leaving 4 removes it.
                count = db.update(table, only(values, "sms".equals(table) ? SMS_COLUMNS : PDU_COLUMNS), where,
                        selectionArgs);
                for (Long id : threads) {
                    updateThread(db, id);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** The data file of a part: content://AUTHORITY_PREFIX.mms/private/part/ID. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = segments(uri);
        // Only .../private/part/ID has a file; any other path, or a part without _data such as a
        // text part, raises FileNotFoundException.
        if (!MMS_AUTHORITY.equals(uri.getAuthority()) || seg.size() != 2 || !"part".equals(seg.get(0))
                || !isId(seg.get(1))) {
            throw new FileNotFoundException("No files for " + uri);
        }
        Cursor c = helper.getReadableDatabase().query("part", new String[] {"_data"}, "_id = ?",
                new String[] {seg.get(1)}, null, null, null);
        try {
            if (!c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException("No part data for " + uri);
            }
            // parseMode turns "r", "w", "rw" and similar strings into open flags; the file was
            // created on insert, so a write opens an existing file.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        // Besides the changed URI, the mms-sms root watched by every cursor and the private
        // conversations list are notified.
        cr.notifyChange(Uri.parse("content://" + MMS_SMS_AUTHORITY + "/"), null);
        cr.notifyChange(Uri.parse("content://" + MMS_SMS_AUTHORITY + "/" + PRIVATE + "/conversations/"), null);
    }

    // ---- threads ----

    /** Canonical address id of an address; the same number stored in another form is reused. */
    private static long canonicalAddressId(SQLiteDatabase db, String address) {
        // Scans all stored addresses in _id order: addresses with '@' compare case-insensitively,
        // others by PhoneNumberUtils.compare, and the first match wins; a row is added only when
        // nothing matches.
        Cursor c = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String stored = c.getString(1);
                if (address.indexOf('@') >= 0 ? address.equalsIgnoreCase(stored)
                        : PhoneNumberUtils.compare(address, stored)) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues(1);
        v.put("address", address);
        return db.insert("canonical_addresses", null, v);
    }

    /** The thread of exactly these recipients, made when there is none yet. */
    private static long getOrCreateThreadId(SQLiteDatabase db, Collection<String> recipients) {
        // TreeSet sorts and de-duplicates, so recipients in any order or repeated give one key:
        // ids 7, 3, 7 become "3 7".
        Set<Long> ids = new TreeSet<Long>();
        for (String r : recipients) {
            if (!TextUtils.isEmpty(r)) {
                ids.add(canonicalAddressId(db, r));
            }
        }
        String recipientIds = TextUtils.join(" ", ids);
        // The key is matched as a whole string, so a thread of "3" is not reused for "3 7".
        Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {recipientIds},
                null, null, "_id");
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues(4);
        v.put("date", System.currentTimeMillis());
        v.put("recipient_ids", recipientIds);
        v.put("message_count", 0);
        // message_count starts at 0 and is filled by updateThread once a message is added.
        v.put("type", ids.size() > 1 ? 1 : 0);
        return db.insert("threads", null, v);
    }

    private static Set<Long> threadIdsOf(SQLiteDatabase db, String table, String where, String[] args) {
        Set<Long> ids = new TreeSet<Long>();
        // Distinct query, so each thread appears once.
        Cursor c = db.query(true, table, new String[] {"thread_id"}, where, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** Recomputes count, date, snippet and read state of a thread; an empty thread is removed. */
    private static void updateThread(SQLiteDatabase db, long threadId) {
        if (threadId <= 0) {
            return;
        }
        String[] id = {String.valueOf(threadId)};
        // Drafts count here, so a thread holding only a draft is kept; only a thread with no
        // messages at all is deleted.
        if (count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?1)", id) == 0) {
            db.delete("threads", "_id = ?", id);
            return;
        }
        ContentValues v = new ContentValues();
        // message_count leaves out drafts (type 3, msg_box 3).
        v.put("message_count", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1 AND type <> 3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?1 AND msg_box <> 3)", id));
        // Newest message across both tables, with MMS seconds scaled to milliseconds and ties
        // going to the higher _id; drafts are included, so a new draft becomes the snippet. SMS
        // snippets have charset 0, MMS take sub_cs.
        Cursor c = db.rawQuery("SELECT d, s, cs FROM (SELECT date AS d, body AS s, 0 AS cs, _id FROM sms"
                + " WHERE thread_id = ?1 UNION ALL SELECT date * 1000, sub, sub_cs, _id FROM pdu"
                + " WHERE thread_id = ?1) ORDER BY d DESC, _id DESC LIMIT 1", id);
        try {
            if (c.moveToFirst()) {
                v.put("date", c.getLong(0));
                v.put("snippet", c.getString(1));
                v.put("snippet_cs", c.isNull(2) ? 0 : c.getInt(2));
            }
        } finally {
            c.close();
        }
        // read is 1 only when no non-draft message of the thread is unread.
        v.put("read", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1 AND read = 0 AND type <> 3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?1 AND read = 0 AND msg_box <> 3)", id) == 0
                ? 1 : 0);
        // error counts SMS of type 5 ("failed" in SMS_BOXES); MMS rows do not count.
        v.put("error", count(db, "SELECT COUNT(*) FROM sms WHERE thread_id = ?1 AND type = 5", id));
        db.update("threads", v, "_id = ?", id);
    }

    private static int deleteObsoleteThreads(SQLiteDatabase db) {
        // NULL thread ids are kept out of the subquery, because one NULL would make NOT IN match
        // no thread.
        return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL"
                + " UNION SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)", null);
    }

    private static long count(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // 0 when the query returns no row.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- SQL text ----

    private static String and(String a, String b) {
        // and("type = 1", "read = 0") gives "(type = 1) AND (read = 0)"; an empty side is dropped,
        // and two empty sides give null, meaning no WHERE.
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    private static String orDefault(String sortOrder, String dflt) {
        return TextUtils.isEmpty(sortOrder) ? dflt : sortOrder;
    }

    private static String columns(String[] projection) {
        // With no projection, every union column is returned.
        return TextUtils.join(", ", projection == null ? UNION_COLUMNS : projection);
    }

    /** The values whose keys are columns of the table. */
    private static ContentValues only(ContentValues values, String[] columns) {
        // Works on a copy, so the caller's values stay whole; {body, foo} with SMS_COLUMNS keeps
        // only body.
        ContentValues out = new ContentValues(values);
        Set<String> keep = new LinkedHashSet<String>(java.util.Arrays.asList(columns));
        for (String key : new ArrayList<String>(values.keySet())) {
            if (!keep.contains(key)) {
                out.remove(key);
            }
        }
        return out;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "private_mmssms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The sms and pdu tables use the columns listed in SMS_COLUMNS and PDU_COLUMNS;
            // defaults fill what inserts leave out, e.g. read 0, locked 0, sub_id -1.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                    + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                    + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                    + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                    + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                    + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
                    + " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER,"
                    + " ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0,"
                    + " text_only INTEGER DEFAULT 0)");
            // Part rows point to their message by mid; _data holds a file path and text holds the
            // content of text parts.
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                    + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                    + " ctt_t TEXT, _data TEXT, text TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER,"
                    + " address TEXT, type INTEGER, charset INTEGER)");
            // recipient_ids holds the space-joined sorted canonical ids built by
            // getOrCreateThreadId.
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                    + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
                    + " snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
                    + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER,"
                    + " msg_type INTEGER, err_type INTEGER, err_code INTEGER, retry_index INTEGER NOT NULL DEFAULT 0,"
                    + " due_time INTEGER, last_try INTEGER, sub_id INTEGER DEFAULT -1)");
            // A pending row for each MMS to download (on insert) or to send (on entering the outbox),
            // gone when it leaves the outbox, as the platform's triggers keep it.
            String pending = "INSERT INTO pending_msgs (proto_type, msg_id, msg_type, err_type, err_code,"
                    + " retry_index, due_time) VALUES (1, new._id, new.m_type, 0, 0, 0, 0);";
            // new.m_type is copied into msg_type, so the pending row records whether it was 130 or
            // 135.
            db.execSQL("CREATE TRIGGER insert_mms_pending_on_insert AFTER INSERT ON pdu"
                    + " WHEN new.m_type = 130 OR new.m_type = 135 BEGIN " + pending + " END");
            // msg_box 4 is "outbox" in MMS_BOXES; the old.msg_box check keeps a later update
            // inside the outbox from adding a second row.
            db.execSQL("CREATE TRIGGER insert_mms_pending_on_update AFTER UPDATE ON pdu"
                    + " WHEN new.m_type = 128 AND new.msg_box = 4 AND old.msg_box <> 4 BEGIN " + pending + " END");
            db.execSQL("CREATE TRIGGER delete_mms_pending_on_update AFTER UPDATE ON pdu"
                    + " WHEN old.msg_box = 4 AND new.msg_box <> 4 BEGIN"
                    + " DELETE FROM pending_msgs WHERE proto_type = 1 AND msg_id = new._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
