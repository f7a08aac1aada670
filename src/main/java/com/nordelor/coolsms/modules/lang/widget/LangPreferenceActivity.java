package com.nordelor.coolsms.modules.lang.widget;

import android.content.Context;
import android.preference.PreferenceActivity;

import com.nordelor.coolsms.modules.lang.manager.LangManager;

/**
 * Base of the app's settings screens: a PreferenceActivity whose resources show the language
 * chosen in the settings. The empty hooks are for subclasses.
 */
public class LangPreferenceActivity extends PreferenceActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        LangManager lm = LangManager.getInstance(newBase);
        super.attachBaseContext(lm != null ? lm.wrapContext(newBase) : newBase);
    }

    protected void setPreferenceTitles() {
    }

    protected void applyTheme() {
    }
}
