/*
 * Button that adds nothing to LangButton; each of its three constructors hands its arguments to
 * the matching superclass constructor.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangButton;

public class CustomizedButton extends LangButton {

    public CustomizedButton(Context context) {
        super(context);
    }

    public CustomizedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
