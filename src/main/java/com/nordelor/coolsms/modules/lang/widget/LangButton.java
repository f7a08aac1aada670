/*
 * A Button that, after normal inflation, replaces its layout text and hint with those of the
 * chosen language through LangManager.
 */
package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Button whose layout text and hint come from the language chosen in the settings.
 */
public class LangButton extends Button {

    /**
     * Built without attributes, so no language text is applied.
     */
    public LangButton(Context context) {
        super(context);
    }

    public LangButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguage(attrs);
    }

    public LangButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyLanguage(attrs);
    }

    private void applyLanguage(AttributeSet attrs) {
        // Before LangManager.init there is no instance, and the button keeps the text it was
        // inflated with.
        LangManager lm = LangManager.getInstance(getContext());
        if (lm != null) {
            lm.apply(this, attrs);
        }
    }
}
