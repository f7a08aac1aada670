/*
 * Base text view for the search snippet and the Roboto-named text views in this package; it adds
 * nothing to LangTextView, and its three constructors forward their arguments unchanged.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.widget.LangTextView;

public class CustomizedTextView extends LangTextView {

    public CustomizedTextView(Context context) {
        super(context);
    }

    public CustomizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
