package com.nordelor.coolsms.ui.preference.notification;

import com.nordelor.coolsms.util.PhoneNumberChecker;

import java.util.List;

/**
 * Number checks and contact summaries for the per-contact notification settings and the private
 * box.
 */
public class PhoneNumberValidator {

    public static boolean isValid(String number) {
        return PhoneNumberChecker.isPhoneNumber(number);
    }

    /** Joins the non-empty names with ", "; null when there is none. */
    public static String buildContactSummary(List names) {
        if (names == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object name : names) {
            if (name == null || name.toString().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name.toString());
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
