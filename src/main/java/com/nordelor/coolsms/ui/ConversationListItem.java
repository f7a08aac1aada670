/*
 * A RelativeLayout subclass that only forwards the three standard view constructors and adds no
 * behaviour, so layouts can use it as a list-row container.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConversationListItem extends RelativeLayout {
    public ConversationListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationListItem(Context context) {
        super(context);
    }
}
