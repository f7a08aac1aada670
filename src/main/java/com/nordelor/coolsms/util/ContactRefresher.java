package com.nordelor.coolsms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.data.SmsMmsDbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Which threads of one data source (0 normal store, 1 private box) hold a draft, SMS or MMS. The
 * set is read from the provider by refresh and kept up to date by the compose screens; listeners
 * hear of each change of a thread's draft state.
 */
public class ContactRefresher {

    private static final String TAG = "ContactRefresher";
    private static final Uri SMS_DRAFTS = Uri.parse("content://sms/draft");
    private static final Uri MMS_DRAFTS = Uri.parse("content://mms/drafts");

    /** Told when a thread gets or loses its draft. */
    public interface DbFinishListener {
        void onDraftChanged(long threadId, boolean hasDraft);
    }

    private static final ContactRefresher[] sInstances = new ContactRefresher[3];

    private final int dbSrc;
    private final HashSet<Long> drafts = new HashSet<Long>();
    private final List<DbFinishListener> listeners = new ArrayList<DbFinishListener>();

    private ContactRefresher(int dbSrc) {
        this.dbSrc = dbSrc;
    }

    public static synchronized ContactRefresher getInstance(int dbSrc) {
        int i = dbSrc >= 0 && dbSrc < sInstances.length ? dbSrc : 0;
        if (sInstances[i] == null) {
            sInstances[i] = new ContactRefresher(i);
        }
        return sInstances[i];
    }

    public static ContactRefresher forDb(int dbSrc) {
        return getInstance(dbSrc);
    }

    /** Reads the draft threads of the source again, on a background thread. */
    public static void refresh(int dbSrc) {
        final ContactRefresher r = getInstance(dbSrc);
        new Thread(new Runnable() {
            @Override
            public void run() {
                r.refreshAll();
            }
        }, TAG).start();
    }

    /** Forgets what is known of the source; the next refresh reads it again. */
    public static void reset(int dbSrc) {
        getInstance(dbSrc).clearAll();
    }

    /** Reads the draft threads of the source again, now. */
    public void refreshAll() {
        Context context = AppBaseApplication.getInstance();
        HashSet<Long> found = new HashSet<Long>();
        Uri[] uris = { SMS_DRAFTS, MMS_DRAFTS };
        for (Uri uri : uris) {
            Cursor c = null;
            try {
                c = SmsMmsDbManager.query(context, uri, new String[] { "thread_id" }, null, null, null, dbSrc);
                while (c != null && c.moveToNext()) {
                    found.add(c.getLong(0));
                }
            } catch (Exception e) {
                Loger.w(TAG, "refresh " + uri, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        HashSet<Long> changed = new HashSet<Long>();
        synchronized (drafts) {
            for (Long id : drafts) {
                if (!found.contains(id)) {
                    changed.add(id);
                }
            }
            for (Long id : found) {
                if (!drafts.contains(id)) {
                    changed.add(id);
                }
            }
            drafts.clear();
            drafts.addAll(found);
        }
        for (Long id : changed) {
            notifyListeners(id, found.contains(id));
        }
    }

    public void clearAll() {
        synchronized (drafts) {
            drafts.clear();
        }
    }

    /** Whether the thread holds a draft. */
    public boolean getAddressFor(long threadId) {
        synchronized (drafts) {
            return drafts.contains(threadId);
        }
    }

    /** Sets the thread's draft state; listeners hear of a change. */
    public void refreshThread(long threadId, boolean hasDraft) {
        boolean changed;
        synchronized (drafts) {
            changed = hasDraft ? drafts.add(threadId) : drafts.remove(threadId);
        }
        if (changed) {
            notifyListeners(threadId, hasDraft);
        }
    }

    public void requery(long threadId, boolean hasDraft) {
        refreshThread(threadId, hasDraft);
    }

    public void removeThread(long threadId, boolean hasDraft) {
        refreshThread(threadId, hasDraft);
    }

    private void notifyListeners(long threadId, boolean hasDraft) {
        List<DbFinishListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<DbFinishListener>(listeners);
        }
        for (DbFinishListener l : copy) {
            l.onDraftChanged(threadId, hasDraft);
        }
    }

    public void addListener(DbFinishListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void removeListener(DbFinishListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public void register(DbFinishListener l) {
        addListener(l);
    }

    public void unregister(DbFinishListener l) {
        removeListener(l);
    }
}
