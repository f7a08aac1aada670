package com.nordelor.coolsms.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application-wide objects handed to the components that inject them.
 */
public class AppComponent {

    private final Context context;

    public AppComponent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The app's common preferences, as the preferences module provides them. */
    public SharedPreferences getPreferences() {
        return com.nordelor.coolsms.preference.PreferencesModule_ProvideSharedPreferencesFactory
                .create(new com.nordelor.coolsms.preference.PreferencesModule(
                        (android.app.Application) context.getApplicationContext())).get();
    }
}
