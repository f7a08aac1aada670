/*
 * Text view that adds nothing to CustomizedTextView; each of its three constructors hands its
 * arguments to the matching superclass constructor.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

public class CustomizedRobotoLightTextView extends CustomizedTextView {

    public CustomizedRobotoLightTextView(Context context) {
        super(context);
    }

    public CustomizedRobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedRobotoLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
