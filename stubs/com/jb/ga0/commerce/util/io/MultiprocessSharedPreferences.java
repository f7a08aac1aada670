/*
 * Stand-in for the commerce SDK's MultiprocessSharedPreferences (outside code): hands on to the
 * platform's SharedPreferences opened with MODE_MULTI_PROCESS.
 */
package com.jb.ga0.commerce.util.io;

import android.content.Context;
import android.content.SharedPreferences;

public class MultiprocessSharedPreferences {

    @SuppressWarnings("deprecation")
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode | Context.MODE_MULTI_PROCESS);
    }
}
