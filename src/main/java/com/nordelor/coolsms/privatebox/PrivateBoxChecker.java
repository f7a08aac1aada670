/*
 * Keeps the private numbers as a process-wide, lazily loaded list in sNumbers and mirrors every
 * change to the table by rewriting the table whole. All reads and edits go through numbers(),
 * which fills the cache on first use. Each mutator changes that list in place and then calls
 * save(). Matching uses PhoneNumberUtils.compare, so a stored number also matches other spellings
 * that compare accepts. List access runs under the class monitor, and database work also holds
 * SyncDbHelper.lock, always taken second.
 */
package com.nordelor.coolsms.privatebox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nordelor.coolsms.data.SyncDbHelper;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.List;

/**
 * The private contacts: numbers whose conversations are kept in the private box. They are stored
 * in the PrivateBoxContact table (one phone column) of SyncHelper.db and cached here.
 */
public class PrivateBoxChecker {

    private static final String TABLE = "PrivateBoxContact";

    /**
     * Null until the first successful load; after that it is the one list every method edits.
     */
    private static ArrayList<String> sNumbers;

    private static synchronized ArrayList<String> numbers() {
        if (sNumbers == null) {
            ArrayList<String> loaded = new ArrayList<String>();
            synchronized (SyncDbHelper.lock) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = SyncDbHelper.getInstance().getReadableDatabase();
                    cursor = db.query(TABLE, new String[] {"phone"}, null, null, null, null, "rowid");
                    while (cursor.moveToNext()) {
                        String n = cursor.getString(0);
                        // Blank rows are skipped and spaces trimmed, so the cache holds only
                        // trimmed, non-empty numbers.
                        if (n != null && n.trim().length() > 0) {
                            loaded.add(n.trim());
                        }
                    }
                    // Cached only after the whole cursor was read.
                    sNumbers = loaded;
                } catch (Exception e) {
                    Loger.e("PrivateBoxChecker", "load failed", e);
                    // A failed load returns the partial list without caching it, so the next call
                    // reads the table again.
                    return loaded;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return sNumbers;
    }

    /** Writes the cached numbers back to the table. */
    private static synchronized void save() {
        // Nothing loaded means nothing to write; this also keeps a failed load from wiping the
        // table.
        if (sNumbers == null) {
            return;
        }
        synchronized (SyncDbHelper.lock) {
            SQLiteDatabase db = null;
            try {
                db = SyncDbHelper.getInstance().getWritableDatabase();
                // Delete-then-insert in one transaction: if any step throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back to the old
                // rows.
                db.beginTransaction();
                db.delete(TABLE, null, null);
                // Rows are inserted in list order, which the rowid ordering of the load reproduces
                // next time.
                for (String n : numbers()) {
                    ContentValues values = new ContentValues();
                    values.put("phone", n);
                    db.insert(TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Loger.e("PrivateBoxChecker", "save failed", e);
            } finally {
                // inTransaction guards endTransaction when beginTransaction itself threw; db stays
                // null when getWritableDatabase threw.
                if (db != null && db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }
    }

    public static synchronized int countContacts() {
        return numbers().size();
    }

    /** A copy of the private numbers, in the order they were added. */
    public static synchronized ArrayList<String> getContacts() {
        return new ArrayList<String>(numbers());
    }

    public static ArrayList<String> getNumbers() {
        return getContacts();
    }

    public static ArrayList<String> listNumbers() {
        return getContacts();
    }

    /** Replaces the private numbers with the given ones. */
    public static synchronized void setContacts(List<String> contacts) {
        // Clears the shared cache in place, then refills it through addNumber, which trims and
        // drops blanks; duplicates in contacts are kept, unlike in flagPrivate.
        numbers().clear();
        if (contacts != null) {
            for (String n : contacts) {
                addNumber(n);
            }
        }
        save();
    }

    public static synchronized void clearContacts() {
        numbers().clear();
        save();
    }

    public static synchronized boolean contains(String number) {
        // Null or empty input is never private.
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        for (String n : numbers()) {
            if (PhoneNumberUtils.compare(n, number)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPrivate(String number) {
        return contains(number);
    }

    public static boolean isPrivateNumber(String number) {
        return contains(number);
    }

    public static boolean isPrivateBox(String number) {
        return contains(number);
    }

    public static boolean isPrivateBoxAddress(String address) {
        return contains(address);
    }

    public static boolean isPrivateBoxAddress(byte[] address) {
        return address != null && contains(new String(address));
    }

    /** Adds the numbers of the given entries (numbers, separated by ',' or ';' when several). */
    public static synchronized void flagPrivate(List entries) {
        if (entries == null) {
            return;
        }
        for (Object entry : entries) {
            for (String n : split(entry)) {
                // Numbers already present by PhoneNumberUtils.compare are not added a second time.
                if (!contains(n)) {
                    addNumber(n);
                }
            }
        }
        save();
    }

    /** Removes the numbers of the given entries from the private numbers. */
    public static synchronized void flagPublic(List entries) {
        if (entries == null) {
            return;
        }
        for (Object entry : entries) {
            for (String n : split(entry)) {
                // Walks backwards so that removing index i does not shift entries still to check;
                // every stored number matching n is removed, not only the first.
                for (int i = numbers().size() - 1; i >= 0; i--) {
                    if (PhoneNumberUtils.compare(numbers().get(i), n)) {
                        numbers().remove(i);
                    }
                }
            }
        }
        save();
    }

    private static void addNumber(String number) {
        if (number != null && number.trim().length() > 0) {
            numbers().add(number.trim());
        }
    }

    /**
     * toString() lets a list of any objects be passed; a null entry yields no numbers.
     */
    private static List<String> split(Object entry) {
        List<String> result = new ArrayList<String>();
        if (entry == null) {
            return result;
        }
        // For example "555 1234, 555 9876;" gives "555 1234" and "555 9876"; blank pieces are
        // dropped.
        for (String n : entry.toString().split("[,;]")) {
            if (n.trim().length() > 0) {
                result.add(n.trim());
            }
        }
        return result;
    }
}
