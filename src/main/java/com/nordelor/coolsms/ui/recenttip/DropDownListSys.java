package com.nordelor.coolsms.ui.recenttip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The one-column list of recent contacts that the recent-contact popup shows under the recipients
 * editor.
 */
public class DropDownListSys extends GridView {

    public DropDownListSys(Context context) {
        super(context);
    }

    public DropDownListSys(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropDownListSys(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
