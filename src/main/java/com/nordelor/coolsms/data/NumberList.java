/*
 * Builds lists of Recipient from iterables of addresses, from ";"-separated strings, or from a
 * ContactSync name query, skipping empty addresses. It also turns lists back into joined strings
 * or address arrays. The ";"-joined forms go through toStringArray, which drops empty and repeated
 * addresses, while joinNames and joinAddresses keep every element. equals compares contents
 * without regard to order, and sameNumbers compares two lists number by number with
 * PhoneNumberUtils.compare.
 */
package com.nordelor.coolsms.data;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nordelor.coolsms.ui.AddressHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class NumberList extends ArrayList<Recipient> {

    public static NumberList fromIterable(Iterable<String> numbers, boolean hasName) {
        NumberList ret = new NumberList();
        Iterator<String> it = numbers.iterator();
        while (it.hasNext()) {
            String address = it.next();
            if (!TextUtils.isEmpty(address)) {
                ret.add(Recipient.of(address, hasName));
            }
        }

        return ret;
    }

    public static NumberList fromList(Iterable<String> numbers, boolean hasName) {
        return fromIterable(numbers, hasName);
    }

    public static NumberList fromString(String filteredNumList, boolean filterRecipients, boolean showName) {
        return parse(filteredNumList, filterRecipients, showName);
    }

    /**
     * split drops trailing empty pieces and the loop skips the rest, so "123;;456;" yields two
     * recipients. With showName set, each recipient's name is its own address.
     */
    public static NumberList parse(String filteredNumList, boolean filterRecipients, boolean showName) {
        NumberList ret = new NumberList();
        String arr$[] = filteredNumList.split(";");
        int len$ = arr$.length;
        for (int i$ = 0; i$ < len$; i$++) {
            String address = arr$[i$];
            if (!TextUtils.isEmpty(address)) {
                Recipient r = Recipient.of(address, filterRecipients);
                if (showName) {
                    r.setName(address);
                }
                ret.add(r);
            }
        }

        return ret;
    }

    /**
     * Entries that are null or have no address are skipped, and each kept one is named from its
     * entry. Any exception is printed and ends the loop, returning the recipients collected up to
     * that point.
     */
    public static NumberList fromContacts(String name, boolean willFilter, int queryLimit) {
        NumberList ret = new NumberList();
        try {
            for (Iterator<ContactSync.Entry> iterator = ContactSync
                    .getInstance(queryLimit).query(name).iterator(); iterator.hasNext();) {
                ContactSync.Entry entry = iterator.next();
                if (entry != null && !TextUtils.isEmpty(entry.address)) {
                    Recipient r = Recipient.of(entry.address, willFilter);
                    r.setName(entry.name);
                    ret.add(r);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * One entry per element, duplicates included, in list order.
     */
    public String joinNames(String separator) {
        String names[] = new String[size()];
        int i = 0;
        Recipient r;
        for (Iterator<Recipient> i$ = iterator(); i$.hasNext(); names[i++] = r.getDisplayName()) {
            r = i$.next();
        }

        return TextUtils.join(separator, ((Object[]) (names)));
    }

    public String joinDisplayNames(String separator) {
        return joinNames(separator);
    }

    public String joinAddresses(String separator) {
        String addresses[] = new String[size()];
        int i = 0;
        Recipient r;
        for (Iterator<Recipient> i$ = iterator(); i$.hasNext(); addresses[i++] = r.getAddress()) {
            r = i$.next();
        }

        return TextUtils.join(separator, ((Object[]) (addresses)));
    }

    /**
     * Joins the de-duplicated addresses with ";", the same separator parse splits on.
     */
    public String toJoinedString() {
        return TextUtils.join(";", ((Object[]) (toStringArray())));
    }

    /** The addresses joined by ";" (the one address of a single recipient). */
    public String getAddress() {
        return toJoinedString();
    }

    public String serialize() {
        return toJoinedString();
    }

    public String toAddressString() {
        return toJoinedString();
    }

    /**
     * True when at least one recipient reports isValid().
     */
    public boolean hasFlagged() {
        for (Iterator<Recipient> i$ = iterator(); i$.hasNext();) {
            Recipient r = i$.next();
            if (r.isValid()) {
                return true;
            }
        }

        return false;
    }

    public String[] toStringArray() {
        return toStringArray(false);
    }

    /**
     * Keeps first-seen order. With normalize set, duplicates are found after
     * AddressHelper.normalize, so two spellings that normalize alike appear once.
     */
    public String[] toStringArray(boolean normalize) {
        ArrayList<String> addresses = new ArrayList<String>();
        for (Iterator<Recipient> i$ = iterator(); i$.hasNext();) {
            Recipient r = i$.next();
            String addr = r.getAddress();
            if (normalize)
                addr = AddressHelper.normalize(addr);
            if (!TextUtils.isEmpty(addr) && !addresses.contains(addr)) {
                addresses.add(addr);
            }
        }

        return addresses.toArray(new String[addresses.size()]);
    }

    /**
     * Requires equal sizes and every element of this list to be contained in the other; order does
     * not matter. A non-NumberList argument ends in the caught ClassCastException and returns
     * false.
     */
    public boolean equals(Object o) {
        try {
            NumberList other = (NumberList) o;
            if (size() != other.size()) {
                return false;
            }

            Recipient r;
            for (Iterator<Recipient> i$ = iterator(); i$.hasNext(); ) {
                r = i$.next();
                if (!other.contains(r)) {
                    return false;
                }
            }
            return true;
        } catch (ClassCastException cce) {
            return false;
        }
    }

    /**
     * Depends only on size, since equals ignores order and repeats, so lists it calls equal
     * always share this hash.
     */
    @Override
    public int hashCode() {
        return size();
    }
    
    
    /**
     * Both null gives true, exactly one null gives false, and different sizes give false.
     * Otherwise each recipient of toList must match some recipient of lastList by
     * PhoneNumberUtils.compare. A null address matches only another null address.
     */
    public static boolean sameNumbers(NumberList toList, NumberList lastList) {
        boolean same = false;
        if (toList != null && lastList != null) {
            if (toList.size() == lastList.size()) {
                for (Recipient rec : toList) {
                    boolean has = false;
                    for (Recipient lastRec : lastList) {
                        if (rec.getAddress() == null ? lastRec.getAddress() == null : PhoneNumberUtils.compare(rec.getAddress(),
                                lastRec.getAddress())) {
                            has = true;
                            break;
                        }

                    }
                    if (!has) {
                        return false;
                    }
                }
                same = true;
            }
        } else {
            same = toList == null && lastList == null;
        }
        return same;
    }
}
