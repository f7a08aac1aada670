package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Base of the edit-text preferences: a DialogPreference whose XML title, summary and dialog texts come from the language chosen in the settings.
 */
public class LangEditTextPreference extends DialogPreference {

    public LangEditTextPreference(Context context) {
        super(context);
    }

    public LangEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguage(attrs);
    }

    public LangEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyLanguage(attrs);
    }

    private void applyLanguage(AttributeSet attrs) {
        LangManager lm = LangManager.getInstance(getContext());
        if (lm != null) {
            lm.applyAttributes(this, attrs);
        }
    }
}
