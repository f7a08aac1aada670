/*
 * Pairs one phone number with its contact so each number can be a separate list and search entry.
 * Search text, pinyin, first letters and ordering all come from the contact; getFirstPhone returns
 * this pair's own number.
 */
package com.nordelor.coolsms.ui.contacts;

import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.util.search.SearchableItem;

public class PhoneContactPair extends SearchableItem implements Comparable
{
	public ContactDataItem.PhoneNumber phone;
    public ContactDataItem contact;

	public int compareTo(Object object) {
		// Any argument that is not a PhoneContactPair throws ClassCastException.
		return this.compareContacts((PhoneContactPair) object);
	}

	@Override
	public String getSearchField() {
		return contact.getSearchField();
	}
	
	public int compareContacts(PhoneContactPair contact2) {
		return contact.compareTo(contact2.contact);
	}

	@Override
	public String getFirstLetters() {
		return contact.getFirstLetters();
	}

	@Override
	public String getPinyin() {
		return contact.getPinyin();
	}

	@Override
	public ContactDataItem.PhoneNumber getFirstPhone() {
		return phone;
	}

	@Override
	public String toString() {
		return "PhoneContactPair{" +
				"phone=" + phone +
				", contact=" + contact +
				"}";
	}
}
