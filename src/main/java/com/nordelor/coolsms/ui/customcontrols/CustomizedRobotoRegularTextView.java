/*
 * Text view with no behaviour of its own; its three constructors forward their arguments unchanged
 * to the matching CustomizedTextView constructors.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

public class CustomizedRobotoRegularTextView extends CustomizedTextView {

    public CustomizedRobotoRegularTextView(Context context) {
        super(context);
    }

    public CustomizedRobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedRobotoRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
