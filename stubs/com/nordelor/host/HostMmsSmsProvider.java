/*
 * Host stand-in (not part of the app): replaces the platform's Telephony MMS-SMS provider
 * (authority "mms-sms"), which Robolectric lacks: conversations (with ?simple=true the threads
 * table: _id, date, message_count, recipient_ids, snippet, snippet_cs, read, archived, type,
 * error, has_attachment; without it the newest message of each thread), conversations/# (the
 * sms and mms rows of a thread, with transport_type and normalized_date), conversations/obsolete,
 * threadID?recipient=..., canonical-addresses, canonical-address/#, pending, undelivered, draft,
 * locked, locked/#, messages/byphone/NUMBER and search?pattern=. Reads and writes the tables of
 * HostTelephonyDatabase. Registered only by tests (src/test/java/com/nordelor/host/HostSetup.java).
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

import java.util.List;
import java.util.Set;

public class HostMmsSmsProvider extends ContentProvider {
    public static final String AUTHORITY = "mms-sms";

    private static final int CONVERSATIONS = 0, CONVERSATION = 1, OBSOLETE = 2, THREAD_ID = 3,
            CANONICAL_ADDRESSES = 4, CANONICAL_ADDRESS = 5, PENDING = 6, UNDELIVERED = 7, DRAFT = 8,
            LOCKED = 9, LOCKED_THREAD = 10, BY_PHONE = 11, SEARCH = 12, PENDING_ID = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        MATCHER.addURI(AUTHORITY, "conversations/#", CONVERSATION);
        MATCHER.addURI(AUTHORITY, "conversations/obsolete", OBSOLETE);
        MATCHER.addURI(AUTHORITY, "threadID", THREAD_ID);
        MATCHER.addURI(AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI(AUTHORITY, "threads/canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI(AUTHORITY, "canonical-address/#", CANONICAL_ADDRESS);
        MATCHER.addURI(AUTHORITY, "pending", PENDING);
        MATCHER.addURI(AUTHORITY, "pending/#", PENDING_ID);
        MATCHER.addURI(AUTHORITY, "undelivered", UNDELIVERED);
        MATCHER.addURI(AUTHORITY, "draft", DRAFT);
        MATCHER.addURI(AUTHORITY, "locked", LOCKED);
        MATCHER.addURI(AUTHORITY, "locked/#", LOCKED_THREAD);
        MATCHER.addURI(AUTHORITY, "messages/byphone/*", BY_PHONE);
        MATCHER.addURI(AUTHORITY, "search", SEARCH);
    }

    /** Conversation rows leave out drafts, as the platform does. */
    private static final String SMS_CONVERSATION = "sms.type <> 3";
    private static final String MMS_CONVERSATION = "pdu.msg_box <> 3 AND pdu.m_type IN (128, 130, 132)";

    private HostTelephonyDatabase helper;

    @Override
    public boolean onCreate() {
        helper = HostTelephonyDatabase.get(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
    }

    private String[] columns(String[] projection) {
        return projection == null ? HostTelephonyDatabase.UNION_COLUMNS : projection;
    }

    /** SELECT projection FROM (union) WHERE selection ORDER BY sortOrder [LIMIT]. */
    private Cursor queryUnion(SQLiteDatabase db, String smsWhere, String pduWhere, String[] projection,
            String selection, String[] args, String sortOrder, String limit) {
        String sql = "SELECT " + HostSql.join(columns(projection)) + " FROM (" + HostTelephonyDatabase.unionQuery(
                smsWhere, pduWhere) + ")" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder)
                + (limit == null ? "" : " LIMIT " + limit);
        return db.rawQuery(sql, args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        selection = HostSql.rewrite(selection);
        Cursor c;
        switch (match) {
            case CONVERSATIONS:
                if ("true".equals(uri.getQueryParameter("simple"))) {
                    c = db.query("threads", projection, selection, selectionArgs, null, null,
                            HostSql.orDefault(sortOrder, "date DESC"));
                } else {
                    // The newest message of each thread.
                    String ranked = "SELECT *, ROW_NUMBER() OVER (PARTITION BY thread_id"
                            + " ORDER BY normalized_date DESC, _id DESC) AS host_rank FROM ("
                            + HostTelephonyDatabase.unionQuery(SMS_CONVERSATION, MMS_CONVERSATION) + ")"
                            + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection);
                    c = db.rawQuery("SELECT " + HostSql.join(columns(projection)) + " FROM (" + ranked
                            + ") WHERE host_rank = 1 ORDER BY " + HostSql.orDefault(sortOrder, "normalized_date DESC"),
                            selectionArgs);
                }
                break;
            case CONVERSATION: {
                long threadId = ContentUris.parseId(uri);
                c = queryUnion(db, SMS_CONVERSATION + " AND sms.thread_id = " + threadId,
                        MMS_CONVERSATION + " AND pdu.thread_id = " + threadId, projection, selection, selectionArgs,
                        HostSql.orDefault(sortOrder, "normalized_date ASC"), null);
                break;
            }
            case THREAD_ID: {
                List<String> recipients = uri.getQueryParameters("recipient");
                long id;
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    id = HostTelephonyDatabase.getOrCreateThreadId(db, recipients);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                c = db.query("threads", new String[] {"_id"}, "_id = ?", new String[] {String.valueOf(id)},
                        null, null, null);
                break;
            }
            case CANONICAL_ADDRESSES:
                c = db.query("canonical_addresses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CANONICAL_ADDRESS:
                c = db.query("canonical_addresses", projection, HostSql.and("_id = " + ContentUris.parseId(uri),
                        selection), selectionArgs, null, null, sortOrder);
                break;
            case PENDING:
                c = db.query("pending_msgs", projection, pendingWhere(uri, selection), selectionArgs, null, null,
                        sortOrder);
                break;
            case PENDING_ID:
                c = db.query("pending_msgs", projection, HostSql.and("_id = " + ContentUris.parseId(uri),
                        selection), selectionArgs, null, null, sortOrder);
                break;
            case UNDELIVERED:
                c = queryUnion(db, "sms.type IN (4, 5, 6)", "pdu.msg_box = 4", projection, selection,
                        selectionArgs, sortOrder, null);
                break;
            case DRAFT:
                c = queryUnion(db, "sms.type = 3", "pdu.msg_box = 3", projection == null
                        ? new String[] {"_id", "thread_id"} : projection, selection, selectionArgs, sortOrder, null);
                break;
            case LOCKED:
            case LOCKED_THREAD: {
                String thread = match == LOCKED_THREAD ? " AND thread_id = " + ContentUris.parseId(uri) : "";
                c = queryUnion(db, "sms.locked = 1" + thread.replace("thread_id", "sms.thread_id"),
                        "pdu.locked = 1" + thread.replace("thread_id", "pdu.thread_id"),
                        projection == null ? new String[] {"_id"} : projection, selection, selectionArgs, sortOrder, "1");
                break;
            }
            case BY_PHONE: {
                String number = uri.getLastPathSegment();
                String key = android.database.DatabaseUtils.sqlEscapeString(number);
                c = queryUnion(db, "HOST_NUMBER_KEY(sms.address) = HOST_NUMBER_KEY(" + key + ")",
                        "pdu._id IN (SELECT msg_id FROM addr WHERE HOST_NUMBER_KEY(address) = HOST_NUMBER_KEY(" + key
                                + "))", projection, selection, selectionArgs,
                        HostSql.orDefault(sortOrder, "normalized_date DESC"), null);
                break;
            }
            case SEARCH: {
                // As on the platform, the search takes no projection, selection or sort order.
                if (projection != null || selection != null || selectionArgs != null || sortOrder != null) {
                    throw new IllegalArgumentException("do not specify sortOrder, selection, selectionArgs,"
                            + " or projection with this query");
                }
                String pattern = uri.getQueryParameter("pattern");
                String like = "%" + (pattern == null ? "" : pattern) + "%";
                c = db.rawQuery("SELECT sms._id AS _id, thread_id, address, body, date, date_sent, body AS index_text"
                        + " FROM sms WHERE body LIKE ?1"
                        + " UNION SELECT pdu._id, thread_id, addr.address, part.text AS body, pdu.date, pdu.date_sent,"
                        + " part.text FROM pdu, part, addr WHERE part.mid = pdu._id AND addr.msg_id = pdu._id"
                        + " AND addr.type = 151 AND part.ct = 'text/plain' AND part.text LIKE ?1 GROUP BY thread_id"
                        + " ORDER BY thread_id ASC, date DESC", new String[] {like});
                break;
            }
            // Only the paths registered above are served, so any other path the platform provider
            // answers, such as conversations/#/recipients or searchSuggest, throws here.
            default:
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), HostTelephonyDatabase.MMS_SMS_URI);
        return c;
    }

    /** pending accepts protocol=sms|mms and message=ID as the platform does. */
    private static String pendingWhere(Uri uri, String selection) {
        String where = selection;
        String protocol = uri.getQueryParameter("protocol");
        if ("sms".equals(protocol)) {
            where = HostSql.and("proto_type = 0", where);
        } else if ("mms".equals(protocol)) {
            where = HostSql.and("proto_type = 1", where);
        }
        String message = uri.getQueryParameter("message");
        if (message != null) {
            where = HostSql.and("msg_id = " + Long.parseLong(message), where);
        }
        return where;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != PENDING) {
            throw new UnsupportedOperationException("MmsSmsProvider does not support inserts to " + uri);
        }
        long rowId = helper.getWritableDatabase().insert("pending_msgs", null, values);
        return rowId > 0 ? uri.buildUpon().appendPath(Long.toString(rowId)).build() : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        selection = HostSql.rewrite(selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case CONVERSATIONS:
                    count = deleteMessages(db, null, selection, selectionArgs);
                    HostTelephonyDatabase.deleteObsoleteThreads(db);
                    break;
                case CONVERSATION:
                    count = deleteMessages(db, "thread_id = " + ContentUris.parseId(uri), selection, selectionArgs);
                    HostTelephonyDatabase.updateThread(db, ContentUris.parseId(uri));
                    break;
                case OBSOLETE:
                    count = HostTelephonyDatabase.deleteObsoleteThreads(db);
                    break;
                case PENDING:
                    count = db.delete("pending_msgs", pendingWhere(uri, selection), selectionArgs);
                    break;
                default:
                    throw new UnsupportedOperationException("MmsSmsProvider does not support deletes to " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0 && match != PENDING) {
            getContext().getContentResolver().notifyChange(HostTelephonyDatabase.MMS_SMS_URI, null, true);
            HostTelephonyDatabase.notifyBelowMmsSms(getContext().getContentResolver());
        }
        return count;
    }

    /** Deletes sms and mms rows (with their parts) of the threads the restriction picks. */
    private static int deleteMessages(SQLiteDatabase db, String thread, String selection, String[] args) {
        String sel = HostSql.and(thread, selection);
        Set<Long> threads = HostTelephonyDatabase.threadIdsOf(db, "sms", sel, args);
        threads.addAll(HostTelephonyDatabase.threadIdsOf(db, "pdu", sel, args));
        int count = db.delete("sms", sel, args);
        count += HostMmsProvider.deleteMessages(db, sel, args);
        HostTelephonyDatabase.updateThreads(db, threads);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        selection = HostSql.rewrite(selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case CONVERSATION: {
                    long threadId = ContentUris.parseId(uri);
                    String sel = HostSql.and("thread_id = " + threadId, selection);
                    count = 0;
                    ContentValues sms = HostTelephonyDatabase.only(values, HostTelephonyDatabase.SMS_COLUMNS);
                    if (sms.size() > 0) {
                        count += db.update("sms", sms, sel, selectionArgs);
                    }
                    ContentValues pdu = HostTelephonyDatabase.only(values, HostTelephonyDatabase.PDU_COLUMNS);
                    if (pdu.size() > 0) {
                        count += db.update("pdu", pdu, sel, selectionArgs);
                    }
                    HostTelephonyDatabase.updateThread(db, threadId);
                    break;
                }
                case PENDING:
                    count = db.update("pending_msgs", values, pendingWhere(uri, selection), selectionArgs);
                    break;
                case CANONICAL_ADDRESS:
                    count = db.update("canonical_addresses", values,
                            HostSql.and("_id = " + ContentUris.parseId(uri), selection), selectionArgs);
                    break;
                default:
                    throw new UnsupportedOperationException("MmsSmsProvider does not support updates to " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0 && (match == CONVERSATION || match == PENDING)) {
            getContext().getContentResolver().notifyChange(HostTelephonyDatabase.MMS_SMS_URI, null, true);
            HostTelephonyDatabase.notifyBelowMmsSms(getContext().getContentResolver());
        }
        return count;
    }
}
