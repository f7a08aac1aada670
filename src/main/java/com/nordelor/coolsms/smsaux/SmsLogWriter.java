/*
 * Stores and looks up send and receive timestamps of messages in the sms_mms_aux table of
 * SyncDbHelper's database, keyed by source, sub source and message id. insertSmsAux writes one
 * row. The two finders return the other timestamp of a matching row, or -1 when nothing matches,
 * no database is available or an error occurs.
 */
package com.nordelor.coolsms.smsaux;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordelor.coolsms.data.SyncDbHelper;
import com.nordelor.coolsms.util.DatabaseUtil;

public class SmsLogWriter {

	/**
	 * 参数顺序:
	 * 1. source
	 * 2. sub_source
	 * 3. sms_id
	 * 4. sent_timestamp
	 * 5. received_timestamp
	 * */
	public static final long insertSmsAux(int source, int sub_source,
			long sms_id, long sent_timestamp, long received_timestamp) {
		// Every access to sms_mms_aux holds SyncDbHelper.lock, and each call closes the database
		// it opened, so calls must not interleave.
		synchronized (SyncDbHelper.lock) {
			// Returned unchanged as -1 when no database is available or an exception is thrown.
			long rowid = -1;
			try {
				SQLiteDatabase db = SyncDbHelper.getInstance()
						.getWritableDatabase();
				if (null == db) {
					return rowid;
				}
				ContentValues cv = new ContentValues();
				cv.put("source", source);
				cv.put("sub_src", sub_source);
				cv.put("msg_id", sms_id);
				cv.put("sent_timestamp", sent_timestamp);
				cv.put("received_timestamp", received_timestamp);
				// The column names differ from the parameters: sub_source goes to sub_src and
				// sms_id to msg_id, which are the columns the finders select on.
				rowid = DatabaseUtil.insert(db, "sms_mms_aux", "source", cv);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowid;
		}

	}

	/**
	 * Returns sent_timestamp from the first row matching all four keys, or -1. The received
	 * timestamp must equal the stored value exactly, since every key is compared with an equals
	 * test.
	 */
	public static long findSentTimestamp(int source, int sub_source,
			long msg_id, long received_timestamp) {
		synchronized (SyncDbHelper.lock) {
			// source 11 is looked up as source 0, sub source 0
			if (source == 11) {
				source = sub_source = 0;
			}
			long date_sent = -1;
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = SyncDbHelper.getInstance().getReadableDatabase();
				if (null == db) {
					return date_sent;
				}
				String[] selectionArgs = { "" + source, "" + sub_source,
						"" + msg_id, "" + received_timestamp };
				final String selection = "source = ?  AND sub_src = ?"
						+ "  AND msg_id = ?  AND received_timestamp = ?";
				c = db.query("sms_mms_aux", new String[] { "sent_timestamp" },
						selection, selectionArgs, null, null, null);
				if (c != null && c.moveToFirst()) {
					date_sent = c.getLong(0);
				} else {
					date_sent = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cursor and database are closed in a separate try, so they are still released after a
			// failed query.
			try {
				if (null != c) {
					c.close();
				}
				if (null != db) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return date_sent;
		}

	}

	/**
	 * Mirror of findSentTimestamp: matches on sent_timestamp instead and returns
	 * received_timestamp, or -1 when there is no match.
	 */
	public static long findReceivedTimestamp(int source, int sub_source,
			long msg_id, long sent_timestamp) {
		synchronized (SyncDbHelper.lock) {
			// source 11 is looked up as source 0, sub source 0
			if (source == 11) {
				source = sub_source = 0;
			}
			long date = -1;
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = SyncDbHelper.getInstance().getReadableDatabase();
				if (null == db) {
					return date;
				}
				String[] selectionArgs = { "" + source, "" + sub_source,
						"" + msg_id, "" + sent_timestamp };
				final String selection = "source = ?  AND sub_src = ?"
						+ "  AND msg_id = ?  AND sent_timestamp = ?";
				c = db.query("sms_mms_aux",
						new String[] { "received_timestamp" }, selection,
						selectionArgs, null, null, null);
				if (c != null && c.moveToFirst()) {
					date = c.getLong(0);
				} else {
					date = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (null != c) {
					c.close();
				}
				if (null != db) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return date;
		}

	}
}
