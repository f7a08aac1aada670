/*
 * Text view that adds nothing to CustomizedTextView; each of its three constructors passes its
 * arguments straight to the matching superclass constructor.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

public class CustomizedRobotoThinTextView extends CustomizedTextView {

    public CustomizedRobotoThinTextView(Context context) {
        super(context);
    }

    public CustomizedRobotoThinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedRobotoThinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
