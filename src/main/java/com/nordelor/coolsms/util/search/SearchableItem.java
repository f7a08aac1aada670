package com.nordelor.coolsms.util.search;

import com.nordelor.coolsms.contact.ContactDataItem;

/**
 * An entry the contact and conversation searches match typed text against: its text, its
 * pinyin spelling and the initials of that spelling, and the number it stands for.
 */
public abstract class SearchableItem {

    public abstract String getSearchField();

    public abstract String getFirstLetters();

    public abstract String getPinyin();

    public abstract ContactDataItem.PhoneNumber getFirstPhone();

    /** Whether the typed text (lower case) matches this entry. */
    public boolean matches(String query) {
        if (query == null || query.length() == 0) {
            return true;
        }
        String q = query.toLowerCase();
        String field = getSearchField();
        String letters = getFirstLetters();
        String pinyin = getPinyin();
        ContactDataItem.PhoneNumber phone = getFirstPhone();
        return (field != null && field.toLowerCase().contains(q))
                || (letters != null && letters.toLowerCase().startsWith(q))
                || (pinyin != null && pinyin.toLowerCase().contains(q))
                || (phone != null && phone.number != null && phone.number.contains(q));
    }
}
