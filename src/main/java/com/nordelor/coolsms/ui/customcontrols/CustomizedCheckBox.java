/*
 * Check box that adds nothing to LangCheckBox; each of its three constructors hands its arguments
 * to the matching superclass constructor.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangCheckBox;

public class CustomizedCheckBox extends LangCheckBox {

    public CustomizedCheckBox(Context context) {
        super(context);
    }

    public CustomizedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
