/*
 * Filters lists by typed text through one shared matches test. search keeps whole entries, while
 * searchContacts expands each matching contact into one pair per phone number. Matching ignores
 * case and depends on the entry's type, and an entry's own SearchableItem rule comes first.
 */
package com.nordelor.coolsms.util.search;

import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.contact.ContactSelection;
import com.nordelor.coolsms.ui.contacts.PhoneContactPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters contact, group and conversation lists by typed text: names, pinyin spellings and
 * their initials, and numbers.
 */
public class ContactSearcher {

    /** The entries matching the query, in list order; all of them for an empty query. */
    public static <T> List<T> search(List<T> items, String query) {
        List<T> result = new ArrayList<T>();
        // A null list gives an empty result; the result is always a new list, never the input.
        if (items == null) {
            return result;
        }
        for (T item : items) {
            if (matches(item, query)) {
                result.add(item);
            }
        }
        return result;
    }

    /** One entry per phone number of the contacts matching the query. */
    public static List<PhoneContactPair> searchContacts(List contacts, String query) {
        List<PhoneContactPair> result = new ArrayList<PhoneContactPair>();
        if (contacts == null) {
            return result;
        }
        for (Object o : contacts) {
            // Entries that are not a ContactDataItem are skipped even for an empty query; a
            // matching contact with no phones adds nothing, and one with three phones adds three
            // pairs.
            if (!(o instanceof ContactDataItem) || !matches(o, query)) {
                continue;
            }
            ContactDataItem item = (ContactDataItem) o;
            for (ContactDataItem.PhoneNumber phone : item.getPhones()) {
                PhoneContactPair pair = new PhoneContactPair();
                pair.contact = item;
                pair.phone = phone;
                result.add(pair);
            }
        }
        return result;
    }

    private static boolean matches(Object item, String query) {
        // A null or empty query matches everything before any type test, so even null entries
        // pass.
        if (query == null || query.length() == 0) {
            return true;
        }
        if (item instanceof SearchableItem) {
            return ((SearchableItem) item).matches(query);
        }
        String q = query.toLowerCase(Locale.getDefault());
        if (item instanceof ContactDataItem) {
            ContactDataItem c = (ContactDataItem) item;
            // The search field matches anywhere, the initials only from the start: initials "zsf"
            // match "zs" but not "sf". Locale.US keeps the initials' case mapping independent of
            // the device language.
            return c.getSearchField().toLowerCase(Locale.getDefault()).contains(q)
                    || c.getFirstLetters().toLowerCase(Locale.US).startsWith(q);
        }
        if (item instanceof ContactSelection) {
            String name = ((ContactSelection) item).getName();
            return name != null && name.toLowerCase(Locale.getDefault()).contains(q);
        }
        // Any other non-null entry is matched by its toString text.
        return item != null && String.valueOf(item).toLowerCase(Locale.getDefault()).contains(q);
    }
}
