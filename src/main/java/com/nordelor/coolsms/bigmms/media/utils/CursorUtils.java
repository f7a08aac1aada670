/*
 * Reads a column by name from a cursor; getColumnIndex returns -1 for an absent column, which
 * yields null or 0 instead of an exception.
 */
package com.nordelor.coolsms.bigmms.media.utils;

import android.database.Cursor;

/**
 * Reads a column by name; a missing column gives null or 0.
 */
public class CursorUtils {

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }
}
