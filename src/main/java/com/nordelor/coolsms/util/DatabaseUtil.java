/*
 * Thin wrappers over SQLiteDatabase query, insert, update and delete that log the operation, the
 * table name and the calling thread before delegating.
 */
package com.nordelor.coolsms.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUtil {
	
	private static final void log(String fun, String tab) {
		// Logging happens only when Loger.isD() is true. Any exception while logging is printed
		// and never reaches the caller.
		if (Loger.isD()) {
			try {
				Thread thread = Thread.currentThread();
				String threadName = thread.getName();
				// Access from the main thread is logged at error level so it stands out from
				// background access, which is logged at verbose level.
				if ("main".equals(threadName)) {
					Loger.e("RawDatabaseUtil", thread.getName() + "---" + fun + ":" + tab);
				} else {
					Loger.v("RawDatabaseUtil", thread.getName() + "---" + fun + ":" + tab);
				}
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	}
	
	public static final Cursor query(SQLiteDatabase sd, String table,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		log("query", table);
		return sd.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public static final long insert(SQLiteDatabase sd, String table, String nullColumnHack, ContentValues values) {
		log("insert", table);
		return sd.insert(table, nullColumnHack, values);
	}

	public static final void update(SQLiteDatabase sd, String table, ContentValues values, String whereClause, String[] whereArgs) {
		log("update", table);
		// The affected row count is discarded, unlike in delete, which returns it.
		sd.update(table, values, whereClause, whereArgs);
	}

	public static final int delete(SQLiteDatabase sd, String table, String whereClause, String[] whereArgs) {
		log("delete", table);
		return sd.delete(table, whereClause, whereArgs);
	}

}
