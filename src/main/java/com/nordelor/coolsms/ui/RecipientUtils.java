package com.nordelor.coolsms.ui;

import android.text.TextUtils;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.util.RecipientEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on the addresses typed into the recipients editor (a list of address strings): a phone
 * number is valid for SMS and MMS, an e-mail address for MMS only.
 */
public class RecipientUtils {

    public static boolean isValidAddress(String address, boolean isMms) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        String a = address.trim();
        return Telephony.Mms.isPhoneNumber(a) || (isMms && Telephony.Mms.isEmailAddress(a));
    }

    /** Some recipient cannot be reached this way. */
    public static boolean hasInvalidRecipient(List recipients, boolean isMms) {
        if (recipients == null) {
            return false;
        }
        for (Object r : recipients) {
            if (!isValidAddress(String.valueOf(r), isMms)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list still holds a recipient that can be reached, next to any that cannot: the message
     * can be tried, or is worth keeping.
     */
    public static boolean hasInvalid(List recipients, boolean isMms) {
        if (recipients == null) {
            return false;
        }
        for (Object r : recipients) {
            if (isValidAddress(String.valueOf(r), isMms)) {
                return true;
            }
        }
        return false;
    }

    /** The recipients that cannot be reached, joined by ", ". */
    public static String getInvalidRecipients(List recipients, boolean isMms) {
        StringBuilder sb = new StringBuilder();
        if (recipients != null) {
            for (Object r : recipients) {
                String a = String.valueOf(r);
                if (!isValidAddress(a, isMms)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(a);
                }
            }
        }
        return sb.toString();
    }

    public static boolean containsEmail(List<String> recipients) {
        if (recipients != null) {
            for (String r : recipients) {
                if (Telephony.Mms.isEmailAddress(r)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Several recipients can share one conversation (normal mode) only as one MMS, which an e-mail
     * recipient requires anyway.
     */
    public static boolean canUseNormalMode(List<String> recipients) {
        return containsEmail(recipients);
    }

    /** All recipients are phone numbers, or all are e-mail addresses. */
    public static boolean isSingleType(List recipients) {
        if (recipients == null || recipients.isEmpty()) {
            return true;
        }
        boolean firstEmail = Telephony.Mms.isEmailAddress(String.valueOf(recipients.get(0)));
        for (Object r : recipients) {
            if (Telephony.Mms.isEmailAddress(String.valueOf(r)) != firstEmail) {
                return false;
            }
        }
        return true;
    }

    public static NumberList toNumberList(List<String> recipients) {
        return NumberList.fromList(recipients, false);
    }

    /** One editor entry (name and address) per recipient. */
    public static List<RecipientEntry> convertEntries(NumberList numbers) {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        if (numbers != null) {
            for (Recipient r : numbers) {
                entries.add(new RecipientEntry(r.getName(), r.getAddress()));
            }
        }
        return entries;
    }
}
