/*
 * Moves the threads of a set of numbers between two stores in the background after editing the
 * private contact list. The constructor keeps each number as a string; doInBackground first
 * rewrites the contact list once, then collects the matching thread ids of the source store and
 * moves them one by one with a shared Mover. The Mover passes progress to publishProgress and lets
 * moveThread see or request cancellation. Both stores' conversations are refreshed at the end, and
 * onPostExecute calls the listener on the main thread whatever the result.
 */
package com.nordelor.coolsms.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Adds numbers to the private box (isImport) or takes them out: the private contact list is
 * updated and every thread of those numbers is moved from one store to the other (normal store
 * 0, private box 1) with SmsMmsDbUtils.moveThread. The listener hears when it is done.
 */
public class ContactImportTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "ContactImportTask";
    private static final Uri SMS_URI = Uri.parse("content://sms");

    /** Set when threads moved between the stores, so contact lists reload. */
    public static volatile boolean needsRefresh = false;

    /** Told when the import or removal is finished. */
    public interface ContactSaveListener {
        void onFinished();
    }

    private final Context context;
    private final List<String> numbers;
    private final boolean isImport;
    private final ContactSaveListener listener;

    public ContactImportTask(Context context, List numbers, boolean isImport, ContactSaveListener listener) {
        // The application context is kept when there is one, so the task does not hold the
        // caller's context; otherwise the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.numbers = new ArrayList<String>();
        if (numbers != null) {
            // The list is raw: each non-null element is stored by its toString and nulls are
            // dropped.
            for (Object o : numbers) {
                if (o != null) {
                    this.numbers.add(o.toString());
                }
            }
        }
        this.isImport = isImport;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A copy of the current list is edited and saved once at the end.
        ArrayList<String> contacts = new ArrayList<String>(PrivateBoxChecker.getContacts());
        for (String n : numbers) {
            if (isImport) {
                // contains is asked about the saved list, not this copy being edited.
                if (!PrivateBoxChecker.contains(n)) {
                    contacts.add(n);
                }
            } else {
                // Walks backwards so removing index i does not shift an entry still to be checked;
                // every entry that compare matches is removed.
                for (int i = contacts.size() - 1; i >= 0; i--) {
                    if (PhoneNumberUtils.compare(contacts.get(i), n)) {
                        contacts.remove(i);
                    }
                }
            }
        }
        PrivateBoxChecker.setContacts(contacts);

        // Import moves threads from store 0 to 1, removal from 1 to 0.
        int source = isImport ? 0 : 1;
        int target = isImport ? 1 : 0;
        boolean ok = true;
        Mover mover = new Mover();
        // threadsOf returns a set, so a thread matched by several numbers is moved only once.
        for (Long threadId : threadsOf(source)) {
            if (isCancelled()) {
                break;
            }
            // A failed move does not stop the loop; it only makes the result false.
            if (!SmsMmsDbUtils.moveThread(context, threadId, source, target, mover)) {
                ok = false;
            }
        }
        // Both stores are refreshed even when the loop stopped on cancel.
        Conversation.refreshAll(source);
        Conversation.refreshAll(target);
        return ok;
    }

    /** Threads of the source store with an SMS from or to one of the numbers, and each number's own thread. */
    private HashSet<Long> threadsOf(int source) {
        HashSet<Long> ids = new HashSet<Long>();
        Cursor c = null;
        try {
            // Every SMS row of the source store is read (no selection) and matched against the
            // numbers in Java.
            c = SmsMmsDbManager.query(context, SMS_URI, new String[] { "thread_id", "address" }, null, null, null,
                    source);
            while (c != null && c.moveToNext()) {
                String address = c.getString(1);
                for (String n : numbers) {
                    if (address != null && PhoneNumberUtils.compare(address, n)) {
                        ids.add(c.getLong(0));
                    }
                }
            }
        } catch (Exception e) {
            Loger.w(TAG, "threadsOf", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Each number's own thread in the source store is added too, for threads the SMS scan did
        // not find; ids of 0 or less are ignored.
        for (String n : numbers) {
            long threadId = Conversation.getThreadId(context, n, source);
            if (threadId > 0) {
                ids.add(threadId);
            }
        }
        return ids;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Called whether the moves succeeded or not; the result is not passed on.
        if (listener != null) {
            listener.onFinished();
        }
    }

    /** Progress of the thread moves; cancelling stops the moves. */
    private class Mover implements SmsMmsDbUtils.ProgressCallback {
        private int max;
        private int progress;

        @Override
        public void setProgress(int progress, int max) {
            this.progress = progress;
            this.max = max;
        }

        @Override
        public void setMax(int value) {
            max = value;
            progress = 0;
        }

        @Override
        public void setBusy(boolean busy) {
        }

        @Override
        public void incrementProgress() {
            // Each step publishes the pair (progress, max); setMax resets progress to 0 first.
            progress++;
            publishProgress(progress, max);
        }

        @Override
        public boolean isCancelled() {
            // Lets moveThread poll the task's cancel state; cancel(false) sets it without
            // interrupting the thread.
            return ContactImportTask.this.isCancelled();
        }

        @Override
        public void cancel() {
            ContactImportTask.this.cancel(false);
        }
    }
}
