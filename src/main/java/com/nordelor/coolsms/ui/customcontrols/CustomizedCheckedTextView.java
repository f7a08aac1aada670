/*
 * Checked text view with no behaviour of its own; its three constructors forward their arguments
 * unchanged to the matching LangCheckedTextView constructors.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangCheckedTextView;

public class CustomizedCheckedTextView extends LangCheckedTextView {

    public CustomizedCheckedTextView(Context context) {
        super(context);
    }

    public CustomizedCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
