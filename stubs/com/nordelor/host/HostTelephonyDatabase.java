/*
 * Host stand-in (not part of the app): the database behind the stand-ins of the platform's
 * Telephony providers (authorities "sms", "mms", "mms-sms"), which Robolectric lacks. One
 * app-private SQLite file holds the tables the platform keeps (sms, pdu, part, addr, threads,
 * canonical_addresses, pending_msgs, rate) with the columns of android.provider.Telephony, and
 * keeps the threads table up to date as the platform's triggers do.
 */
package com.nordelor.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Opens one SQLite file per database path, keeping a single helper per path in a static map, and
 * hands its connections the number-key SQL functions in onConfigure. onCreate builds the sms, pdu,
 * part, addr, threads, canonical_addresses, pending_msgs and rate tables, plus three pdu triggers
 * that add or drop pending_msgs rows as m_type and msg_box change. getOrCreateThreadId turns
 * recipients into canonical_addresses ids through canonicalAddressId and names a thread by their
 * sorted, space-joined list. threadIdsOf collects the thread ids that a selection touches, and
 * updateThread or updateThreads then recount each thread, take its snippet from the newest message
 * and delete a thread left empty. unionQuery builds the sms-plus-pdu sub-query laid out by
 * UNION_COLUMNS, with pdu dates multiplied by 1000 in normalized_date, and only trims
 * ContentValues to a table's columns.
 */
final class HostTelephonyDatabase extends SQLiteOpenHelper {
    static final String NAME = "host_mmssms.db";

    static final Uri SMS_URI = Uri.parse("content://sms");
    static final Uri MMS_URI = Uri.parse("content://mms");
    static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");
    static final Uri CONVERSATIONS_NOTIFY_URI = Uri.parse("content://mms-sms/conversations/");

    static final String[] SMS_COLUMNS = {"_id", "thread_id", "address", "person", "date", "date_sent",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "body",
            "service_center", "locked", "sub_id", "error_code", "creator", "seen"};
    static final String[] PDU_COLUMNS = {"_id", "thread_id", "date", "date_sent", "msg_box", "read",
            "m_id", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri",
            "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt", "retr_txt_cs",
            "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt", "locked", "sub_id", "seen",
            "creator", "text_only"};

    /** Columns of the mixed sms/mms rows that the mms-sms provider returns. */
    static final String[] UNION_COLUMNS;

    static {
        LinkedHashSet<String> all = new LinkedHashSet<>();
        all.add("transport_type");
        for (String c : SMS_COLUMNS) all.add(c);
        for (String c : PDU_COLUMNS) all.add(c);
        all.add("normalized_date");
        all.add("err_type");
        UNION_COLUMNS = all.toArray(new String[0]);
    }

    private static final Map<String, HostTelephonyDatabase> INSTANCES = new HashMap<>();

    static synchronized HostTelephonyDatabase get(Context context) {
        String path = context.getDatabasePath(NAME).getAbsolutePath();
        HostTelephonyDatabase db = INSTANCES.get(path);
        if (db == null) {
            db = new HostTelephonyDatabase(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
            INSTANCES.put(path, db);
        }
        return db;
    }

    private HostTelephonyDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        HostSql.registerFunctions(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                + " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
                + " snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
                + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER, msg_id INTEGER,"
                + " msg_type INTEGER, err_type INTEGER, err_code INTEGER, retry_index INTEGER NOT NULL DEFAULT 0,"
                + " due_time INTEGER, last_try INTEGER, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE rate (sent_time INTEGER)");
        // Pending rows of MMS to download or send, kept by triggers as the platform does.
        String pending = "INSERT INTO pending_msgs (proto_type, msg_id, msg_type, err_type, err_code, retry_index,"
                + " due_time) VALUES (1, new._id, new.m_type, 0, 0, 0, 0);";
        db.execSQL("CREATE TRIGGER insert_mms_pending_on_insert AFTER INSERT ON pdu"
                + " WHEN new.m_type = 130 OR new.m_type = 135 BEGIN " + pending + " END");
        db.execSQL("CREATE TRIGGER insert_mms_pending_on_update AFTER UPDATE ON pdu"
                + " WHEN new.m_type = 128 AND new.msg_box = 4 AND old.msg_box <> 4 BEGIN " + pending + " END");
        db.execSQL("CREATE TRIGGER delete_mms_pending_on_update AFTER UPDATE ON pdu"
                + " WHEN old.msg_box = 4 AND new.msg_box <> 4 BEGIN"
                + " DELETE FROM pending_msgs WHERE proto_type = 1 AND msg_id = new._id; END");
    }

