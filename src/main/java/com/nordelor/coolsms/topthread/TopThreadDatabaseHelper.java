/*
 * Opens topthread.db and, on first creation, builds the top_threads table with an integer primary
 * key, an address column and three remark text columns. Version 1 has no migrations: the empty
 * onUpgrade and onDowngrade leave the table as it is, and overriding onDowngrade stops
 * SQLiteOpenHelper's default throw on a lower version.
 */
package com.nordelor.coolsms.topthread;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TopThreadDatabaseHelper extends SQLiteOpenHelper {

    public TopThreadDatabaseHelper(Context context) {
        super(context, DatabaseName, null, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        // TopThreadHelper writes a thread's recipients into address as one joined string and
        // splits it on semicolons when reading back; only _id and address are read there.
        String sqlCreate = "CREATE TABLE IF NOT EXISTS " + TopThreadTable + "("
                + TopThreadColumn._ID + " INTEGER PRIMARY KEY,"
                + TopThreadColumn.ADDRESS + " TEXT,"
                + TopThreadColumn.REMARK1 + " TEXT,"
                + TopThreadColumn.REMARK2 + " TEXT,"
                + TopThreadColumn.REMARK3 + " TEXT)";
        db.execSQL(sqlCreate);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static final String DatabaseName = "topthread.db";
    private static final int Version = 1;

    public static final String TopThreadTable = "top_threads";

    public interface TopThreadColumn {
        public static final String _ID = "_id";

        public static final String ADDRESS = "address";

        public static final String REMARK1 = "remark1";

        public static final String REMARK2 = "remark2";

        public static final String REMARK3 = "remark3";
    }
}
