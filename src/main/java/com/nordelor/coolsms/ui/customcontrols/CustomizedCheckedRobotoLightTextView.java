/*
 * Checked text view that adds nothing to LangCheckedTextView; each of its three constructors
 * passes its arguments straight to the matching superclass constructor.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangCheckedTextView;

public class CustomizedCheckedRobotoLightTextView extends LangCheckedTextView {

    public CustomizedCheckedRobotoLightTextView(Context context) {
        super(context);
    }

    public CustomizedCheckedRobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedCheckedRobotoLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