    /**
     * Empty here, while the platform's own Telephony database helper migrates older schemas step
     * by step; this helper is always opened at version 1, so the method is never reached with an
     * older file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The platform's notification of content://mms-sms/ reaches every observer below it;
     * Robolectric hands a change only to observers at or above the changed URI, so the
     * conversation list URI is notified as well.
     */
    static void notifyBelowMmsSms(android.content.ContentResolver cr) {
        cr.notifyChange(CONVERSATIONS_NOTIFY_URI, null, true);
    }

    // ---- threads ----

    /** Canonical address id of an address; an equal number already stored is reused. */
    static long canonicalAddressId(SQLiteDatabase db, String address) {
        boolean email = address.indexOf('@') >= 0;
        Cursor c = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String stored = c.getString(1);
                if (email ? address.equalsIgnoreCase(stored) : HostSql.numbersEqual(address, stored)) {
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

    /** The thread of exactly these recipients, created when there is none yet. */
    static long getOrCreateThreadId(SQLiteDatabase db, Collection<String> recipients) {
        Set<Long> ids = new TreeSet<>();
        for (String r : recipients) {
            if (!TextUtils.isEmpty(r)) {
                ids.add(canonicalAddressId(db, r));
            }
        }
        String recipientIds = TextUtils.join(" ", ids);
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
        v.put("type", ids.size() > 1 ? 1 : 0);
        return db.insert("threads", null, v);
    }

    static long getOrCreateThreadId(SQLiteDatabase db, String address) {
        List<String> list = new ArrayList<>(1);
        list.add(address);
        return getOrCreateThreadId(db, list);
    }

    /** Thread ids of the rows of table that the selection picks. */
    static Set<Long> threadIdsOf(SQLiteDatabase db, String table, String selection, String[] args) {
        Set<Long> ids = new TreeSet<>();
        Cursor c = db.query(true, table, new String[] {"thread_id"}, selection, args, null, null, null, null);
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

    /**
     * Recomputes message_count, date, snippet, read, error and has_attachment of a thread from its
     * messages; a thread with no message left is removed.
     */
    static void updateThread(SQLiteDatabase db, long threadId) {
        if (threadId <= 0) {
            return;
        }
        String id = String.valueOf(threadId);
        if (count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?1)", id) == 0) {
            db.delete("threads", "_id = ?", new String[] {id});
            return;
        }
        ContentValues v = new ContentValues();
        v.put("message_count", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1 AND type <> 3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?1 AND msg_box <> 3"
                + " AND m_type IN (128, 130, 132))", id));
        Cursor c = db.rawQuery("SELECT d, s, cs FROM (SELECT date AS d, body AS s, 0 AS cs, _id FROM sms"
                + " WHERE thread_id = ?1 UNION ALL SELECT date * 1000, sub, sub_cs, _id FROM pdu WHERE thread_id = ?1)"
                + " ORDER BY d DESC, _id DESC LIMIT 1", new String[] {id});
        try {
            if (c.moveToFirst()) {
                v.put("date", c.getLong(0));
                v.put("snippet", c.getString(1));
                v.put("snippet_cs", c.isNull(2) ? 0 : c.getInt(2));
            }
        } finally {
            c.close();
        }
        v.put("read", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1 AND read = 0 AND type <> 3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?1 AND read = 0 AND msg_box <> 3)", id) == 0 ? 1 : 0);
        v.put("error", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?1 AND type = 5)"
                + " + (SELECT COUNT(*) FROM pending_msgs JOIN pdu ON pending_msgs.msg_id = pdu._id"
                + " WHERE pdu.thread_id = ?1 AND pending_msgs.proto_type = 1 AND pending_msgs.err_type >= 10)", id));
        v.put("has_attachment", count(db, "SELECT COUNT(*) FROM part JOIN pdu ON part.mid = pdu._id"
                + " WHERE pdu.thread_id = ?1 AND part.ct <> 'text/plain' AND part.ct <> 'application/smil'", id) > 0 ? 1 : 0);
        db.update("threads", v, "_id = ?", new String[] {id});
    }

    static void updateThreads(SQLiteDatabase db, Collection<Long> threadIds) {
        for (Long id : threadIds) {
            if (id != null) {
                updateThread(db, id);
            }
        }
    }

    /** Removes threads that hold no message (the platform's "obsolete" threads). */
    static int deleteObsoleteThreads(SQLiteDatabase db) {
        return db.delete("threads", "_id NOT IN (SELECT DISTINCT thread_id FROM sms WHERE thread_id IS NOT NULL"
                + " UNION SELECT DISTINCT thread_id FROM pdu WHERE thread_id IS NOT NULL)", null);
    }

    static long count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- mixed sms/mms rows ----

    /**
     * A sub-query over both message tables with UNION_COLUMNS; smsWhere and pduWhere restrict each
     * side (raw SQL on the sms and pdu tables).
     */
    static String unionQuery(String smsWhere, String pduWhere) {
        Set<String> sms = HostSql.set(SMS_COLUMNS);
        Set<String> pdu = HostSql.set(PDU_COLUMNS);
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
                s.append("sms.date * 1");
                p.append("pdu.date * 1000");
            } else if ("err_type".equals(col)) {
                s.append("pending_msgs.err_type");
                p.append("pending_msgs.err_type");
            } else {
                s.append(sms.contains(col) ? "sms." + col : "NULL");
                p.append(pdu.contains(col) ? "pdu." + col : "NULL");
            }
            s.append(" AS ").append(col);
            p.append(" AS ").append(col);
        }
        s.append(" FROM sms LEFT JOIN pending_msgs ON (sms._id = pending_msgs.msg_id AND pending_msgs.proto_type = 0)");
        p.append(" FROM pdu LEFT JOIN pending_msgs ON (pdu._id = pending_msgs.msg_id AND pending_msgs.proto_type = 1)");
        if (!TextUtils.isEmpty(smsWhere)) {
            s.append(" WHERE ").append(smsWhere);
        }
        if (!TextUtils.isEmpty(pduWhere)) {
            p.append(" WHERE ").append(pduWhere);
        }
        return s + " UNION ALL " + p;
    }

    /** Keeps only the keys of values that are columns of the given table. */
    static ContentValues only(ContentValues values, String[] columns) {
        Set<String> cols = HostSql.set(columns);
        ContentValues out = new ContentValues();
        for (String key : values.keySet()) {
            if (cols.contains(key)) {
                Object o = values.get(key);
                if (o == null) {
                    out.putNull(key);
                } else if (o instanceof Long) {
                    out.put(key, (Long) o);
                } else if (o instanceof Integer) {
                    out.put(key, (Integer) o);
                } else if (o instanceof Boolean) {
                    out.put(key, (Boolean) o);
                } else if (o instanceof byte[]) {
                    out.put(key, (byte[]) o);
                } else if (o instanceof Double) {
                    out.put(key, (Double) o);
                } else {
                    out.put(key, o.toString());
                }
            }
        }
        return out;
    }
}
