/*
 * Keeps one Conversation object per data source and thread id in a static cache keyed
 * "dbSrc:threadId", and fills it from the threads query. Factories look a thread up, and read it
 * again from the provider when it is stale, reload is asked for, or it has no recipients yet.
 * Recipients come from the space-separated canonical-address ids of each thread row, resolved
 * through the source's ContactSync. The static part also starts the list queries, deletes and read
 * marks, and updates the cached objects to match. Calls that pass a null context fall back to the
 * context given to init or attach, then to the application instance.
 */
package com.nordelor.coolsms.data;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.coolsmsconv.ConversationListProvider;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.transaction.MmsSender;
import com.nordelor.coolsms.util.AdvancedAsyncQueryHandler;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.pdu.PduHeaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A message thread of one data source (0 normal store, 1 private box, 2 game; see
 * SmsMmsDbManager): its id, recipients and the summary the thread list shows. Threads are cached
 * per source and id. The static part runs the thread-list queries, thread deletes and read marks
 * through SmsMmsDbManager, so the private box is served by the same code.
 */
public class Conversation {

    private static final String TAG = "Conversation";

    public static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations");
    /**
     * Asks for threads-table rows, with columns such as recipient_ids, error and has_attachment,
     * as ALL_THREADS_PROJECTION lists them.
     */
    private static final Uri ALL_THREADS_URI = THREADS_URI.buildUpon().appendQueryParameter("simple", "true").build();
    private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri SMS_DRAFT_URI = Uri.parse("content://sms/draft");
    private static final Uri MMS_DRAFT_URI = Uri.parse("content://mms/drafts");

    public static final String[] ALL_THREADS_PROJECTION = {
            "_id", "date", "message_count", "recipient_ids", "snippet", "snippet_cs", "read", "error",
            "has_attachment"
    };
    /**
     * Positions in ALL_THREADS_PROJECTION; position 5 (snippet_cs) is not read. from() reads
     * ConversationHelper's rows with ID, DATE, MESSAGE_COUNT and SNIPPET too, because those
     * columns sit at the same positions there; position 3 holds "address" in those rows, so it is
     * read by name instead.
     */
    private static final int ID = 0;
    private static final int DATE = 1;
    private static final int MESSAGE_COUNT = 2;
    private static final int RECIPIENT_IDS = 3;
    private static final int SNIPPET = 4;
    private static final int READ = 6;
    private static final int ERROR = 7;
    private static final int HAS_ATTACHMENT = 8;

    /** Columns of queryConversations, read by position. */
    public static final String[] CONVERSATION_COLUMNS = {
            "_id", "date", "message_count", "address", "snippet", "unread_count", "sort_order", "has_draft",
            "pinned"
    };

    /** Format of message times in lists; see AddressHelper.formatTime. */
    public static final int DATE_FORMAT = android.text.format.DateUtils.FORMAT_SHOW_TIME
            | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL;
    public static final int timeFormat = DATE_FORMAT;
    /** Display names of addresses already resolved, by address. */
    public static final Map<String, String> addressCache = new HashMap<String, String>();

    /**
     * Guarded by synchronizing on the map itself. Only threads with an id above 0 are stored; see
     * cached().
     */
    private static final Map<String, Conversation> sCache = new HashMap<String, Conversation>();
    /**
     * Fallback for calls made with a null context; set by init.
     */
    private static Context sContext;
    private static Activity sAttached;
    /**
     * One counter per data source 0 to 2, raised by setNotifyState.
     */
    private static final int[] sNotifyState = new int[3];

    private final Context context;
    /**
     * Part of the cache key, so the same thread id in the normal store and in the private box maps
     * to two separate objects.
     */
    private final int dbSrc;
    /**
     * 0 for a thread that is not in the provider yet, as createNew makes it; getUri then returns
     * null and refresh and markRead do nothing.
     */
    private long threadId;
    private NumberList recipients = new NumberList();
    private long date;
    private int messageCount;
    private String snippet;
    private boolean read = true;
    private boolean hasError;
    private boolean hasAttachment;
    private boolean pinned;
    private boolean locked;
    private boolean archived;
    private boolean blockRead;
    /**
     * Set when markRead is called while blockRead is on, so that setBlockRead(false) runs the
     * deferred mark.
     */
    private boolean readWaiting;
    /**
     * Set by notifyChanged and invalidate, cleared by fillFromCursor; get() reads the row again
     * while it is set.
     */
    private boolean dirty;
    private boolean flag;

