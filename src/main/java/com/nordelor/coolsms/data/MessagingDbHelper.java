/*
 * Opens the app's SQLite database and creates its tables: a phrase table and a contact-group
 * table, both seeded from string arrays, plus three plain tables for activity and saved name/value
 * data. Every statement uses CREATE TABLE IF NOT EXISTS, so onUpgrade can simply rerun onCreate
 * and keep existing tables and rows. Table setup runs in one try block, so an SQLException stops
 * the remaining steps silently.
 */
package com.nordelor.coolsms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.settings.AppConfig;

public class MessagingDbHelper extends SQLiteOpenHelper {
    /**
     * Taken from the application, not from the constructor argument, which the constructor also
     * ignores.
     */
    private Context context = MmsApp.getApplication();

    public MessagingDbHelper(Context context) {
        // AppConfig.pageSize is passed as the schema version, so raising it makes SQLiteOpenHelper
        // call onUpgrade.
        super(MmsApp.getApplication(), "messaging.db", null, AppConfig.pageSize);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // If the phrase step throws, the contact-group and remaining tables are skipped for
            // this open.
            createCommonPhraseTable(db);
            createContactGroupTable(db);
            createRemainingTables(db);
        } catch (SQLException ex) {
            // table setup errors are ignored
        }
    }

    public void createRemainingTables(SQLiteDatabase db) {
        createActivityTable(db);
        createSaveNameTable(db);
        createSaveDataTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // On upgrade the phrase table already has rows, so createCommonPhraseTable takes its
        // append branch.
        onCreate(db);
    }

    /**
     * Fills the table on first creation; if it already has rows, adds the
     * phrases from the marker entry onward.
     *
     * @param db
     * @throws android.database.SQLException
     */
    public void createCommonPhraseTable(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS CommonPhraseTable("
                + "_id INTEGER PRIMARY KEY,"
                + "content VARCHAR,"
                + "resId text" + ")");

        // Only the row count is used, to tell a fresh table from one already filled.
        Cursor cursor = db.query("CommonPhraseTable", new String[]{"_id"},
                null, null, null, null, null);
        CharSequence[] ss = context.getResources().getTextArray(
                R.array.commonPhrase);
        // True when the cursor is null or the table is empty.
        if ((cursor != null && cursor.getCount() == 0) || cursor == null) {
            ContentValues initialValues = new ContentValues();
            for (int i = 0; i < ss.length; i++) {
                // On first fill, entries containing "0x" are skipped; only the array index is
                // stored as resId, and content stays unset.
                if (!ss[i].toString().contains("0x")) {
                    initialValues.put("resId", String.valueOf(i));
                    // 插入数据表中
                    db.insert("CommonPhraseTable", "_id", initialValues);
                }
            }
        } else {
            // For a filled table, find the first array entry equal to AppConfig.hexColor and
            // append rows from there to the end; for a 10-entry array with the marker at index 7,
            // resIds 7, 8 and 9 are inserted. A marker at index 0, or no marker, adds nothing.
            int insertIndex = -1;
            for (int i = 0; i < ss.length; i++) {
                if (ss[i].equals(AppConfig.hexColor)) {
                    insertIndex = i;
                    break;
                }
            }
            if (insertIndex > 0) {
                if (insertIndex >= 0 && insertIndex < ss.length) {
                    ContentValues initialValues = new ContentValues();
                    for (int i = insertIndex; i < ss.length; i++) {
                        initialValues.put("resId", String.valueOf(i));
                        // 插入数据表中
                        db.insert("CommonPhraseTable", "_id", initialValues);
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 第一次创建数据库，需要在created中插入数据，以后就不需要插入数据了
     *
     * @param db
     * @throws SQLException
     */
    public void createContactGroupTable(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS ContactGroup("
                + "_id INTEGER PRIMARY KEY,"
                + "name text,contactId text,groupNameresId text" + ")");
        Cursor cursor = db.query("ContactGroup", new String[]{"_id"}, null,
                null, null, null, null);
        // Seeded only when empty: each row takes its name from the array, contactId "-1" and the
        // array index as groupNameresId.
        if ((cursor != null && cursor.getCount() == 0) || cursor == null) {
            CharSequence[] ss = context.getResources().getTextArray(
                    R.array.contactGroup);
            ContentValues initialValues = new ContentValues();
            for (int i = 0; i < ss.length; i++) {
                initialValues.put("name", ss[i].toString());
                initialValues.put("contactId", "-1");
                initialValues.put("groupNameresId", String.valueOf(i));
                // 插入数据表中
                db.insert("ContactGroup", null, initialValues);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void createActivityTable(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS ActivityTable("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "name text" + ")");
    }

    public void createSaveNameTable(SQLiteDatabase db) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS SaveNameTable("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "name text" + ")");
    }

    public void createSaveDataTable(SQLiteDatabase db) throws SQLException {
        // The composite key allows one value per name for each activity and save-name pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "SaveDataTable(SaveNameID INTEGER,ActivityID INTEGER,"
                + "name text, "
                + " value text, PRIMARY KEY(ActivityID,SaveNameID,name))");
    }
}
