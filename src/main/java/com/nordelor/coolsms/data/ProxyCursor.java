/*
 * Exposes the rows of a MessageGroupCursor through the Cursor interface. The count comes from
 * getMessageCount, and each value getter delegates to the cursor that getCursorForGroup returns
 * for the current position mPos. When no cursor comes back for a position, getters return fixed
 * fallbacks (null, -1, true for isNull, an empty column list), and the column lookups defer to
 * AbstractCursor. The wrapped cursor feeds requery, which rebuilds the groups from it, and is
 * closed with this cursor. Content observers are registered on notifyUri through the context's
 * ContentResolver.
 */
package com.nordelor.coolsms.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

public class ProxyCursor extends AbstractCursor {

    private ContentObserver observer;
    private Context context;
    private MessageGroupCursor messageGroups;
    private Uri notifyUri;
    private Cursor cursor;

    public ProxyCursor(Context androidContext, MessageGroupCursor message, Cursor cursor,
            Uri notifyUri) {
        context = androidContext;
        messageGroups = message;
        this.notifyUri = notifyUri;
        this.cursor = cursor;
    }

    public int getCount() {
        return messageGroups.getMessageCount();
    }

    public String[] getColumnNames() {
        // Returns an empty array rather than null when there is no group cursor for the position.
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getColumnNames();
        else
            return new String[0];
    }

    public String getString(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getString(column);
        else
            return null;
    }

    public short getShort(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getShort(column);
        else
            return -1;
    }

    public int getInt(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getInt(column);
        else
            return -1;
    }

    public long getLong(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getLong(column);
        else
            return -1L;
    }

    public float getFloat(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getFloat(column);
        else
            return -1F;
    }

    public double getDouble(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getDouble(column);
        else
            return -1.0D;
    }

    /**
     * Falls back to the base class, which derives the count from getColumnNames().
     */
    public int getColumnCount() {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getColumnCount();
        else
            return super.getColumnCount();
    }

    public int getColumnIndex(String s) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getColumnIndex(s);
        else
            return super.getColumnIndex(s);
    }

    public int getColumnIndexOrThrow(String s) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getColumnIndexOrThrow(s);
        else
            return super.getColumnIndexOrThrow(s);
    }

    public String getColumnName(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.getColumnName(column);
        else
            return super.getColumnName(column);
    }

    public boolean isNull(int column) {
        Cursor c = messageGroups.getCursorForGroup(mPos);
        if (c != null)
            return c.isNull(column);
        else
            return true;
    }

    /**
     * Returns false without touching the groups when the cursor is closed or its own requery
     * fails. Groups are reloaded before super.requery(), so the base class resets against the new
     * rows.
     */
    public boolean requery() {
        boolean rez = false;
        if (cursor != null) {
            rez = cursor.requery();
            if (rez) {
                messageGroups.loadGroups(cursor);
                super.requery();
            }
        }
        return rez;
    }

    /**
     * With a null notifyUri nothing is registered. The true argument also reports changes to URIs
     * beneath notifyUri. Only the latest observer is remembered.
     */
    public void registerContentObserver(ContentObserver observer) {
        ContentResolver contentResolver = context.getContentResolver();
        if (notifyUri == null) {
            this.observer = null;
        } else {
            contentResolver.registerContentObserver(notifyUri, true, observer);
            this.observer = observer;
        }
    }

    /**
     * Skips the resolver when no observer was remembered as registered. The field is cleared in
     * every case.
     */
    public void unregisterContentObserver(ContentObserver observer) {
        if (this.observer != null) {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.unregisterContentObserver(observer);
        }
        this.observer = null;
    }

    /**
     * The observer is released before the cursor. Nulling the cursor keeps a second close from
     * closing it again.
     */
    public void close() {
        unregisterContentObserver(observer);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.close();
    }
}
