/*
 * Presents several child cursors as one cursor whose rows are the children's rows laid end to end
 * in array order, with null entries skipped. Each move finds the child that owns the requested
 * position and moves it, and every getter then reads from that active child. A parallel array of
 * source ids lets callers read which child a row came from through the virtual "dbSrc" column.
 * Closing, deactivating, requerying and observer registration are passed on to the non-null
 * children, and a data change in any child resets the merged position to -1.
 */
package com.nordelor.coolsms.data;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

public class MergedCursor extends AbstractCursor {
    private Cursor activeCursor = null;
    protected int activeIndex = -1;
    private Cursor[] cursors = null;
    /**
     * Parallel to cursors: sourceIds[i] is the value reported for "dbSrc" while cursors[i] is the
     * active child.
     */
    private int[] sourceIds;

    /**
     * Registered on every non-null child, so that a change in any child drops the merged position,
     * since the child's own position no longer matches it.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPos = -1;
        }

        @Override
        public void onInvalidated() {
            mPos = -1;
        }
    };

    /**
     * The cursors array must have at least one entry because cursors[0] is read directly; until
     * the first move, getters read from that first entry.
     */
    public MergedCursor(Cursor[] s, int[] ids) {
        sourceIds = ids;
        activeIndex = 0;
        cursors = s;
        activeCursor = cursors[0];
        for (int i = 0; i < cursors.length; i++) {
            if (cursors[i] != null)
                cursors[i].registerDataSetObserver(observer);
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                count += cursors[i].getCount();
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        activeIndex = -1;
        int start_index = 0;
        for (int i = 0, cnt = cursors.length; i < cnt; i++) {
            if (cursors[i] != null) {
                int end_index = start_index + cursors[i].getCount();
                if (newPosition < end_index) {
                    activeCursor = cursors[i];
                    activeIndex = i;
                    break;
                }
                start_index = end_index;
            }
        }
        return (activeIndex != -1 && activeCursor != null) ? activeCursor
                .moveToPosition(newPosition - start_index) : false;
    }

    @Override
    public int getColumnIndex(String columnName) {
        // "dbSrc" is answered with the sentinel index that getInt recognises. Other names go
        // through AbstractCursor, which searches getColumnNames of the active child, so an index
        // is only consistent across children that share the same column order.
        if (columnName.contentEquals("dbSrc")) {
            return 0xffff;
        }
        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        if (columnName.contentEquals("dbSrc")) {
            return 0xffff;
        }
        return super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getString(int column) {
        return activeCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return activeCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        // 0xffff is the virtual "dbSrc" column holding the source id of the active cursor
        if (column == 0xffff) {
            // After a failed move activeIndex is -1, so the column reads -1 instead of a source
            // id.
            return (activeIndex != -1) ? sourceIds[activeIndex] : -1;
        }
        return activeCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return activeCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return activeCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return activeCursor.getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        return activeCursor.isNull(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return activeCursor.getBlob(column);
    }

    @Override
    public String[] getColumnNames() {
        // When the active entry is null, an empty column list is returned instead of delegating.
        return (activeCursor != null) ? activeCursor.getColumnNames()
                : new String[0];
    }

    @Override
    public void deactivate() {
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                cursors[i].deactivate();
        }
        super.deactivate();
    }

    @Override
    public void close() {
        int cnt = cursors.length;
        // Each non-null child is closed first, and only then does AbstractCursor's own close run.
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                cursors[i].close();
        }
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                cursors[i].registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                cursors[i].unregisterContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                cursors[i].registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null)
                cursors[i].unregisterDataSetObserver(observer);
        }
    }

    @Override
    public boolean requery() {
        // Stops at the first child whose requery fails and returns false. Children earlier in the
        // array have already been requeried by then, and later ones are left untouched.
        boolean result = false;
        int cnt = cursors.length;
        for (int i = 0; i < cnt; i++) {
            if (cursors[i] != null && !cursors[i].requery())
                return result;
        }
        result = true;
        return result;
    }
}
