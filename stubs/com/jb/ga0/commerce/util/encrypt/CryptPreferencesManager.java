/*
 * Stand-in for the commerce SDK's CryptPreferencesManager (outside code): a preferences file
 * with put/get/commit. The stand-in keeps the values as they are.
 */
package com.jb.ga0.commerce.util.encrypt;

import android.content.Context;
import android.content.SharedPreferences;

public class CryptPreferencesManager {

    private final SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public CryptPreferencesManager(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
    }

    private SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        return mEditor;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        editor().putInt(key, value);
    }

    public void putLong(String key, long value) {
        editor().putLong(key, value);
    }

    public void putString(String key, String value) {
        editor().putString(key, value);
    }

    public boolean commit() {
        if (mEditor == null) {
            return true;
        }
        boolean ok = mEditor.commit();
        mEditor = null;
        return ok;
    }
}
