/*
 * Accepts a string as a phone number when it has at least one digit and otherwise holds only
 * spaces, parentheses, hyphens, dots, slashes, and a plus sign in the first position.
 */
package com.nordelor.coolsms.util;

public class PhoneNumberChecker {

    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        int len = number.length();
        int digitCnt = 0;
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c)) {
                digitCnt++;
            } else if (" ()-./".indexOf(c) < 0) {
                // "+1 (555) 010-0000" passes, "1+2" fails at the plus sign, and "()-" fails
                // because it has no digits. Character.isDigit also counts non-ASCII digits.
                if (c != '+' || i != 0) {
                    return false;
                }
            }
        }

        return digitCnt != 0;
    }
}
