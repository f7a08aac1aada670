/*
 * Stores per-contact notification settings in two SQLite tables. One table holds contact rows (id,
 * name, phone), and the other holds key/value rows tied to a contact id. loadData joins the tables
 * on a phone and copies every matching pair into a Properties. save uses the first phone to decide
 * whether to insert new contact rows with a fresh id plus all pairs, or to replace the pairs of
 * the existing contact. Both public methods hold SyncDbHelper.lock for the whole operation and
 * close the helper from SyncDbHelper.getInstance() when done. The private helpers take the already
 * opened database and run inside that lock.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordelor.coolsms.data.SyncDbHelper;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class NotifyDbStore {
    /**
     * Returns true when the query ran and gave a cursor, even if no row matched. props is filled
     * in place, and a stored key replaces any same-named entry already in it. A null props or
     * phone returns false without touching the database.
     */
    public boolean loadData(Properties props, String phone) {
        synchronized (SyncDbHelper.lock) {
            if (props != null && phone != null) {
                SQLiteOpenHelper helper = null;
                Cursor cr = null;

                boolean rlt;
                try {
                    helper = SyncDbHelper.getInstance();
                    SQLiteDatabase db = helper.getReadableDatabase();
                    // The id=contact_id condition keeps only data rows of contacts whose phone
                    // matches. If several contact rows match, all their pairs land in props, and
                    // later rows overwrite earlier keys.
                    String sql = "select NotifyDataTable.data_key,NotifyDataTable.data_value from NotifyDataTable,NotifyContactTable where " + PackageUtil.buildPhoneSelection("NotifyContactTable.phone", phone) + " and NotifyContactTable.id=NotifyDataTable.contact_id";
                    cr = db.rawQuery(sql, (String[]) null);
                    String key;
                    String value;
                    if (cr != null) {
                        for (boolean hasVal = cr.moveToFirst(); hasVal; hasVal = cr.moveToNext()) {
                            key = cr.getString(0);
                            value = cr.getString(1);
                            props.put(key, value);
                        }
                    } else {
                        rlt = false;
                        return rlt;
                    }
                } catch (Exception e) {
                    Loger.e("zyp", "", e);
                    return false;
                } finally {
                    // The finally block also runs on the early returns inside try, so the cursor
                    // and helper are closed on every path.
                    if (cr != null) {
                        cr.close();
                    }

                    if (helper != null) {
                        helper.close();
                    }

                }

                rlt = true;
                return rlt;
            } else {
                return false;
            }
        }
    }

    /**
     * Only phones.get(0) decides between insert and update. On insert, names is read at the same
     * indexes as phones, so it must be at least as long. Any exception, including get(0) on an
     * empty list, makes this return false.
     */
    public boolean save(Properties props, ArrayList names, ArrayList phones) {
        synchronized (SyncDbHelper.lock) {
            if (names != null && props != null && phones != null) {
                SQLiteOpenHelper helper = null;

                boolean rlt;
                try {
                    helper = SyncDbHelper.getInstance();
                    SQLiteDatabase db = helper.getWritableDatabase();
                    if (!this.hasContact(db, (String) phones.get(0))) {
                        this.insertContact(db, props, names, phones);
                    } else {
                        this.updateContact(db, props, names, phones);
                    }

                    // The finally block still closes the helper after this return.
                    return true;
                } catch (Exception e) {
                    Loger.e("zyp", "", e);
                } finally {
                    if (helper != null) {
                        helper.close();
                    }

                }

                rlt = false;
                return rlt;
            } else {
                return false;
            }
        }
    }

    /**
     * True when at least one contact row matches the phone. A null phone gives false without
     * running a query.
     */
    private boolean hasContact(SQLiteDatabase db, String phone) {
        boolean rlt = false;
        if (phone != null) {
            String sql = "select count(*) from NotifyContactTable where " + PackageUtil.buildPhoneSelection("phone", phone);
            Cursor cr = db.rawQuery(sql, (String[]) null);
            if (cr != null) {
                if (cr.moveToFirst()) {
                    int val = cr.getInt(0);
                    if (val > 0) {
                        rlt = true;
                    }
                }

                cr.close();
            }
        }
        return rlt;
    }

    /**
     * The new id is one above the current maximum; for example, with ids 0 to 4 present, every row
     * inserted here gets id 5.
     */
    private void insertContact(SQLiteDatabase db, Properties props, ArrayList names, ArrayList phones) {
        int maxId = -1;
        String sql = "select max(id) from NotifyContactTable";
        Cursor cr = db.rawQuery(sql, (String[]) null);
        if (cr != null) {
            if (cr.moveToFirst()) {
                maxId = cr.getInt(0);
            }

            cr.close();
        }

        ++maxId;

        // Each phone gets its own contact row, but all rows share maxId, so one id stands for the
        // whole group of numbers and their settings.
        for (int i = 0; i < phones.size(); ++i) {
            sql = "insert into NotifyContactTable values(?,?,?)";
            db.execSQL(sql, new Object[]{maxId, (String) names.get(i), (String) phones.get(i)});
        }

        // propertyNames also yields keys from the Properties' own defaults chain, so those are
        // stored too.
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = props.getProperty(key);
            sql = "insert into NotifyDataTable values(?,?,?)";
            db.execSQL(sql, new Object[]{maxId, key, val});
        }

    }

    /**
     * Only the settings rows are rewritten; names and the stored phones stay as they were. If no
     * row matches phones.get(0), id stays -1 and nothing is written.
     */
    private void updateContact(SQLiteDatabase db, Properties props, ArrayList names, ArrayList phones) {
        int id = -1;
        String sql = "select id from NotifyContactTable where " + PackageUtil.buildPhoneSelection("phone", (String) phones.get(0));
        Cursor cr = db.rawQuery(sql, (String[]) null);
        if (cr != null) {
            if (cr.moveToFirst()) {
                id = cr.getInt(0);
            }

            cr.close();
        }

        if (id != -1) {
            // Deleting every old pair before reinserting makes the stored pairs match props
            // exactly, so keys missing from props are dropped.
            sql = "delete from NotifyDataTable where contact_id=" + id;
            db.execSQL(sql);
            Enumeration keys = props.propertyNames();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String val = props.getProperty(key);
                sql = "insert into NotifyDataTable values(?,?,?)";
                db.execSQL(sql, new Object[]{id, key, val});
            }
        }

    }
}
