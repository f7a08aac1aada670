/*
 * Creates the SQLite tables for message boxes and tagged messages, and keeps box rows present.
 * createMessageBoxTable creates the box table and seeds one row per entry of
 * TagConstants.boxTypes, but only when the table has no rows. ensureMessageBox later adds a row
 * for a single type if none exists, and it always targets a table named MessageBoxTable whatever
 * name was used at creation. Both methods fill columns by position in TagConstants.boxColumns, so
 * that array must match the CREATE statement. The two tag-table builders differ only in whether
 * smsId is unique.
 */
package com.nordelor.coolsms.tag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class TagDatabaseHelper {

    /**
     * IF NOT EXISTS keeps an existing table. Seeding runs only when the query finds zero rows or
     * returns no cursor, so a table holding even one row is left as it is. A fresh table gets 9
     * rows, with types 1, 5, 2, 3, 0, 6, 7, 8 and -2.
     */
    public static void createMessageBoxTable(SQLiteDatabase db, String table_name) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + table_name
                + "(" + "_id INTEGER PRIMARY KEY,"
                + "MessageBoxLable text,"
                + "MessageBoxType integer,"
                + "MessageBoxCount integer,"
                + "unsettled_count integer,"
                + "MessageBoxIsEncryption text,"
                + "MessageBoxPwd bolob,"
                + "MessageBoxIsEdit text,"
                + "MessageBoxIsVisable text,"
                + "ToBackup text,"
                + "BackupFile text,"
                + "BackupTime text,"
                + "BackupCount text,"
                + "CreateTime integer" + ")");

        // insert default
        Cursor cursor = db.query(table_name, new String[] { "_id" }, null, null, null, null, null);
        // One timestamp is read for the whole batch. CreateTime adds the loop index to it, so type
        // 1 gets base+0 and type -2 gets base+8, and the rows keep the order of boxTypes.
        long currentTime = System.currentTimeMillis();
        if ((cursor != null && cursor.getCount() == 0) || (cursor == null)) {
            for (int i = 0; i < TagConstants.boxTypes.length; i++) {
                int type = TagConstants.boxTypes[i];
                // The capacity 4 is only an initial size hint; ContentValues grows to hold the 13
                // values put below. _id is left unset, so SQLite assigns it.
                ContentValues values = new ContentValues(4);
                values.put(TagConstants.boxColumns[1], "");
                values.put(TagConstants.boxColumns[2], type);
                values.put(TagConstants.boxColumns[3], "");
                // The string "-1" goes into an integer column, and SQLite's integer affinity
                // stores it as the number -1.
                values.put(TagConstants.boxColumns[4], String.valueOf(-1));
                values.put(TagConstants.boxColumns[5], "false");
                values.put(TagConstants.boxColumns[6], "");
                values.put(TagConstants.boxColumns[7], "false");
                values.put(TagConstants.boxColumns[8], "true");
                values.put(TagConstants.boxColumns[9], "false");
                values.put(TagConstants.boxColumns[10], "");
                values.put(TagConstants.boxColumns[11], "-1");
                values.put(TagConstants.boxColumns[12], "-1");

                values.put(TagConstants.boxColumns[13], currentTime + i); // different box has different time

                // The returned row id is not checked, so a failed insert leaves that type out and
                // the loop goes on.
                db.insert(table_name, null, values);
            }
        }
        if (cursor != null)
            cursor.close();

    }

    /**
     * Has the same columns as createTagTable, but smsId is UNIQUE, so a second row with the same
     * smsId is rejected and each message appears here at most once.
     */
    public static void createUniqueTagTable(SQLiteDatabase db, String table_name) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + table_name
                + "("
                + "_id INTEGER PRIMARY KEY,"
                + "tagId integer,"
                + "mainTagLabel text,"
                + "typeDisc text,"
                + "smsId integer unique,"
                + "ThreadID integer," + "smsAddr text,"
                + "smsBody text,"
                + "smsDate integer,"
                + "smsRead text,"
                + "type text,"
                + "smsStatus text,"
                + "mmsSubjec text,"
                + "mmsSubjecCharset integer,"
                + "mmsDate integer,"
                + "mmsRead text,"
                + "mmsType text,"
                + "mmsBox text,"
                + "mmsDeliverReport text,"
                + "mmsReadReport text,"
                + "errorType text,"
                + "smsLock integer," + "mmsLock integer," + "smsErrorCode text" + ")");
    }

    /**
     * Here smsId is not unique, so the same message may have several rows, such as rows under
     * different tagId values.
     */
    public static void createTagTable(SQLiteDatabase db, String table_name) throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + table_name
                + "("
                + "_id INTEGER PRIMARY KEY,"
                + "tagId integer,"
                + "mainTagLabel text,"
                + "typeDisc text,"
                + "smsId integer,"
                + "ThreadID integer," + "smsAddr text,"
                + "smsBody text,"
                + "smsDate integer,"
                + "smsRead text,"
                + "type text,"
                + "smsStatus text,"
                + "mmsSubjec text,"
                + "mmsSubjecCharset integer,"
                + "mmsDate integer,"
                + "mmsRead text,"
                + "mmsType text,"
                + "mmsBox text,"
                + "mmsDeliverReport text,"
                + "mmsReadReport text,"
                + "errorType text,"
                + "smsLock integer," + "mmsLock integer," + "smsErrorCode text" + ")");
    }

    /**
     * Inserts a default row for box_type unless a row of that type already exists; existing rows
     * are never changed. With the seeded types, box_type 7 returns at once, while box_type 4 adds
     * one row whose CreateTime is now.
     */
    public static void ensureMessageBox(SQLiteDatabase db, int box_type) {
        // All existing types are loaded, so the check below matches any box_type already present.
        Cursor cInBox = db.query("MessageBoxTable", new String[] { "MessageBoxType" }, null, null,
                null, null, null);
        // Key and value are both the type, so the map acts as a set, and duplicate types in the
        // table collapse into one entry.
        Map<Integer, Integer> cache = new HashMap<Integer, Integer>();
        // A null cursor leaves the map empty, which leads to an insert.
        if (cInBox != null) {
            while (cInBox.moveToNext()) {
                int id = cInBox.getInt(0);
                cache.put(id, id);
            }
            cInBox.close();
        }

        int type = box_type;
        if (cache.containsKey(type)) {
            return;
        }

        { // first time appear
            ContentValues values = new ContentValues(4);
            values.put(TagConstants.boxColumns[1], "");
            values.put(TagConstants.boxColumns[2], type);
            values.put(TagConstants.boxColumns[3], "");
            values.put(TagConstants.boxColumns[4], String.valueOf(-1));
            values.put(TagConstants.boxColumns[5], "false");
            values.put(TagConstants.boxColumns[6], "");
            values.put(TagConstants.boxColumns[7], "false");
            values.put(TagConstants.boxColumns[8], "true");
            values.put(TagConstants.boxColumns[9], "false");
            values.put(TagConstants.boxColumns[10], "");
            values.put(TagConstants.boxColumns[11], "-1");
            values.put(TagConstants.boxColumns[12], "-1");

            // No index is added here because only one row is inserted.
            values.put(TagConstants.boxColumns[13], System.currentTimeMillis());

            db.insert("MessageBoxTable", null, values);

        }
    }

}
