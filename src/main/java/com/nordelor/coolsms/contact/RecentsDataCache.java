/*
 * Keeps a process-wide cache of up to six distinct recent phone numbers from the call log, each
 * wrapped as a ContactDataItem named through Recipient.get. init must run before getInstance.
 * refresh starts a background read thread that fills items in batches and posts change
 * notifications to listeners on the handler's thread. A content observer on the call log and
 * message threads marks the cache stale once a refresh has been requested, and starts a new read
 * or makes the running one repeat. The instance monitor guards the load flags and readThread,
 * while items and listeners are each locked on themselves.
 */
package com.nordelor.coolsms.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches recently called contacts from the call log.
 */
public class RecentsDataCache {

    /**
     * Set once by init; getInstance throws until then.
     */
    private static RecentsDataCache instance;

    private Context context;
    private ContentResolver resolver;
    private Handler handler;
    private RecentsObserver observer;
    private Thread readThread;

    /**
     * Set by the first refresh and never cleared; the observer reacts to changes only after that.
     */
    private boolean reloadPending = false;
    /**
     * True once a read pass ended without error and with no change flagged during it; refresh then
     * only notifies listeners instead of reading again.
     */
    private boolean loaded = false;
    /**
     * Set by the observer when a change arrives while the read thread is alive, so that thread
     * runs loadCallLog once more.
     */
    private boolean changedDuringRead = false;
    private boolean loadFailed = false;
    private List items = new ArrayList();
    /**
     * Holds items read since the last flush; only the read thread uses it, so it has no lock.
     */
    private List batch = new ArrayList(6);

    private List listeners = new ArrayList();

    private RecentsDataCache(Context context) {
        // Holds the application context, which lives as long as the process, rather than the
        // context passed in.
        this.context = context.getApplicationContext();
        resolver = this.context.getContentResolver();
        // A no-argument Handler binds to the Looper of the thread calling init, so listener
        // notifications and observer callbacks run on that thread, which must have a Looper.
        handler  = new Handler();
        registerObservers();
    }

    public static synchronized RecentsDataCache getInstance() {
        if (instance == null) {
            throw new RuntimeException("RecentsDataCache hasn't been initialized");
        } else {
            return instance;
        }
    }

    public static synchronized void init(Context ctx) {
        if (instance == null) {
            instance = new RecentsDataCache(ctx);
        }
    }

