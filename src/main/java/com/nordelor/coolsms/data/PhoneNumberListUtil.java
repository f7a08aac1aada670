/*
 * Compares two semicolon-separated phone number lists for the same numbers in any order.
 */
package com.nordelor.coolsms.data;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberListUtil {
    public static List numbers = new ArrayList();

    /**
     * Two nulls count as equal and one null as different; otherwise the entry counts must agree
     * and every entry of list1 must match some entry of list2 under PhoneNumberUtils.compare, so
     * "111;222" equals "222;111".
     */
    public static boolean isSameNumberList(String list1, String list2) {
        if ((list1 == null) && (list2 == null))
            return true;
        if ((list1 == null) || (list2 == null))
            return false;
        if (list1.equals(list2))
            return true;
        String[] s1 = TextUtils.split(list1, ";");
        String[] s2 = TextUtils.split(list2, ";");
        if (s1.length == s2.length) {
            for (String str1 : s1) {
                boolean isMatch = false;
                for (String str2 : s2)
                    if (PhoneNumberUtils.compare(str1, str2)) {
                        isMatch = true;
                        break;
                    }
                if (!isMatch)
                    return false;
            }
            return true;
        }
        return false;
    }
}
