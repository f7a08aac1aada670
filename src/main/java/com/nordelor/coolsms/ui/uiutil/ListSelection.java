package com.nordelor.coolsms.ui.uiutil;

import android.util.SparseBooleanArray;
import android.widget.ListView;

/**
 * Ids of the rows checked in a multiple-choice ListView.
 */
public class ListSelection {

    /** The ids of the checked rows, in list order; empty when none is checked. */
    public static long[] getCheckedIds(ListView listView) {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        if (checked == null) {
            return new long[0];
        }
        int count = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                count++;
            }
        }
        long[] ids = new long[count];
        int n = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                ids[n++] = listView.getItemIdAtPosition(checked.keyAt(i));
            }
        }
        return ids;
    }

    public static long[] getSelectedIds(ListView listView) {
        return getCheckedIds(listView);
    }

    public static long[] getCheckedItemIds(ListView listView) {
        return getCheckedIds(listView);
    }
}
