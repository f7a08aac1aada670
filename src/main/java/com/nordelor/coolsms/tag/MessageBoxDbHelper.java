/*
 * Creates the message box database on first open and, on a version change, patches MessageBoxTable
 * and MessageBoxSubTable in place. onUpgrade ignores the version numbers and reruns every step.
 * Each column is therefore added only after a probe shows it missing, and each fixed box is added
 * only if no row has its type. It then moves sub table rows to tag 5 and rebuilds the sub table
 * through a renamed copy.
 */
package com.nordelor.coolsms.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.util.Loger;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * used to create and update the message box database schema
 *
 */
public class MessageBoxDbHelper extends SQLiteOpenHelper {

	public MessageBoxDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
      	// Schema errors are printed and swallowed, so the database still opens with whatever
      	// tables were created before the failure.
      	try {
			createTables(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/* add missing backup and create time columns */
		if (!columnExists(db, "MessageBoxTable", "ToBackup")) {
			addTextColumn(db, "MessageBoxTable", "ToBackup", "false");
		}
		if (!columnExists(db, "MessageBoxTable", "BackupFile")) {
			addTextColumn(db, "MessageBoxTable", "BackupFile", "");
		}
		if (!columnExists(db, "MessageBoxTable", "BackupTime")) {
			addTextColumn(db, "MessageBoxTable", "BackupTime", "-1");
		}
		if (!columnExists(db, "MessageBoxTable", "BackupCount")) {
			addTextColumn(db, "MessageBoxTable", "BackupCount", "-1");
		}
		if (!columnExists(db, "MessageBoxTable", "CreateTime")) {
			addIntColumn(db, "MessageBoxTable", "CreateTime", 0);
			// Gives existing rows distinct, increasing times, which a single UPDATE with one value
			// could not do.
			fillCreateTime(db);
		}
		
		/*  fixed boxes*/
		for (int i = 0; i < TagConstants.fixedBoxTypes.length; i++) {
			int fixedType = TagConstants.fixedBoxTypes[i];
			if (!rowExists(db, "MessageBoxTable", "MessageBoxType"
					, fixedType)) {
				TagDatabaseHelper.ensureMessageBox(db, fixedType);
			}
		}
		
		/* move sub table rows to tag 5 unless they belong to tag 5 or to a box of type -2 */
		String tempstr = "select " + "_id" + " from " + "MessageBoxTable" + " where " + "MessageBoxType" + "=" + -2;
		
		// Collects the ids of boxes with type -2 to keep. For ids 7 and 9 the condition is " not
		// in(5,7,9)", and the statement becomes update MessageBoxSubTable set tagId=5 where tagId
		// not in(5,7,9).
		Cursor cursor = db.query("MessageBoxTable",
				new String[] {"_id"},
				"MessageBoxType" + "=?", new String[] {String.valueOf(-2)}, null, null, null);
		StringBuilder sb = new StringBuilder();
		sb.append(" not in(").append(5);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				sb.append(",").append(cursor.getInt(0));
			}
			cursor.close();
		}
		
		sb.append(")");
		if (Loger.isD()) {
			Loger.e(AppConstants.TAG + ".tag.DBHelper==" + "conditionsSb==>" , String.valueOf(sb.toString()));
		}
		
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("update ").append("MessageBoxSubTable").
		append(" set ").append("tagId").append("=").append(5).
		append(" where ").append("tagId").append(sb.toString());
		
		if (Loger.isD()) {
			Loger.e(AppConstants.TAG + ".tag.DBHelper====>" , String.valueOf(sbSql.toString()));
		}
		db.execSQL(sbSql.toString());
		
