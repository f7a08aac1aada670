/*
 * Button with no behaviour of its own; its three constructors forward their arguments unchanged to
 * the matching LangButton constructors.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangButton;

public class CustomizedRobotoRegularButton extends LangButton {

    public CustomizedRobotoRegularButton(Context context) {
        super(context);
    }

    public CustomizedRobotoRegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedRobotoRegularButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
