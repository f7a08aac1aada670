/*
 * Shared constants for the message-box and tag tables: the provider URI, the box types seeded by
 * default, and column-name arrays that other code reads by position.
 */
package com.nordelor.coolsms.tag;

import android.net.Uri;

import com.nordelor.android.telephony.Telephony;

public class TagConstants {

    public final static Uri tagUri = Telephony.MmsSms.CONTENT_URI;

    // 6, 7, 8 and -2 are the fixed boxes: 7 is the MMS box, 8 the private box, -2 the filter box
    public final static int[] boxTypes = new int[] { 1, 5, 2, 3, 0, 6, 7, 8, -2 };

    public final static int[] fixedBoxTypes = new int[] { 6, 7, 8, -2 };
    /**
     * TagDatabaseHelper fills box rows by indices 1 to 13 of this array, so reordering entries
     * sends values into the wrong columns.
     */
    public final static String[] boxColumns = new String[] { "_id", "MessageBoxLable", "MessageBoxType",
            "MessageBoxCount", "unsettled_count", "MessageBoxIsEncryption", "MessageBoxPwd", "MessageBoxIsEdit",
            "MessageBoxIsVisable", "ToBackup", "BackupFile", "BackupTime", "BackupCount", "CreateTime" };
    /**
     * The mmsStatus entry is an SQL expression that yields a blank, so this array works as a query
     * projection rather than a plain column list.
     */
    public final static String[] tagColumns = new String[] { "typeDisc", "smsId", "ThreadID", "smsAddr", "smsBody",
            "smsDate", "smsRead", "type", "smsStatus", "mmsSubjec", "mmsSubjecCharset", "mmsDate", "mmsRead",
            "mmsType", "mmsBox", "mmsDeliverReport", "mmsReadReport", "errorType", "smsLock", "mmsLock",
            "' ' as mmsStatus", "smsErrorCode" ,"_id"};
}