    @SuppressWarnings("unchecked")
    public void addListener(ContactDataListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ContactDataListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(final boolean done) {
        // Posting moves listener calls off the read thread; done is false for intermediate batches
        // and true when a read ends or fails.
        handler.post(new Runnable() {
            public void run() {
                synchronized (listeners) {
                    for (ContactDataListener listener : (List<ContactDataListener>) listeners) {
                        listener.onDataChanged(done);
                    }
                }
            }
        });
    }

    public synchronized boolean isEmpty() {
        return items == null || items.size() <= 0;
    }

    @SuppressWarnings("unchecked")
    public ArrayList getItems() {
        synchronized (items) {
            // Copies are made with each item's deepCopy under the items lock, so callers can
            // iterate the result while the read thread clears or refills the list.
            return copyItems(items);
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList copyItems(List src) {
        ArrayList dst = new ArrayList(src.size());
        for (ContactDataItem item : (List<ContactDataItem>)src) {
            dst.add(item.deepCopy());
        }
        return dst;
    }

    /**
     * Reload data
     * @param highPriority in case of true, read thread will run at the minimum priority regardless of
     * the calling thread's priority 
     */
    public synchronized void refresh(boolean highPriority) {
        reloadPending = true;
        // A running read picks up new changes through changedDuringRead, so nothing new is started
        // while it is alive.
        if (readThread == null || !readThread.isAlive()) {
            if (loaded) {
                notifyListeners(true);
            } else {
                readThread = new Thread(new Runnable() {
                    public void run() {
                        boolean again;
                        // The flag check, the loaded update and clearing readThread share one
                        // lock, so an onChange cannot fall between the end of a pass and the
                        // thread being released.
                        do {
                            loadCallLog();
                            synchronized (RecentsDataCache.this) {
                                again = changedDuringRead;
                                changedDuringRead = false;
                                if (!again) {
                                    // A failed pass leaves loaded false, so the next refresh reads
                                    // again instead of only notifying.
                                    loaded = !loadFailed;
                                    readThread = null;
                                }
                                loadFailed = false;
                            }
                        } while (again);
                    }
                });
                // Example: from a priority 5 thread the reader runs at 4; from priority 1 the
                // computed 0 is raised to Thread.MIN_PRIORITY.
                int currentPriority = Thread.currentThread().getPriority();
                int readThreadPriority = currentPriority - 1;
                if (readThreadPriority < 1 || highPriority) {
                    readThreadPriority = Thread.MIN_PRIORITY;
                }
                readThread.setPriority(readThreadPriority);
                readThread.setName("RecentsDataReadThread");
                readThread.start();
            }
        }
    }

    private void loadCallLog() {
        Cursor cursor = null;
        try {
            cursor = queryCallLog();
            readCursor(cursor);
        } catch (final Exception e) {
            e.printStackTrace();
            // refresh's thread loop reads and resets loadFailed after this returns.
            loadFailed = true;
            notifyListeners(true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Query call log DB content.
     */
    private Cursor queryCallLog() {
        String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.DATE };
        Cursor cursor = com.nordelor.android.database.util.Query.query(context, resolver, CallLog.Calls.CONTENT_URI, projection,
                null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        return cursor;
    }

    /**
     * Read a cursor into contact items. This method is invoked by read thread.
     */
    private void readCursor (Cursor cursor) {
        // Clearing items first means getItems can return an empty or partial list while a read is
        // in progress.
        batch.clear();
        synchronized (items) {
            items.clear();
        }
        cursor.moveToFirst();
        int inserted = 0;
        // batch is deduplicated against itself and items starts empty, so the first flush of six
        // always inserts six and ends the loop; the cache therefore holds at most six numbers,
        // fewer if the cursor runs out first.
        while (!cursor.isAfterLast() && inserted < 6) {
            // Only rows whose DATE column is not -1 become items.
            if ((cursor.isAfterLast() ? -1 : cursor.getLong(3)) != -1) {
                ContactDataItem item = readItem(cursor);
                // The cursor advances before the null check, so a row with a blank number is
                // skipped rather than read again.
                cursor.moveToNext();
                if (item == null) {
                    continue;
                }
                addIfAbsent(batch, item);
            }
            // This is to avoid updating UI on every single entry
            if (batch.size() >= 6) {
                inserted += flushBatch();
                notifyListeners(false);
            }
        }
        // Moves a remaining partial batch into items when the cursor ended before six were
        // inserted.
        flushBatch();
        notifyListeners(true);
    }

    /**
     * Flush batch contacts to items.
     * @return number of items inserted.
     */
    private int flushBatch() {
        int inserted = 0;
        synchronized (items) {
            inserted += addAllIfAbsent(items, batch);
        }
        batch.clear();
        return inserted;
    }

    private int addIfAbsent(List target, ContactDataItem item) {
        // Duplicates are judged by PhoneNumberUtils.compare on the first phone, so differently
        // formatted forms of one number count once.
        if (findByNumber(target, item.getFirstPhone().number) == null) {
            target.add(item);
            return 1;
        } else {
            return 0;
        }
    }

    private int addAllIfAbsent(List target, List src) {
        int inserted = 0;
        for (Object obj : src) {
            inserted += addIfAbsent(target, (ContactDataItem)obj);
        }
        return inserted;
    }

    private ContactDataItem readItem(Cursor cursor) {
        ContactDataItem item = null;
        //number, cached_name, cached_number_type
        String number = cursor.getString(0);
        int numberType = cursor.getInt(2);
        // Null or blank numbers yield null, which readCursor skips.
        if (number != null && number.trim().length() != 0) {
            // The name comes from Recipient.get; the CACHED_NAME column in the projection is not
            // read.
            com.nordelor.coolsms.data.Recipient r = com.nordelor.coolsms.data.Recipient.get(number, true);
            item = new ContactDataItem();
            item.setName(r.getName());

            ContactDataItem.PhoneNumber phoneNumber = new ContactDataItem.PhoneNumber();
            phoneNumber.number = number;
            phoneNumber.type = ContactDataItem.PhoneNumber.getType(numberType);
            item.addPhone(phoneNumber);
            item.setCallLog(true);
        }
        return item;
    }

    private ContactDataItem findByNumber(List target, String number) {
        // A blank number never matches, so addIfAbsent would always add such an item.
        if (number == null || number.trim().length() == 0) {
            return null;
        }
        for (Object obj : target) {
            ContactDataItem item = (ContactDataItem)obj;
            ContactDataItem.PhoneNumber phoneNumber = item.getFirstPhone();
            if (phoneNumber != null && phoneNumber.number != null &&
                    PhoneNumberUtils.compare(number, phoneNumber.number)) {
                return item;
            }
        }
        return null;
    }

    private void registerObservers() {
        observer = new RecentsObserver(handler);
        resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);//monitor call log
        // One observer watches both URIs with descendants included, so a change to either the call
        // log or message threads reloads the cache.
        resolver.registerContentObserver(com.nordelor.android.telephony.Telephony.Threads.CONTENT_URI, true, observer);//monitor message thread
    }

    class RecentsObserver extends ContentObserver {


        public RecentsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            synchronized (RecentsDataCache.this) {
                // Changes before the first refresh are ignored; afterwards each change clears
                // loaded so refresh starts a low-priority read, or, when a read is running, flags
                // it to repeat.
                if (reloadPending) {
                    loaded = false;
                    if (readThread != null && readThread.isAlive()) {
                        changedDuringRead = true;
                    }
                    refresh(true);
                }
            }
        }
    }

}/* endof class RecentsDataCache */