    private Conversation(Context context, int dbSrc) {
        this.context = context;
        this.dbSrc = dbSrc;
    }

    private Conversation(Context context, long threadId, int dbSrc) {
        this(context, dbSrc);
        this.threadId = threadId;
    }

    // ---- set-up ----

    public static void init(Context context) {
        // The application context is kept where there is one, so the static field does not hold an
        // Activity alive.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void initialize(Context context) {
        init(context);
    }

    /** The screen that shows search results over the threads; later queries run for it. */
    public static void attach(Activity activity) {
        sAttached = activity;
        init(activity);
    }

    private static Context ctx(Context context) {
        if (context != null) {
            return context;
        }
        // Order of choice: the caller's context, then the one from init, then the application
        // instance.
        return sContext != null ? sContext : AppBaseApplication.getInstance();
    }

    private static String key(long threadId, int dbSrc) {
        // For example thread 42 of source 1 gives "1:42".
        return dbSrc + ":" + threadId;
    }

    // ---- caches ----

    /** Reads every thread of the source into the cache. */
    public static void loadAll(int dbSrc) {
        Context c = ctx(null);
        // Newest threads first; each row updates the cached object in place, so objects callers
        // already hold see the new values.
        Cursor cursor = SmsMmsDbManager.query(c, ALL_THREADS_URI, ALL_THREADS_PROJECTION, null, null, "date DESC",
                dbSrc);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Conversation conv = cached(c, cursor.getLong(ID), dbSrc);
                conv.fillFromCursor(c, cursor);
            }
        } finally {
            cursor.close();
        }
    }

    public static void refreshAll(int dbSrc) {
        // Clearing first drops threads that no longer exist in the provider; callers that still
        // hold the old objects no longer share them with the cache.
        clearCache(dbSrc);
        loadAll(dbSrc);
    }

    public static void reload(int dbSrc) {
        refreshAll(dbSrc);
    }

    public static void refreshCache(Context context, int dbSrc) {
        init(context);
        refreshAll(dbSrc);
    }

    /** Marks the cached threads of the source stale; they are read again on next use. */
    public static void notifyChanged(int dbSrc) {
        // Only marks; no query runs here. The next get() of each thread reads it again.
        synchronized (sCache) {
            for (Conversation c : sCache.values()) {
                if (c.dbSrc == dbSrc) {
                    c.dirty = true;
                }
            }
        }
    }

    /** Marks one cached thread of the source stale. */
    public static void invalidate(long threadId, int dbSrc) {
        synchronized (sCache) {
            Conversation c = sCache.get(key(threadId, dbSrc));
            if (c != null) {
                c.dirty = true;
            }
        }
    }

    /** Remembers which source's notifications the screen shows. */
    public static void setNotifyState(Context context, int dbSrc) {
        // Indexes outside 0 to 2 are ignored, as is the context.
        if (dbSrc >= 0 && dbSrc < sNotifyState.length) {
            sNotifyState[dbSrc]++;
        }
    }

    /** Empties the thread cache; returns the number of threads dropped. */
    public static int clearCache() {
        synchronized (sCache) {
            // The size is taken under the same lock as the clear, so the count matches what was
            // dropped.
            int n = sCache.size();
            sCache.clear();
            return n;
        }
    }

    private static void clearCache(int dbSrc) {
        synchronized (sCache) {
            // Removal goes through the iterator, because removing from the map while looping over
            // it would throw ConcurrentModificationException.
            for (Iterator<Conversation> it = sCache.values().iterator(); it.hasNext();) {
                if (it.next().dbSrc == dbSrc) {
                    it.remove();
                }
            }
        }
    }

    /** Drops the cached threads of the source after they were deleted. */
    public static void deleteThreads(int dbSrc) {
        // Only the cache is touched; the provider rows must already be deleted.
        clearCache(dbSrc);
    }

    private static Conversation cached(Context context, long threadId, int dbSrc) {
        synchronized (sCache) {
            Conversation c = sCache.get(key(threadId, dbSrc));
            if (c == null) {
                // A thread id of 0 or less gets a fresh, uncached object on each call, so two
                // calls for an unsaved thread return two different objects.
                c = new Conversation(context.getApplicationContext() != null ? context.getApplicationContext()
                        : context, threadId, dbSrc);
                if (threadId > 0) {
                    sCache.put(key(threadId, dbSrc), c);
                }
            }
            return c;
        }
    }

    // ---- factories ----

    /** The thread, read from the provider when it is not cached, stale, or reload is true. */
    public static Conversation get(Context context, long threadId, int dbSrc, boolean allowQuery, boolean reload) {
        context = ctx(context);
        Conversation conv = cached(context, threadId, dbSrc);
        // A thread without recipients counts as not loaded, which also covers an object that
        // cached() has just made. refresh(true) also loads the recipients' contacts, and it runs
        // outside the cache lock.
        if (threadId > 0 && (reload || conv.dirty || conv.recipients.isEmpty())) {
            conv.refresh(true);
        }
        return conv;
    }

    public static Conversation get(Context context, long threadId, int dbSrc, boolean allowQuery) {
        return get(context, threadId, dbSrc, allowQuery, false);
    }

    public static Conversation get(Context context, Long threadId, int dbSrc, boolean allowQuery) {
        // A null threadId throws NullPointerException when it is unboxed.
        return get(context, threadId.longValue(), dbSrc, allowQuery, false);
    }

    /** The thread of the recipients (made in the provider if missing). */
    public static Conversation get(Context context, NumberList numbers, boolean allowQuery, int dbSrc,
            boolean reload) {
        context = ctx(context);
        if (numbers == null || numbers.isEmpty()) {
            return createNew(context, dbSrc);
        }
        // Duplicate addresses collapse here, so each is sent to the provider once.
        HashSet<String> set = new HashSet<String>();
        for (Recipient r : numbers) {
            set.add(r.getAddress());
        }
        long id = getOrCreateThreadId(context, set, dbSrc);
        // getOrCreateThreadId returns -1 when the provider gives no id; the caller then gets an
        // unsaved thread.
        Conversation conv = id > 0 ? get(context, id, dbSrc, allowQuery, reload) : createNew(context, dbSrc);
        // The provider's recipients win; the given list is used only when the thread's ids
        // resolved to no address.
        if (conv.recipients.isEmpty()) {
            conv.recipients = numbers;
        }
        return conv;
    }

    /**
     * The thread a URI names: "content://mms-sms/conversations/ID", or a "sms:", "smsto:", "mms:",
     * "mmsto:" URI with the addresses separated by "," or ";".
     */
    public static Conversation get(Context context, Uri uri, boolean allowQuery, int dbSrc, boolean reload) {
        context = ctx(context);
        if (uri == null) {
            return createNew(context, dbSrc);
        }
        List<String> segments = uri.getPathSegments();
        if ("content".equals(uri.getScheme()) && segments != null && segments.size() >= 2
                && "conversations".equals(segments.get(0))) {
            try {
                return get(context, Long.parseLong(segments.get(1)), dbSrc, allowQuery, reload);
            } catch (NumberFormatException e) {
                // A non-numeric id is only logged; the URI then goes through the address parsing
                // below.
                Loger.w(TAG, "bad thread uri " + uri);
            }
        }
        String part = uri.getSchemeSpecificPart();
        // For example "smsto:555-1234,555-9876?body=hi" has the part "555-1234,555-9876?body=hi",
        // which is cut at the '?' to "555-1234,555-9876".
        int q = part == null ? -1 : part.indexOf('?');
        if (q >= 0) {
            part = part.substring(0, q);
        }
        if (TextUtils.isEmpty(part)) {
            return createNew(context, dbSrc);
        }
        // The commas become ";", so both separators reach NumberList.parse the same way:
        // "555-1234;555-9876".
        part = Uri.decode(part).replace(',', ';');
        return get(context, NumberList.parse(part, false, false), allowQuery, dbSrc, reload);
    }

    public static Conversation createNew(Context context, int dbSrc) {
        // Not cached and with thread id 0 until it is stored in the provider.
        return new Conversation(ctx(context), dbSrc);
    }

    public static Conversation fromThreadId(Context context, long threadId, int dbSrc, boolean reload) {
        // These four names call get() with allowQuery set to true and only differ in name.
        return get(context, threadId, dbSrc, true, reload);
    }

    public static Conversation load(Context context, long threadId, int dbSrc, boolean reload) {
        return get(context, threadId, dbSrc, true, reload);
    }

    public static Conversation loadConversation(Context context, long threadId, int dbSrc, boolean reload) {
        return get(context, threadId, dbSrc, true, reload);
    }

    public static Conversation getConversation(Context context, long threadId, int dbSrc, boolean reload) {
        return get(context, threadId, dbSrc, true, reload);
    }

    /** The thread of a row of the thread-list query (ALL_THREADS_PROJECTION) or of ConversationHelper's list. */
    public static Conversation from(Context context, Cursor cursor) {
        context = ctx(context);
        int dbSrc = 0;
        // Rows without a "dbSrc" column are taken as source 0.
        int srcIndex = cursor.getColumnIndex("dbSrc");
        if (srcIndex >= 0) {
            dbSrc = cursor.getInt(srcIndex);
        }
        Conversation conv = cached(context, cursor.getLong(ID), dbSrc);
        // Only ConversationHelper's rows have "state_type"; rows of the plain thread query go to
        // fillFromCursor.
        int state = cursor.getColumnIndex("state_type");
        if (state >= 0) {
            // ConversationHelper's row: addresses for recipient ids, an unread count for the read
            // mark, and state 3 while the helper tops (pins) the thread.
            synchronized (conv) {
                conv.date = cursor.getLong(DATE);
                conv.messageCount = cursor.getInt(MESSAGE_COUNT);
                conv.snippet = cursor.isNull(SNIPPET) ? "" : cursor.getString(SNIPPET);
                // Read means that no unread message is left; for example an unread_count of 2
                // gives false.
                conv.read = cursor.getInt(cursor.getColumnIndex("unread_count")) == 0;
                conv.pinned = cursor.getInt(state) == 3;
                // The addresses are parsed from the row's text, so no canonical-address lookup
                // runs. Unlike fillFromCursor, this branch leaves dirty as it was.
                conv.recipients = NumberList.parse(cursor.getString(cursor.getColumnIndex("address")), false, false);
            }
            return conv;
        }
        // Expects the ALL_THREADS_PROJECTION column positions.
        conv.fillFromCursor(context, cursor);
        return conv;
    }

    public static Conversation fromCursor(Context context, Cursor cursor) {
        return from(context, cursor);
    }

    // ---- thread ids ----

    public static long getOrCreateThreadId(Context context, String address, int dbSrc) {
        HashSet<String> set = new HashSet<String>();
        set.add(address);
        return getOrCreateThreadId(context, set, dbSrc);
    }

    /** The provider's thread of exactly these recipients, made if missing; -1 on failure. */
    public static long getOrCreateThreadId(Context context, Set<String> addresses, int dbSrc) {
        Uri.Builder b = THREAD_ID_URI.buildUpon();
        // One "recipient" parameter per non-empty address; empty ones are skipped, so {"+1555",
        // ""} sends a single parameter.
        for (String a : addresses) {
            if (!TextUtils.isEmpty(a)) {
                b.appendQueryParameter("recipient", a);
            }
        }
        Cursor c = SmsMmsDbManager.query(ctx(context), b.build(), new String[] { "_id" }, null, null, null, dbSrc);
        try {
            // The first row's _id is the thread; a null cursor or an empty one falls through to
            // the -1 below.
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Loger.w(TAG, "getOrCreateThreadId failed");
        return -1;
    }

    /**
     * The thread whose only recipient is the address, looked up without creating one; -1 when the
     * store has none.
     */
    public static long getThreadId(Context context, String address, int dbSrc) {
        NumberList numbers = new NumberList();
        Recipient recipient = Recipient.of(address, false);
        numbers.add(recipient);
        // With load and reload both false this only gives the recipient its canonical-address id;
        // no contact is read.
        resolveContacts(context, numbers, false, dbSrc, false);
        // No id means that the address was never stored in this source, so no thread can have it.
        if (recipient.getRecipientId() <= 0) {
            return -1;
        }
        // recipient_ids must equal the single id exactly, so a thread with two recipients such as
        // "12 34" does not match the id "12".
        Cursor c = SmsMmsDbManager.query(ctx(context), ALL_THREADS_URI, new String[] { "_id" }, "recipient_ids = ?",
                new String[] { String.valueOf(recipient.getRecipientId()) }, null, dbSrc);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** URI of the thread in the conversations table. */
    public static Uri findThreadId(Context context, long threadId) {
        // Builds the URI without a query; the context is not used.
        return ContentUris.withAppendedId(THREADS_URI, threadId);
    }

    public static Uri getUri(long threadId) {
        return ContentUris.withAppendedId(THREADS_URI, threadId);
    }

    public static Uri getUriForThread(long threadId) {
        return getUri(threadId);
    }

    public static Uri threadUri(long threadId) {
        return getUri(threadId);
    }

    // ---- recipients ----

    private static String canonicalAddress(Context context, long id, int dbSrc) {
        // ContactSync reads its table again when the id is missing, so a new address is found on
        // first use.
        return ContactSync.getInstance(dbSrc).getAddress(id);
    }

    private static NumberList numbersForIds(Context context, String recipientIds, int dbSrc, boolean load) {
        NumberList list = new NumberList();
        if (TextUtils.isEmpty(recipientIds)) {
            return list;
        }
        // For example "12 34" gives the ids 12 and 34. "12  34" also yields an empty token, which
        // fails parsing and is skipped by the catch below.
        for (String s : recipientIds.trim().split(" ")) {
            try {
                long id = Long.parseLong(s);
                String address = canonicalAddress(context, id, dbSrc);
                // Ids without an address are dropped, so the list can be shorter than the id
                // string.
                if (!TextUtils.isEmpty(address)) {
                    // The id is set after creation, so it is the table's id and not one looked up
                    // later.
                    Recipient r = Recipient.of(address, load);
                    r.setRecipientId(id);
                    list.add(r);
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return list;
    }

    /**
     * Gives each recipient its canonical-address id, and with load true reads its contact now.
     */
    public static void resolveContacts(Context context, NumberList numbers, boolean load, int dbSrc,
            boolean reload) {
        if (numbers == null) {
            return;
        }
        context = ctx(context);
        // The whole canonical-address table is read and compared with every recipient, so the work
        // grows as rows times recipients.
        Cursor c = SmsMmsDbManager.query(context, CANONICAL_ADDRESSES_URI, new String[] { "_id", "address" },
                null, null, null, dbSrc);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(1);
                for (Recipient r : numbers) {
                    // A recipient matches on Recipient equality or on exactly the same address
                    // text. When several rows match, the last one read sets the id.
                    if (r.equals(Recipient.of(address, false)) || TextUtils.equals(r.getAddress(), address)) {
                        r.setRecipientId(c.getLong(0));
                    }
                }
            }
        } finally {
            c.close();
        }
        // load only matters here: without reload no contact is read, whatever load says.
        if (reload) {
            for (Recipient r : numbers) {
                r.loadContact(load);
            }
        }
    }

    // ---- queries ----

    /**
     * The threads of the source, one row each: id, date, message count, addresses (";"), snippet,
     * unread count, sort order (0), has draft, pinned (0).
     */
    public static Cursor queryConversations(Context context, int dbSrc) {
        context = ctx(context);
        // An empty cursor with these columns is returned when the thread query fails.
        MatrixCursor result = new MatrixCursor(CONVERSATION_COLUMNS);
        Cursor c = SmsMmsDbManager.query(context, ALL_THREADS_URI, ALL_THREADS_PROJECTION, null, null,
                "date DESC", dbSrc);
        if (c == null) {
            return result;
        }
        // The draft thread ids are collected once before the loop, instead of two queries per
        // thread.
        Set<Long> drafts = draftThreads(context, dbSrc);
        try {
            while (c.moveToNext()) {
                long id = c.getLong(ID);
                NumberList numbers = numbersForIds(context, c.getString(RECIPIENT_IDS), dbSrc, false);
                // Each row also costs two unread queries through unreadCount. For example a thread
                // with 2 unread SMS and 1 unread MMS gets an unread_count of 3.
                result.addRow(new Object[] { id, c.getLong(DATE), c.getInt(MESSAGE_COUNT), numbers.toJoinedString(),
                        c.getString(SNIPPET), unreadCount(context, id, dbSrc), 0, drafts.contains(id) ? 1 : 0,
                        0 });
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static int unreadCount(Context context, long threadId, int dbSrc) {
        int n = 0;
        Uri[] uris = { SMS_INBOX_URI, Uri.parse("content://mms/inbox") };
        for (Uri u : uris) {
            // Only the count of unread inbox rows of the thread is used; no row is read.
            Cursor c = SmsMmsDbManager.query(context, u, new String[] { "_id" }, "thread_id = ? AND read = 0",
                    new String[] { String.valueOf(threadId) }, null, dbSrc);
            if (c != null) {
                n += c.getCount();
                c.close();
            }
        }
        return n;
    }

    private static Set<Long> draftThreads(Context context, int dbSrc) {
        Set<Long> ids = new HashSet<Long>();
        Uri[] uris = { SMS_DRAFT_URI, MMS_DRAFT_URI };
        for (Uri u : uris) {
            Cursor c = SmsMmsDbManager.query(context, u, new String[] { "thread_id" }, null, null, null, dbSrc);
            if (c != null) {
                // A set, so a thread with both an SMS and an MMS draft is counted once.
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
                c.close();
            }
        }
        return ids;
    }

    private static int dbSrcOf(AsyncQueryHandler handler) {
        // Handlers other than AdvancedAsyncQueryHandler are taken as source 0.
        return handler instanceof AdvancedAsyncQueryHandler ? ((AdvancedAsyncQueryHandler) handler).getDbSrc() : 0;
    }

    /** Starts the thread-list query of the handler's source. */
    public static void startQuery(AsyncQueryHandler handler, int token) {
        startQuery(handler, null, token);
    }

    public static void startQuery(AsyncQueryHandler handler, String selection, int token) {
        // Cancelling first keeps an earlier pending query with the same token from delivering an
        // older list.
        handler.cancelOperation(token);
        // The main list is ConversationHelper's, which puts the pinned threads first.
        Uri uri = selection == null && dbSrcOf(handler) == 0 ? ConversationListProvider.CONTENT_URI : ALL_THREADS_URI;
        handler.startQuery(token, null, uri, ALL_THREADS_PROJECTION, selection, null, "date DESC");
    }

    /** The same query, for refreshing the list in the background. */
    public static void startBackgroundQuery(AsyncQueryHandler handler, int token) {
        startQuery(handler, null, token);
    }

    /** Query of the threads that have unread messages. */
    public static void startUnreadQuery(AsyncQueryHandler handler, int token) {
        startQuery(handler, "read = 0", token);
    }

    private static String inClause(String column, Collection<?> ids, List<String> args) {
        // For example the ids [3, 8] give "thread_id IN (?,?)" and append "3" and "8" to args.
        // They are appended after any args already there, so the placeholders keep their order.
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        int i = 0;
        for (Object id : ids) {
            sb.append(i++ == 0 ? "?" : ",?");
            args.add(String.valueOf(id));
        }
        return sb.append(')').toString();
    }

    /**
     * Asks whether the threads (all threads for null) hold locked messages: the result cursor
     * has one row per locked message, and the cookie carries the thread ids.
     */
    public static void startDelete(AsyncQueryHandler handler, ArrayList threadIds, int token) {
        List<String> args = new ArrayList<String>();
        // With null thread ids the query covers every locked message.
        String where = "locked = 1";
        if (threadIds != null) {
            where = where + " AND " + inClause("thread_id", threadIds, args);
        }
        handler.cancelOperation(token);
        // The thread ids travel as the cookie, so onQueryComplete can start the deletes for the
        // same threads once it knows about the locked messages.
        handler.startQuery(token, threadIds, Uri.parse("content://mms-sms/locked"), new String[] { "_id" }, where,
                args.isEmpty() ? null : args.toArray(new String[args.size()]), null);
    }

    public static void startDeleteThreads(AsyncQueryHandler handler, ArrayList threadIds, int token) {
        startDelete(handler, threadIds, token);
    }

    /** Deletes one thread; locked messages only with deleteLocked. */
    public static void startDeleteThread(AsyncQueryHandler handler, int token, boolean deleteLocked, long threadId) {
        Uri uri = ContentUris.withAppendedId(THREADS_URI, threadId);
        // Without deleteLocked, "locked = 0" keeps the locked messages.
        handler.startDelete(token, null, uri, deleteLocked ? null : "locked = 0", null);
        // The cache entry is removed when the delete is started, before the delete has finished.
        synchronized (sCache) {
            sCache.remove(key(threadId, dbSrcOf(handler)));
        }
    }

    public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteLocked, long threadId) {
        startDeleteThread(handler, token, deleteLocked, threadId);
    }

    /** Deletes every thread of the handler's source. */
    public static void startDeleteAll(AsyncQueryHandler handler, int token, boolean deleteLocked) {
        handler.startDelete(token, null, THREADS_URI, deleteLocked ? null : "locked = 0", null);
        // As above, the source's cache is cleared when the delete is started.
        clearCache(dbSrcOf(handler));
    }

    /**
     * Deletes messages of a thread by id: MMS rows when isMms, else SMS rows; locked ones only
     * with deleteLocked. The cookie comes back in onDeleteComplete.
     */
    public static void deleteMessages(AsyncQueryHandler handler, int token, boolean deleteLocked, ArrayList ids,
            long threadId, Object cookie, boolean isMms) {
        // An empty or null list starts no delete, so no onDeleteComplete will come back.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<String> args = new ArrayList<String>();
        String where = inClause("_id", ids, args);
        if (!deleteLocked) {
            where = where + " AND locked = 0";
        }
        handler.startDelete(token, cookie, isMms ? MMS_URI : SMS_URI, where, args.toArray(new String[args.size()]));
        // The source's threads are marked stale rather than dropped, because their counts and
        // snippets change but the threads may remain.
        notifyChanged(dbSrcOf(handler));
    }

    // ---- read marks ----

    /** Marks all messages of the threads read. */
    public static void markAsRead(Context context, List<Long> threadIds, int dbSrc) {
        context = ctx(context);
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        List<String> args = new ArrayList<String>();
        String where = "read = 0";
        if (threadIds != null) {
            // An empty list returns before any query or update; null instead means every thread.
            if (threadIds.isEmpty()) {
                return;
            }
            where = where + " AND " + inClause("thread_id", threadIds, args);
        }
        // Must run before the updates below: it selects rows with "read = 0", and after the
        // updates none would match.
        sendReadReports(context, where, args, dbSrc);
        String[] a = args.isEmpty() ? null : args.toArray(new String[args.size()]);
        // Both tables take the same selection and args.
        SmsMmsDbManager.update(context, SMS_URI, values, where, a, dbSrc);
        SmsMmsDbManager.update(context, MMS_URI, values, where, a, dbSrc);
        // The cached objects get the read flag without a query, so the list shows them read at
        // once.
        synchronized (sCache) {
            for (Conversation c : sCache.values()) {
                if (c.dbSrc == dbSrc && (threadIds == null || threadIds.contains(c.threadId))) {
                    c.read = true;
                }
            }
        }
    }

    /** Sends a read report for each unread received MMS of the selection that asks for one. */
    private static void sendReadReports(Context context, String where, List<String> args, int dbSrc) {
        // A copy, so the caller's list is not extended with the two values below. They follow the
        // caller's args because their placeholders come last in the selection.
        List<String> a = new ArrayList<String>(args);
        a.add(String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
        a.add(String.valueOf(PduHeaders.VALUE_YES));
        Cursor c = SmsMmsDbManager.query(context, Uri.parse("content://mms/inbox"), new String[] { "_id", "m_id" },
                where + " AND m_type = ? AND rr = ?", a.toArray(new String[a.size()]), null, dbSrc);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                // Each matching MMS gets a read report built from its message id (m_id).
                MmsSender.send(context, DraftStore.getMmsSender(context, c.getLong(0), dbSrc), c.getString(1), -1,
                        dbSrc);
            }
        } finally {
            c.close();
        }
    }

    public static void markRead(Context context, ArrayList threadIds, int dbSrc) {
        // The raw list is cast without a check.
        markAsRead(context, (List<Long>) threadIds, dbSrc);
    }

    public static void markAllRead(Context context, int dbSrc) {
        markAsRead(context, null, dbSrc);
    }

    /** Marks this thread read; while reading is blocked, when the block is lifted. */
    public void markRead() {
        // Remembers whether this call was deferred. setBlockRead(false) calls back here, and then
        // blockRead is already off.
        readWaiting = blockRead;
        if (blockRead || threadId <= 0) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        ids.add(threadId);
        markAsRead(context, ids, dbSrc);
    }

    // ---- instance ----

    private void fillFromCursor(Context context, Cursor c) {
        // The summary and the recipients are set in two locked steps, and numbersForIds runs
        // between them without the lock because it may query the provider. In that gap readers can
        // see the new summary with the old recipients.
        synchronized (this) {
            threadId = c.getLong(ID);
            date = c.getLong(DATE);
            messageCount = c.getInt(MESSAGE_COUNT);
            // A thread with no message yet has no snippet; the list shows it with an empty subject.
            snippet = c.isNull(SNIPPET) ? "" : c.getString(SNIPPET);
            read = c.getInt(READ) != 0;
            hasError = c.getInt(ERROR) != 0;
            hasAttachment = c.getInt(HAS_ATTACHMENT) != 0;
            dirty = false;
        }
        NumberList numbers = numbersForIds(context, c.getString(RECIPIENT_IDS), dbSrc, false);
        synchronized (this) {
            recipients = numbers;
        }
    }

    /** Reads the thread's row again. */
    public void refresh(boolean load) {
        if (threadId <= 0) {
            return;
        }
        // One row, selected by thread id; a missing row leaves the object as it was.
        Cursor c = SmsMmsDbManager.query(context, ALL_THREADS_URI, ALL_THREADS_PROJECTION, "_id = ?",
                new String[] { String.valueOf(threadId) }, null, dbSrc);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                fillFromCursor(context, c);
            }
        } finally {
            c.close();
        }
        if (load) {
            // loadContact(false) for each recipient; the load flag of loadContact itself is not
            // passed through.
            for (Recipient r : recipients) {
                r.loadContact(false);
            }
        }
    }

    public synchronized long getThreadId() {
        return threadId;
    }

    public int getDbSrc() {
        return dbSrc;
    }

    /** URI of the thread, or null for a thread not made yet. */
    public synchronized Uri getUri() {
        return threadId > 0 ? getUri(threadId) : null;
    }

    public synchronized NumberList getRecipients() {
        return recipients;
    }

    public NumberList getNumbers() {
        return getRecipients();
    }

    public NumberList getContacts() {
        return getRecipients();
    }

    public synchronized void setRecipients(NumberList numbers) {
        // Null becomes an empty list, so getAddresses and getSize can call through it.
        recipients = numbers == null ? new NumberList() : numbers;
    }

    /** The recipients' addresses. */
    public String[] getAddresses() {
        return getRecipients().toStringArray();
    }

    /** Number of recipients. */
    public int getSize() {
        return getRecipients().size();
    }

    public synchronized int getMessageCount() {
        return messageCount;
    }

    public int getMsgCount() {
        return getMessageCount();
    }

    public synchronized long getDate() {
        return date;
    }

    /** The last message's text. */
    public synchronized String getSubject() {
        return snippet;
    }

    public synchronized boolean isRead() {
        return read;
    }

    public synchronized boolean hasError() {
        return hasError;
    }

    public synchronized boolean hasAttachment() {
        return hasAttachment;
    }

    public synchronized boolean isPinned() {
        return pinned;
    }

    public synchronized void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized boolean isArchived() {
        return archived;
    }

    /** While set, markRead waits (the screen shows the thread without reading it yet). */
    public synchronized void setBlockRead(boolean block) {
        blockRead = block;
        // The deferred markRead now finds blockRead off and marks the thread read.
        if (!block && readWaiting) {
            markRead();
        }
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void setFlag(boolean flag) {
        this.flag = flag;
    }

    public synchronized boolean getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        // For example thread 42 of source 1 gives "Conversation[1:42]".
        return "Conversation[" + dbSrc + ":" + threadId + "]";
    }
}
