/*
 * A CheckBoxPreference that, once created from XML, takes its title and summary from the chosen
 * language through LangManager.applyAttributes.
 */
package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * CheckBoxPreference whose XML title, summary and dialog texts come from the language chosen in the settings.
 */
public class LangCheckBoxPreference extends CheckBoxPreference {

    /**
     * Created in code without attributes, so its texts stay as the caller sets them.
     */
    public LangCheckBoxPreference(Context context) {
        super(context);
    }

    public LangCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguage(attrs);
    }

    public LangCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyLanguage(attrs);
    }

    private void applyLanguage(AttributeSet attrs) {
        LangManager lm = LangManager.getInstance(getContext());
        if (lm != null) {
            // CheckBoxPreference is not a DialogPreference, so only the title and summary branches
            // apply; nothing changes when LangManager has no resources to offer.
            lm.applyAttributes(this, attrs);
        }
    }
}
