package com.nordelor.coolsms.smsinterception.lv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list that drops the item click which the same touch delivers right after a long click, so a
 * long press that starts batch mode does not also open the row.
 */
public class ListViewForClickEvent extends ListView {

    /** A click this soon after the recorded long click belongs to the same touch. */
    private static final long LONG_CLICK_WINDOW_MS = 500;

    private long mLongClickTimeStamp = 0;

    public ListViewForClickEvent(Context context) {
        super(context);
    }

    public ListViewForClickEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewForClickEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setmLongClickTimeStamp(long timeStamp) {
        mLongClickTimeStamp = timeStamp;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        long sinceLongClick = System.currentTimeMillis() - mLongClickTimeStamp;
        if (sinceLongClick >= 0 && sinceLongClick < LONG_CLICK_WINDOW_MS) {
            mLongClickTimeStamp = 0;
            return false;
        }
        return super.performItemClick(view, position, id);
    }
}
