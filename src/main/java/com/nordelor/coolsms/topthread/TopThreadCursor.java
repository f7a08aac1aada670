/*
 * Adds a virtual integer column named gosmsCursorID to a MergedCursor. Both index lookups map that
 * name to the fixed index 0xfffe, and getInt answers that index from the threadIds array instead
 * of the underlying cursors. Every other column goes to the superclass.
 */
package com.nordelor.coolsms.topthread;

import android.database.Cursor;

import com.nordelor.coolsms.data.MergedCursor;

public class TopThreadCursor extends MergedCursor {

    private int[] threadIds;
    
    public TopThreadCursor(Cursor[] cursors, int[] order, int[] threadIds) {
        super(cursors, order);
        this.threadIds = threadIds;
    }
    
    @Override
    public int getColumnIndex(String columnName) {
        if(columnName.contentEquals("gosmsCursorID")) {
            return 0xfffe;
        } else {
            return super.getColumnIndex(columnName);
        }
    }
    
    @Override
    public int getColumnIndexOrThrow(String columnName) {
        if(columnName.contentEquals("gosmsCursorID")) {
            return 0xfffe;
        } else {
            return super.getColumnIndexOrThrow(columnName);
        }
    }
    
    @Override
    public int getInt(int columnIndex) {
        // threadIds is indexed by the inherited activeIndex, so it needs an entry for each value
        // activeIndex can take; -1 yields -1.
        if(columnIndex == 0xfffe) {
            if (activeIndex == -1) {
                return -1;
            }
            return threadIds[activeIndex];
        } else {
            return super.getInt(columnIndex);
        }
    }

}