		// Rebuilds the table under the same name: rename, create the new table, copy, drop. SELECT
		// * needs the new table to have the same columns in the same order. INSERT OR REPLACE lets
		// a row that clashes with a uniqueness rule of the new table replace the earlier row
		// instead of failing the copy.
		StringBuilder sql = new StringBuilder();
		sql.append(" ALTER TABLE ").append("MessageBoxSubTable")
			.append(" RENAME TO ").append("_temp_table");
		db.execSQL(sql.toString());
		StringBuilder tempsql = new StringBuilder();
		TagDatabaseHelper.createUniqueTagTable(db, "MessageBoxSubTable");
		tempsql.append("INSERT OR REPLACE INTO ").append("MessageBoxSubTable").append(" SELECT * FROM ").append("_temp_table");
		db.execSQL(tempsql.toString());
		StringBuilder dsql = new StringBuilder();
		dsql.append("DROP TABLE ").append("_temp_table");
		db.execSQL(dsql.toString());
	}
	
    /**
     * Returns true when the column can be selected, even if the table is empty. A missing column
     * or any error gives false.
     */
    private boolean columnExists(SQLiteDatabase db, String table, String column) {
    	Cursor cursor = null;
    	boolean result = false;
    	try{
    		// The cursor is never moved, so no row is read; only whether the query compiles
    		// matters.
    		cursor = db.query(table, new String[] { column }, null, null, null, null, null);
    		result = cursor != null;
    	}catch(Exception e){
    		if(cursor != null)
    			cursor.close();
    		return false;    		
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
        return result;
    }
    
    private boolean rowExists(SQLiteDatabase db, String table, String column, int value) {
    	Cursor cursor = null;
    	boolean result = false;
    	try{
    		// True only when at least one row has column equal to value; the int is placed
    		// directly in the where clause.
    		cursor = db.query(table, null, column + " = " + value, null, null, null, null);
    		result = cursor != null && cursor.moveToFirst();
    	}catch(Exception e){
    		if(cursor != null)
    			cursor.close();
    		return false;    		
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	
    	return result;
    }
    
    private void addTextColumn(SQLiteDatabase db, String table, String column, String value) {
    	db.execSQL("ALTER TABLE " + table + " ADD " + column + " text");
    	// Wraps value in single quotes, so every existing row gets it as text; an empty value is
    	// stored as ''.
    	db.execSQL("UPDATE " + table + " SET " + column + "='" + value + "'");
    }
    
    private void addIntColumn(SQLiteDatabase db, String table, String column, int value) {
    	db.execSQL("ALTER TABLE " + table + " ADD " + column + " integer");
    	// The quoted number is stored as an integer because of the column's integer affinity.
    	db.execSQL("UPDATE " + table + " SET " + column + "='" + value + "'");
    }
    
    private void fillCreateTime(SQLiteDatabase db) {
    	String[] projection = new String[]{
    			"_id"
    	};
    	
    	Calendar calendar = GregorianCalendar.getInstance();
    	// Calendar months start at 0, so month 1 is February; the date is taken in the default
    	// time zone.
    	calendar.set(1970, 1, 1, 0, 0, 0);
    	long timeBase = calendar.getTimeInMillis();
    	
    	Cursor cursor = null;
    	// Any exception ends the pass silently, and rows already updated keep their times.
    	try{
    		cursor = db.query("MessageBoxTable", 
    				projection, 
    				null, 
    				null, 
    				null,
    				null,
    				null);
    		// Rows get timeBase+1, timeBase+2 and so on in cursor order; three boxes get base+1,
    		// base+2 and base+3.
    		int index = 1;
    		while(cursor.moveToNext()) {
    			int boxId = cursor.getInt(0);
    			ContentValues values = new ContentValues(1);
    			values.put("CreateTime", (index + timeBase));
    			String whereClause = "_id" + " = " + "'" + boxId + "'";
    			db.update("MessageBoxTable", values, whereClause, null);
    			index++;
    		}
    	}catch(Exception e){
    		
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    }
    
    private void createTables(SQLiteDatabase db) {
		TagDatabaseHelper.createMessageBoxTable(db, "MessageBoxTable");
		TagDatabaseHelper.createTagTable(db, "MessageBoxSubTable");
	}   
}
