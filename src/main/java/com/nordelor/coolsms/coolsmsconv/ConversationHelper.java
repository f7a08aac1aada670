/*
 * Keeps one process-wide, in-memory copy of the conversation list and serves it as MatrixCursor
 * snapshots. A content observer on the MmsSms URI and a contact-cache listener post messages to a
 * private HandlerThread. That thread only adds a dirty flag and tells the registered
 * ConvChangeListener objects; the rebuild happens lazily when a caller next runs queryAll,
 * queryStrangers or refreshDirty. A conversation flag forces a full reload, while the contact and
 * top flags only reorder the cached list, moving threads that match TopThreadHelper's threads to
 * the front. The conversations list's monitor guards both the list and dirtyFlags.
 */
package com.nordelor.coolsms.coolsmsconv;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataListener;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.topthread.TopThread;
import com.nordelor.coolsms.topthread.TopThreadHelper;
import com.nordelor.coolsms.ui.conversation.ConvChangeListener;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ConversationHelper {

    private static final String TAG = "MyConversationHelper";

    private static final int MSG_SET_CONVS_OVERDUE = 1;
    private static final int MSG_SET_CONTACT_OVERDUE = 2;
    private static final int MSG_SET_TOP_OVERDUE = 3;

    private static final int DIRTY_FLAG_CONV = 0;
    private static final int DIRTY_FLAG_CONTACT = 1;
    private static final int DIRTY_FLAG_TOP = 2;

    private static final int CONV_STATE_NORMAL = 0;
    private static final int CONV_STATE_STRANGER = 1;
    private static final int CONV_STATE_PENDING = 2;
    private static final int CONV_STATE_TOPPING = 3;

    /**
     * Thread id of the synthetic entry that stands for all conversations marked as strangers.
     */
    private static final long THREAD_ID_PENDING = -1011L;

    private static ConversationHelper instance = null;

    /**
     * Holds the DIRTY_FLAG values as boxed Integers; every read and write takes the conversations
     * lock.
     */
    private HashSet dirtyFlags = new HashSet();
    private List conversations;
    private List listeners;
    private Handler handler;
    private ContentObserver contentObserver;
    private ContactDataListener contactListener;
    private ConvItem pendingItem = null;
    /**
     * Counts strangers up to 6 during a sync, because the check passes while the value is at most
     * 5.
     */
    private int strangerCount = 0;

    private ConversationHelper() {
        // Starting dirty makes the first query do a full load.
        dirtyFlags.add(DIRTY_FLAG_CONV);
        conversations = new ArrayList();
        listeners = new ArrayList();
        
        HandlerThread handlerThread = new HandlerThread(
                "GoSmsConvHelper handlerThread");
        handlerThread.start();
        // The handler thread only records which part of the cache is stale and notifies listeners;
        // it never rebuilds, so listeners must query again to see the change.
        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_CONVS_OVERDUE:
                        synchronized (conversations) {
                            dirtyFlags.add(DIRTY_FLAG_CONV);
                        }
                        notifyContentChanged();
                        break;
                    case MSG_SET_CONTACT_OVERDUE:
                        synchronized (conversations) {
                            dirtyFlags.add(DIRTY_FLAG_CONTACT);
                        }
                        notifyContentChanged();
                        break;
                    case MSG_SET_TOP_OVERDUE:
                        synchronized (conversations) {
                            dirtyFlags.add(DIRTY_FLAG_TOP);
                        }
                        notifyContentChanged();
                        break;
                    default:
                        break;
                }
            }
        };
        // With a null Handler, onChange runs on a binder thread; both overloads just queue a full
        // refresh.
        contentObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (Loger.isD()) {
                    Loger.d(TAG, "ContentObserver onChange selfChange=" + selfChange
                            + " uri=" + uri);
                }
                setConvsOverdue();
            }
            
            @Override
            public void onChange(boolean selfChange) {
                if (Loger.isD()) {
                    Loger.d(TAG, "ContentObserver onChange selfChange=" + selfChange);
                }
                setConvsOverdue();
            }
        };
        contactListener = new ContactDataListener() {

            @Override
            public void onDataChanged(boolean all) {
                if (Loger.isD()) {
                    Loger.d(TAG, "--onContactsChange finish=" + all);
                }
                // Partial contact updates are ignored; only a completed full reload marks contacts
                // stale.
                if (all) {
                    setContactOverdue();
                }
            }
        };

        // notifyForDescendants is true, so a change to any URI under MmsSms also fires.
        MmsApp.getApplication().getContentResolver()
                .registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, contentObserver);
        ContactCacheManager2.getInstance().getContactCache().addListener(contactListener);
    }

    /**
     * Class-level synchronization keeps a single instance, and with it one observer registration
     * and one handler thread.
     */
    public synchronized static ConversationHelper getInstance() {
        if (instance == null) {
            instance = new ConversationHelper();
        }
        return instance;
    }

    public void refreshDirty(Context context) {
        // The checks run in this order because syncConversations clears every flag, so after a
        // full reload the contact and top branches find nothing to do. Otherwise the contact flag
        // is removed only by clearConvDirty inside markTopConversations, and the top flag only by
        // applyContactFilter.
        synchronized (conversations) {
            if (isConvDirty()) {
                syncConversations(context);
            }
            if (isStrangersDirty()) {
                // Grouping and topping are undone first, so the list is back in date order before
                // the top threads move forward again.
                resetPending();
                if (shouldMarkTop()) {
                    markTopConversations(context);
                } else if (hasDefaultSmsRole()) {
                    applyContactFilter(context);
                }
            }
            if (isTopDirty()) {
                // Topped items go back to their date position before applyContactFilter moves the
                // current top threads forward, so a thread dropped from the top list falls back
                // into place.
                sortByDate();
                if (hasDefaultSmsRole()) {
                    applyContactFilter(context);
                }
            }
        }
    }

    /**
     * Starts a new thread on each call; concurrent calls serialize on the conversations lock
     * inside refreshDirty.
     */
    public void refreshInBackground(final Context context) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                refreshDirty(context);
            }
        };
        thread.start();
    }

    public Cursor queryAll(Context context) {
        if (Loger.isD()) {
            Loger.d(TAG, "--queryAll");
        }
        // The row values below must follow the column order of ConversationColumns.COLUMNS.
        MatrixCursor c = new MatrixCursor(ConversationColumns.COLUMNS);
        synchronized (conversations) {
            // The lock is reentrant, so refreshDirty can take it again; holding it across the
            // refresh and the copy makes the cursor a consistent snapshot that later changes do
            // not touch.
            refreshDirty(context);
            Iterator it = conversations.iterator();
            while (it.hasNext()) {
                ConvItem conv = (ConvItem)it.next();
                // Stranger conversations are left out here; the pending entry stands for them, and
                // queryStrangers returns them.
                if (conv.getStateType() == CONV_STATE_STRANGER) {
                    continue;
                }
                MatrixCursor.RowBuilder row = c.newRow();
                row.add(conv.getThreadId());
                row.add(conv.getDate());
                row.add(conv.getMsgCount());
                row.add(conv.getAddress());
                row.add(conv.getSnippet());
                row.add(conv.getUnreadCount());
                row.add(conv.getSortOrder());
                row.add(conv.getHasDraft());
                row.add(conv.getPinned());
                row.add(conv.getStateType());
                row.add(conv.getFlags());
            }
        }
        return c;
    }

    public Cursor queryStrangers(Context context) {
        if (Loger.isD()) {
            Loger.d(TAG, "--queryStrangers");
        }
        MatrixCursor c = new MatrixCursor(ConversationColumns.COLUMNS);
        synchronized (conversations) {
            refreshDirty(context);
            Iterator it = conversations.iterator();
            while (it.hasNext()) {
                ConvItem conv = (ConvItem)it.next();
                // This is the inverse filter of queryAll: only stranger conversations, and never
                // the pending entry itself.
                if (conv.getStateType() != CONV_STATE_STRANGER) {
                    continue;
                }
                MatrixCursor.RowBuilder row = c.newRow();
                row.add(conv.getThreadId());
                row.add(conv.getDate());
                row.add(conv.getMsgCount());
                row.add(conv.getAddress());
                row.add(conv.getSnippet());
                row.add(conv.getUnreadCount());
                row.add(conv.getSortOrder());
                row.add(conv.getHasDraft());
                row.add(conv.getPinned());
                row.add(conv.getStateType());
                row.add(conv.getFlags());
            }
        }
        return c;
    }

    private void syncConversations(Context context) {
        if (Loger.isD()) {
            Loger.d(TAG, "--sync");
        }
        // The cache is emptied before the query, so a null or empty cursor leaves an empty list.
        conversations.clear();
        pendingItem = null;
        
        Cursor cursor = Conversation.queryConversations(context, 0);
        if (cursor != null && cursor.getCount() != 0) {
            // Reset only when rows exist; with no rows, the previous count stays.
            strangerCount = 0;
            while (cursor.moveToNext()) {
                ConvItem conv = new ConvItem();
                // The column indexes, as traced from these setters: 0 id, 1 date, 2 message count,
                // 3 address, 4 snippet, 5 unread count, 6 sort order, 7 draft, 8 pinned.
                conv.setThreadId(cursor.getLong(0));
                conv.setFlags(0);
                conv.setStateType(CONV_STATE_NORMAL);
                conv.setDate(cursor.getLong(1));
                conv.setAddress(cursor.getString(3));
                conv.setMsgCount(cursor.getInt(2));
                conv.setSortOrder(cursor.getInt(6));
                conv.setSnippet(cursor.getString(4));
                conv.setUnreadCount(cursor.getInt(5));
                conv.setHasDraft(cursor.getInt(7));
                conv.setPinned(cursor.getInt(8));

                conversations.add(conv);
                // Example: at 5 the check passes and the count becomes 6; at 6 it stops growing.
                if (strangerCount <= 5 && isStranger(conv)) {
                    strangerCount++;
                }
            }
            // shouldMarkTop returns false, so after a load only the top-thread reordering runs,
            // and only when TopThreadHelper has threads.
            if (shouldMarkTop()) {
                markTopConversations(context);
            } else if (hasDefaultSmsRole()) {
                applyContactFilter(context);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // A fresh list needs no partial reorder, so all three flags are cleared; a handler message
        // waiting on the lock sets its flag again afterwards.
        dirtyFlags.clear();
    }

    private void markTopConversations(Context context) {
        // Index of the first stranger; the pending entry is inserted there, so it takes the place
        // of the earliest-listed stranger.
        int filterIndex = -1;
        for (int i = 0; i < conversations.size(); i++) {
            ConvItem conv = (ConvItem)conversations.get(i);
            if (isStranger(conv)) {
                conv.setStateType(CONV_STATE_STRANGER);
                addPendingItem(conv);
                if (filterIndex == -1) {
                    filterIndex = i;
                }
            }
        }
        if (filterIndex != -1 && pendingItem != null) {
            // The insert shifts that stranger down one place; strangers stay in the list, and
            // queryAll hides them.
            conversations.add(filterIndex, pendingItem);
        }
        applyContactFilter(context);
        // Removes the contact flag, since strangers and top threads were just recomputed.
        clearConvDirty();
    }

    private boolean isStranger(ConvItem item) {
        return false;
    }

    public boolean isStrangerAddress(String phoneNumber) {
        return false;
    }

    private void addPendingItem(ConvItem item) {
        // The first stranger seeds the entry's date, address, snippet, unread count and sort
        // order; later strangers only raise the count. Example: three strangers give msgCount 3
        // with the first stranger's snippet.
        if (pendingItem == null) {
            pendingItem = new ConvItem();
            pendingItem.setThreadId(THREAD_ID_PENDING);
            pendingItem.setFlags(0);
            pendingItem.setStateType(CONV_STATE_PENDING);
            pendingItem.setDate(item.getDate());
            pendingItem.setAddress(item.getAddress());
            pendingItem.setMsgCount(1);
            pendingItem.setSortOrder(item.getSortOrder());
            pendingItem.setSnippet(item.getSnippet());
            pendingItem.setUnreadCount(item.getUnreadCount());
            pendingItem.setHasDraft(0);
            pendingItem.setPinned(0);
        } else {
            pendingItem.setMsgCount(pendingItem.getMsgCount() + 1);

            if (pendingItem.getSortOrder() == 1) {
                pendingItem.setSortOrder(item.getSortOrder());
            }
        }
    }

    private void applyContactFilter(Context context) {
        NumberList numberlist = null;
        boolean unlock = false;
        int filterIndex = -1;
        // Each top thread, in list order, moves the first matching visible conversation to index
        // 0, so the last top thread in the list ends up first. Example: threads [A, B] give [B, A,
        // ...].
        List groups = TopThreadHelper.getInstance(context).getThreads();
        for (int n = 0; n < groups.size(); n++) {
            TopThread topThread = (TopThread) groups.get(n);
            if (topThread == null) {
                continue;
            }
            filterIndex = -1;
            for (int i = 0; i < conversations.size(); i++) {
                ConvItem conv = (ConvItem)conversations.get(i);
                // Pending and stranger entries are never topped.
                if (conv.getStateType() == CONV_STATE_PENDING || conv.getStateType() == CONV_STATE_STRANGER) {
                    continue;
                }
                String address = null;
                // A conversation with an empty address cannot match; otherwise its address is
                // parsed and compared as a recipient set with NumberList.sameNumbers.
                if (!TextUtils.isEmpty((address = conv.getAddress()))) {
                    numberlist = NumberList.parse(address, unlock, false);
                    if (NumberList.sameNumbers(topThread.getRecipients(), numberlist)) {
                        filterIndex = i;
                        break;
                    }
                }
            }
            if (filterIndex >= 0) {
                // The scan does not skip items that are already topped, so one that matches
                // another top thread is moved again.
                ConvItem filter = (ConvItem)conversations.remove(filterIndex);
                filter.setStateType(CONV_STATE_TOPPING);
                conversations.add(0, filter);
            }
        }
        // Clears the top flag even when no thread matched or TopThreadHelper returned none.
        clearTopDirty();
    }

    private void sortByDate() {
        // Only topping items are reset; if none are found, the list is not resorted.
        boolean handled = false;
        for (int i = 0; i < conversations.size(); i++) {
            ConvItem item = (ConvItem)conversations.get(i);
            if (item.getStateType() == CONV_STATE_TOPPING) {
                item.setStateType(CONV_STATE_NORMAL);
                if (!handled) {
                    handled = true;
                }
            }
        }
        if (handled) {
            // Sorts newest first; Collections.sort is stable, so equal dates keep their current
            // relative order.
            Collections.sort(conversations, new Comparator<ConvItem>() {

                @Override
                public int compare(ConvItem lhs, ConvItem rhs) {
                    if (lhs.getDate() > rhs.getDate()) {
                        return -1;
                    } else if (lhs.getDate() < rhs.getDate()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Drops the pending entry and returns strangers and topped items to normal; it resorts by date
     * only when a topped item existed, because stranger rows never moved.
     */
    private void resetPending() {
        if (pendingItem != null) {
            conversations.remove(pendingItem);
        }
        pendingItem = null;

        boolean handled = false;
        for (int i = 0; i < conversations.size(); i++) {
            ConvItem item = (ConvItem)conversations.get(i);
            if (item.getStateType() == CONV_STATE_TOPPING) {
                item.setStateType(CONV_STATE_NORMAL);
                if (!handled) {
                    handled = true;
                }
            } else if (item.getStateType() == CONV_STATE_STRANGER) {
                item.setStateType(CONV_STATE_NORMAL);
            }
        }
        if (handled) {
            Collections.sort(conversations, new Comparator<ConvItem>() {

                @Override
                public int compare(ConvItem lhs, ConvItem rhs) {
                    if (lhs.getDate() > rhs.getDate()) {
                        return -1;
                    } else if (lhs.getDate() < rhs.getDate()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    public void addListener(ConvChangeListener listener) {
        synchronized (listeners) {
            // Duplicates are found with contains, so the same listener is notified only once per
            // change.
            if (!listeners.contains(listener)) {
                if (Loger.isD()) {
                    Loger.d(TAG, "--addOnContentChangedListener");
                }
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ConvChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** The normal-store thread of the address. */
    public Conversation getConversation(String address) {
        // Uses the application context rather than a caller's, so it can run without an activity.
        Context context = com.nordelor.coolsms.app.AppBaseApplication.getInstance();
        long threadId = Conversation.getThreadId(context, address, 0);
        return Conversation.get(context, threadId, 0, true);
    }

    public void setConvsOverdue() {
        if (Loger.isD()) {
            Loger.d(TAG, "--setConvsOverdue");
        }
        // A full refresh clears all flags, so queued contact and top messages are dropped. Holding
        // the handler lock makes the removes and the send one step with respect to the other
        // setters. Rapid calls collapse into one queued message until the handler thread takes it.
        synchronized (handler) {
            handler.removeMessages(MSG_SET_CONVS_OVERDUE);
            handler.removeMessages(MSG_SET_CONTACT_OVERDUE);
            handler.removeMessages(MSG_SET_TOP_OVERDUE);
            handler.sendEmptyMessage(MSG_SET_CONVS_OVERDUE);
        }
    }

    public void setContactOverdue() {
        if (Loger.isD()) {
            Loger.d(TAG, "--setContactOverdue");
        }
        synchronized (handler) {
            // Removes only its own queued message; a queued full refresh stays and covers it on
            // the next query.
            handler.removeMessages(MSG_SET_CONTACT_OVERDUE);
            handler.sendEmptyMessage(MSG_SET_CONTACT_OVERDUE);
        }
    }

    public void setTopOverdue() {
        if (Loger.isD()) {
            Loger.d(TAG, "--setTopOverdue");
        }
        synchronized (handler) {
            handler.removeMessages(MSG_SET_TOP_OVERDUE);
            handler.sendEmptyMessage(MSG_SET_TOP_OVERDUE);
        }
    }

    private boolean isConvDirty() {
        synchronized (conversations) {
            return dirtyFlags.contains(DIRTY_FLAG_CONV);
        }
    }

    private boolean isStrangersDirty() {
        synchronized (conversations) {
            return dirtyFlags.contains(DIRTY_FLAG_CONTACT);
        }
    }

    private boolean isTopDirty() {
        synchronized (conversations) {
            return dirtyFlags.contains(DIRTY_FLAG_TOP);
        }
    }

    private void clearConvDirty() {
        synchronized (conversations) {
            dirtyFlags.remove(DIRTY_FLAG_CONTACT);
        }
    }

    private void clearTopDirty() {
        synchronized (conversations) {
            dirtyFlags.remove(DIRTY_FLAG_TOP);
        }
    }

    private boolean shouldMarkTop() {
    	return false;
    }

    /**
     * Returns whether TopThreadHelper holds any threads; the result gates the top-thread
     * reordering.
     */
    private boolean hasDefaultSmsRole() {
        return TopThreadHelper.getInstance(MmsApp.getApplication()).hasThreads();
    }

    public void notifyContentChanged() {
        // Runs on the handler thread with the listeners lock held; a listener that adds or removes
        // listeners inside its callback changes the list under this iterator, which can end in
        // ConcurrentModificationException.
        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ConvChangeListener l = (ConvChangeListener)it.next();
                // Passes null, so listeners learn only that something changed, not what.
                l.onConversationChanged(null);
            }
        }
    }
}
