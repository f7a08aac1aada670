/*
 * Owns one shared SQLiteOpenHelper for the local "SyncHelper.db" database, which holds blacklist,
 * game blacklist, notification contact and data, private box contact, message auxiliary and
 * friends tables. Every create statement uses IF NOT EXISTS, so onCreate can run again safely.
 * onUpgrade relies on this: it reruns onCreate to add any missing tables, then adds the
 * BlackListTable "type" column when it cannot find it. getInstance builds the helper once, from
 * the application context.
 */
package com.nordelor.coolsms.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.util.Loger;

public class SyncDbHelper extends SQLiteOpenHelper {

    private static SyncDbHelper instance = null;
    private static final String DATABASE_NAME = "SyncHelper.db";
    public static Object lock = new Object();

    private SyncDbHelper(Context context) {
        // The schema version given to SQLiteOpenHelper is AppConfig.iconSize; when that value
        // increases, onUpgrade runs on the next open, and SQLiteOpenHelper rejects a version below
        // 1.
        super(context, DATABASE_NAME, null, AppConfig.iconSize);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All the tables are created inside one try, so a failure stops the tables after it from
        // being created in this call; the error is only logged.
        try {
            createBlackListTable(db);
            createGameBlackListTable(db);
            createNotifyContactTable(db);
            createNotifyDataTable(db);
            createPrivateBoxContactTable(db);
            createSmsMmsAuxTable(db);
            createFriendsTable(db);
            
        } catch (Exception e) {
            Loger.e(DATABASE_NAME, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns the create statements so that tables added since the old version exist before the
        // column check.
        onCreate(db);
        // 旧数据库没有type列时增加type列
        if (!tableHasColumn(db, "BlackListTable", "type")) {
            // tableHasColumn also returns false for an empty table that does have the column; the
            // ALTER then fails, and that SQLException is ignored here.
            try {
                db.execSQL("ALTER TABLE BlackListTable ADD type text DEFAULT Num");
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Synchronized, so that concurrent first calls create only one helper.
     */
    public static synchronized SyncDbHelper getInstance() {
        if (instance == null) {
            instance = new SyncDbHelper(MmsApp.getApplication());
        }
        return instance;
    }

    /**
     * 创建 NotifyContactTable 表
     *
     * @param db
     */
    private void createNotifyContactTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS NotifyContactTable (");
        stringbuilder.append("id INTEGER,");
        stringbuilder.append("name TEXT,");
        stringbuilder.append("phone TEXT");// 电话号码
        stringbuilder.append(")");
        db.execSQL(stringbuilder.toString());
    }

    /**
     * 创建 NotifyDataTable 表
     *
     * @param db
     */
    private void createNotifyDataTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS NotifyDataTable (");
        stringbuilder.append("contact_id INTEGER,");
        stringbuilder.append("data_key TEXT,");
        stringbuilder.append("data_value TEXT, ");
        // The composite key allows one value per data_key for each contact; a second insert of the
        // same pair conflicts.
        stringbuilder.append("PRIMARY KEY(contact_id,data_key)");
        stringbuilder.append(")");
        db.execSQL(stringbuilder.toString());
    }


    /**
     * 创建黑名单表
     */

    private void createBlackListTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS BlackListTable");
        // number is the primary key, so each number can appear in the blacklist only once.
        stringbuilder.append("(number VARCHAR PRIMARY KEY,type TEXT DEFAULT Num)");
        db.execSQL(stringbuilder.toString());

    }

    private void createGameBlackListTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS GameBlackListTable");
        stringbuilder.append("(number VARCHAR PRIMARY KEY,game TEXT DEFAULT Num)");
        db.execSQL(stringbuilder.toString());

    }

    /**
     * 创建私密信箱的表
     */
    private void createPrivateBoxContactTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS PrivateBoxContact");
        stringbuilder.append("(phone TEXT)");
        db.execSQL(stringbuilder.toString());
    }

    /**
     * 创建辅助的消息表
     */
    private void createSmsMmsAuxTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS sms_mms_aux");
        stringbuilder.append("(source INTEGER,");
        stringbuilder.append("sub_src INTEGER,");
        stringbuilder.append("msg_id INTEGER,");
        stringbuilder.append("sent_timestamp INTEGER,");
        stringbuilder.append("received_timestamp INTEGER)");
        db.execSQL(stringbuilder.toString());
    }

    /**
     * 创建 friends 表
     *
     * @param db
     */
    private void createFriendsTable(SQLiteDatabase db) {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CREATE TABLE IF NOT EXISTS friends");
        // In SQLite, an INTEGER PRIMARY KEY column such as id is an alias for the rowid.
        stringbuilder.append("(id INTEGER PRIMARY KEY, number TEXT,state INTEGER,reported INTEGER,times INTEGER,date INTEGER)");
        db.execSQL(stringbuilder.toString());
    }

    /**
     * 判断是否有这个字段
     *
     * @param table
     * @param column
     * @return
     */
    private boolean tableHasColumn(SQLiteDatabase db, String table, String column) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            // Queries the column itself: a missing column makes the query throw, which gives
            // false. A result only counts as true when at least one row exists.
            cursor = db.query(table, new String[]{column}, null, null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                ret = true;
            }

        } catch (Exception e) {
            ret = false;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return ret;
    }
}
