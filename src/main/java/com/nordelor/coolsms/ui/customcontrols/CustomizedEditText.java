/*
 * Edit field that adds nothing to LangEditText; each of its three constructors hands its arguments
 * to the matching superclass constructor.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangEditText;

public class CustomizedEditText extends LangEditText {

    public CustomizedEditText(Context context) {
        super(context);
    }

    public CustomizedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
