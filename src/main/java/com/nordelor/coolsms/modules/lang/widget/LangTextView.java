/*
 * Gives a TextView inflated from a layout its texts through LangManager.apply, called with the
 * view and its attributes once the superclass constructor has run.
 */
package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * TextView whose layout text and hint come from the language chosen in the settings.
 */
public class LangTextView extends TextView {

    /**
     * Created in code without attributes, so nothing is applied.
     */
    public LangTextView(Context context) {
        super(context);
    }

    public LangTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguage(attrs);
    }

    public LangTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyLanguage(attrs);
    }

    /**
     * When getInstance returns null, the view keeps the text and hint the superclass read from the
     * layout.
     */
    private void applyLanguage(AttributeSet attrs) {
        LangManager lm = LangManager.getInstance(getContext());
        if (lm != null) {
            lm.apply(this, attrs);
        }
    }
}
