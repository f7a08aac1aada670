package com.nordelor.coolsms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nordelor.coolsms.data.SmsMmsDbManager;

/**
 * Download state of MMS notifications, read from the "st" column of the MMS row: 128 not
 * started, 129 downloading, 130 transient failure, 135 permanent failure.
 */
public class DownloadStatusManager {

    private static final String TAG = "DownloadStatusManager";
    public static final int STATE_UNSTARTED = 0x80;
    public static final int STATE_DOWNLOADING = 0x81;
    public static final int STATE_TRANSIENT_FAILURE = 0x82;
    public static final int STATE_PERMANENT_FAILURE = 0x87;
    /** Bit set in "st" while the user deferred the download. */
    private static final int DEFERRED_MASK = 0x04;
    private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");

    private static DownloadStatusManager sInstance;

    private final Context context;

    private DownloadStatusManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadStatusManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    public static synchronized DownloadStatusManager getInstance() {
        return sInstance;
    }

    /** The download state of the MMS row, STATE_UNSTARTED when it has none. */
    public int getState(Uri uri, int dbSrc) {
        Cursor c = null;
        try {
            c = SmsMmsDbManager.query(context, uri, new String[] { "st" }, null, null, null, dbSrc);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                int st = c.getInt(0);
                return st == STATE_PERMANENT_FAILURE ? st : st & ~DEFERRED_MASK;
            }
        } catch (Exception e) {
            Loger.w(TAG, "getState " + uri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return STATE_UNSTARTED;
    }

    /** Whether a notification in the normal store is being downloaded now. */
    public boolean isDownloading() {
        Cursor c = null;
        try {
            c = SmsMmsDbManager.query(context, MMS_INBOX, new String[] { "_id" }, "m_type = 130 AND st = ?",
                    new String[] { String.valueOf(STATE_DOWNLOADING) }, null, 0);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
