/*
 * Reads the SMS signature stored under one key in the app's default shared preferences. The list
 * overload only changes how an empty stored value comes back.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.MmsApp;

import java.util.ArrayList;

public class SmsSignature {

    /**
     * A null content yields an empty list, which takes the branch that returns the stored text
     * unchanged, even "".
     */
    public static String getSignature(String content) {
        ArrayList<String> contacts = new ArrayList<String>();
        if (content != null)
            contacts.add(content);
        return getSignature(contacts);
    }

    public static String getSignature(ArrayList<String> contacts) {
        boolean singerContact = true;
        String str = null;

        Context context = MmsApp.getApplication();
        // With one or more entries, an empty stored signature becomes null. A null or empty list
        // skips this block and gets the raw stored value below.
        if (contacts != null && contacts.size() > 0) {
            str = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_key_setting_sms_signature", "");
            singerContact = false;

            if (str == null || str.equals("")) {
                str = null;
            }
        }

        if (singerContact) {
            str = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_key_setting_sms_signature", "");
        }

        return str;
    }
}
