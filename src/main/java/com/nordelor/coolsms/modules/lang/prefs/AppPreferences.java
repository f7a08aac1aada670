package com.nordelor.coolsms.modules.lang.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's settings as the language module reads and writes them: the default shared
 * preferences, which the settings screens also write. The chosen language is stored under
 * {@link #KEY_LANGUAGE}.
 */
public class AppPreferences {

    public static final String KEY_LANGUAGE = "pref_key_setting_coolsmslanguage";

    private static AppPreferences sInstance;

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPreferences(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public static AppPreferences getPreferences(Context context) {
        return getInstance(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * The chosen language code ("fr", "zh_CN"); the device's language when none was chosen.
     */
    public String getLanguage() {
        String lang = preferences.getString(KEY_LANGUAGE, null);
        if (lang == null || lang.length() == 0) {
            lang = Locale.getDefault().getLanguage();
        }
        return lang;
    }

    /** Stores the chosen language; null or "" goes back to the device's language. */
    public void setLanguage(String language) {
        preferences.edit().putString(KEY_LANGUAGE, language == null ? "" : language).commit();
    }
}
