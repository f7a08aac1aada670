/*
 * Looks up the transaction id of the given MMS row, checks whether a row with that id that is not
 * a notification exists in the same data source, and only then deletes the notification rows of
 * that id; any failure is logged and swallowed.
 */
package com.nordelor.coolsms.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nordelor.coolsms.data.SmsMmsDbManager;

/**
 * Removes what a received MMS left behind: once the message itself is stored, its notification
 * row (m-notification-ind, same transaction id) is deleted.
 */
public class MessageCleaner {

    private static final String TAG = "MessageCleaner";
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;

    private static final MessageCleaner sInstance = new MessageCleaner();

    public static MessageCleaner getInstance() {
        return sInstance;
    }

    public void cleanup(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        int dbSrc = SmsMmsDbManager.getUriSource(uri);
        Cursor c = null;
        try {
            c = SmsMmsDbManager.query(context, uri, new String[] { "_id", "tr_id", "m_type" }, null, null, null,
                    dbSrc);
            // A missing row, or one without a transaction id, leaves nothing to match, so nothing
            // is deleted.
            if (c == null || !c.moveToFirst() || c.getString(1) == null) {
                return;
            }
            String trId = c.getString(1);
            // The first cursor is closed before c is reused; the finally block closes the second
            // one, or the first one on an early return.
            c.close();
            c = SmsMmsDbManager.query(context, MMS_URI, new String[] { "_id" }, "tr_id = ? AND m_type != ?",
                    new String[] { trId, String.valueOf(MESSAGE_TYPE_NOTIFICATION_IND) }, null, dbSrc);
            boolean retrieved = c != null && c.getCount() > 0;
            if (retrieved) {
                SmsMmsDbManager.delete(context, MMS_URI, "tr_id = ? AND m_type = ?",
                        new String[] { trId, String.valueOf(MESSAGE_TYPE_NOTIFICATION_IND) }, dbSrc);
            }
        } catch (Exception e) {
            Loger.w(TAG, "cleanup " + uri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
