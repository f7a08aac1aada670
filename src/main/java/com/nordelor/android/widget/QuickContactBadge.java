package com.nordelor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The contact badge of lists and headers: the platform's QuickContactBadge under the name the
 * layouts and adapters use.
 */
public class QuickContactBadge extends android.widget.QuickContactBadge {
    public QuickContactBadge(Context context) {
        super(context);
    }

    public QuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
