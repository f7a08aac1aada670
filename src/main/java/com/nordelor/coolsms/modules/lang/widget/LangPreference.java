/*
 * Gives a Preference inflated from XML its texts from the shared LangManager, which is handed the
 * preference and its attributes after the superclass constructor has read them.
 */
package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Preference whose XML title, summary and dialog texts come from the language chosen in the settings.
 */
public class LangPreference extends Preference {

    /**
     * Built in code with no attributes, so no language is applied.
     */
    public LangPreference(Context context) {
        super(context);
    }

    public LangPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguage(attrs);
    }

    public LangPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyLanguage(attrs);
    }

    /**
     * getContext() works here because the superclass constructor has run; when getInstance returns
     * null, the texts the superclass read from XML stay as they are.
     */
    private void applyLanguage(AttributeSet attrs) {
        LangManager lm = LangManager.getInstance(getContext());
        if (lm != null) {
            lm.applyAttributes(this, attrs);
        }
    }
}
