/*
 * Host stand-in (not part of the app): shared SQL helpers for the SQLite-backed stand-ins of the
 * platform's Telephony (sms, mms, mms-sms) and Contacts providers, which Robolectric lacks.
 * Gives the SQL function PHONE_NUMBERS_EQUAL(a, b) that the platform providers register, as a
 * rewrite onto a one-argument number key function.
 */
package com.nordelor.host;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HostSql {
    /** Digits compared from the end of a phone number, as the platform's loose comparison does. */
    static final int MIN_MATCH = 7;

    private static final String ARG = "(\\?|'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*)";
    private static final Pattern PHONE_EQUALS = Pattern.compile(
            "PHONE_NUMBERS_EQUAL\\s*\\(\\s*" + ARG + "\\s*,\\s*" + ARG + "\\s*(?:,\\s*[01]\\s*)?\\)",
            Pattern.CASE_INSENSITIVE);

    private HostSql() {
    }

    /** Registers the number key function on a connection; called from onConfigure. */
    static void registerFunctions(SQLiteDatabase db) {
        db.setCustomScalarFunction("HOST_NUMBER_KEY", HostSql::numberKey);
        db.setCustomScalarFunction("HOST_DIGITS", HostSql::digits);
    }

    /** The digits of a number, for substring matching of typed digits. */
    static String digits(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The key two addresses share when they are the same number (or the same e-mail address). */
    static String numberKey(String address) {
        if (address == null) {
            return null;
        }
        if (address.indexOf('@') >= 0) {
            return address.trim().toLowerCase(Locale.ROOT);
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() == 0) {
            return address.trim();
        }
        return digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits.toString();
    }

    static boolean numbersEqual(String a, String b) {
        String ka = numberKey(a);
        return ka != null && ka.equals(numberKey(b));
    }

    /** Rewrites PHONE_NUMBERS_EQUAL(x, y) in a selection into a comparison of number keys. */
    static String rewrite(String selection) {
        if (selection == null || selection.toUpperCase(Locale.ROOT).indexOf("PHONE_NUMBERS_EQUAL") < 0) {
            return selection;
        }
        Matcher m = PHONE_EQUALS.matcher(selection);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    "(HOST_NUMBER_KEY(" + m.group(1) + ") = HOST_NUMBER_KEY(" + m.group(2) + "))"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    static Set<String> set(String... names) {
        Set<String> s = new HashSet<>();
        Collections.addAll(s, names);
        return s;
    }

    static String join(String[] cols) {
        return TextUtils.join(", ", cols);
    }

    static String orDefault(String sortOrder, String dflt) {
        return TextUtils.isEmpty(sortOrder) ? dflt : sortOrder;
    }
}
