package com.nordelor.coolsms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Sends failed messages again: a stored SMS goes back into the send queue; the text of one
 * message can be sent again to one recipient of a group.
 */
public class MessageResender {

    private static final Uri SMS_URI = Uri.parse("content://sms");

    /** Puts the stored SMS back into the send queue of its store. */
    public static boolean resendById(Context context, long smsId, int dbSrc) {
        return SmsMmsDbUtils.queueForSending(context, smsId, dbSrc);
    }

    /** Schedules the stored MMS to be sent again now. */
    public static boolean resendMmsById(Context context, long mmsId, int dbSrc) {
        return SmsMmsDbUtils.resendMmsById(context, mmsId, dbSrc);
    }

    /**
     * Sends the text of the stored SMS messageId again, to address only, in the thread.
     */
    public static boolean resendMessage(Context context, String groupAddress, String address, long threadId,
            long messageId, int dbSrc) {
        String body = null;
        Cursor c = SmsMmsDbManager.query(context, ContentUris.withAppendedId(SMS_URI, messageId),
                new String[] { "body" }, null, null, null, dbSrc);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    body = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        if (body == null || address == null) {
            return false;
        }
        return SmsMmsDbUtils.sendSms(context, body, address, threadId, -1, dbSrc);
    }
}
