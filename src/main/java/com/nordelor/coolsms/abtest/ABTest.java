package com.nordelor.coolsms.abtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.app.AppBaseApplication;

import java.util.Random;

/**
 * A/B test group of this installation: drawn once at random ("a" or "b") and kept in the
 * preferences; the statistics report it.
 */
public class ABTest {

    private static final String PREF_KEY_USER = "pref_key_abtest_user";
    private static final String[] GROUPS = { "a", "b" };

    private static ABTest sInstance;

    private final String user;

    private ABTest(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String u = sp.getString(PREF_KEY_USER, null);
        if (u == null) {
            u = GROUPS[new Random().nextInt(GROUPS.length)];
            sp.edit().putString(PREF_KEY_USER, u).commit();
        }
        user = u;
    }

    public static synchronized ABTest getInstance() {
        if (sInstance == null) {
            sInstance = new ABTest(AppBaseApplication.getInstance());
        }
        return sInstance;
    }

    /** The group of this installation. */
    public String getUser() {
        return user;
    }
}
