/*
 * Stand-in for the coin SDK's SharePreferenceManager (outside code: billing, not rebuilt): the
 * SDK's preferences file, shared by the app's processes.
 */
package com.evrotia.commerce.tokencoin.manager;

import android.content.Context;

import com.jb.ga0.commerce.util.encrypt.CryptPreferencesManager;

public class SharePreferenceManager {

    private static final String PREFS = "tokencoin_sdk";
    private static SharePreferenceManager sInstance;
    private final CryptPreferencesManager mPreferencesManager;

    private SharePreferenceManager(Context context) {
        mPreferencesManager = new CryptPreferencesManager(context, PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharePreferenceManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public CryptPreferencesManager getPreferencesManager() {
        return mPreferencesManager;
    }
}
