/*
 * Holds one contact selection: a single contact id and name, a group id and position, and lists of
 * chosen contact ids, contact items and phone pairs. Each add method skips invalid input and
 * duplicates under the lock of its list, while the getters return the live lists. copy builds an
 * equal selection through the same setters and add methods.
 */
package com.nordelor.coolsms.contact;

import com.nordelor.coolsms.ui.contacts.PhoneContactPair;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactSelection {

	private long contactId;
	private String name;
	private long groupId = -1;
	private int index;
	private int type;
	private int mode = 0;

	public ArrayList contactIds;

	public ArrayList items;

	public ArrayList phoneItems;

	public ContactSelection() {
		contactId = -1L;
		mode = 0;
		groupId = -1;
		contactIds = new ArrayList();
		items = new ArrayList();
		phoneItems = new ArrayList();
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * A null name becomes an empty string, and surrounding whitespace is trimmed.
	 */
	public void setName(String n) {
		if (n == null)
			n = "";
		name = n.trim();
	}

	public void setContactId(long id) {
		contactId = id;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getGroupId() {
		return groupId;
	}

	/** Position of the group in the provider's order. */
	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public long getContactId() {
		return contactId;
	}

	public int getContactIdCount() {
		return contactIds.size();
	}

	public void addContactId(long id) {
		if (id > 0L)
			synchronized (contactIds) {
				// Long.equals compares values, so adding 7 twice leaves one entry; ids of 0 or
				// below are ignored.
				if (!contactIds.contains(Long.valueOf(id)))
					contactIds.add(Long.valueOf(id));
			}
	}

	public ArrayList getContactIds() {
		return contactIds;
	}

	public void addItem(ContactDataItem item) {
		if (item != null)
			synchronized (items) {
				// Duplicate detection depends on ContactDataItem's equals.
				if (!items.contains(item))
					items.add(item);
			}
	}

	public ArrayList getItems() {
		return items;
	}

	public void addPhoneItem(PhoneContactPair item) {
		if (item != null)
			synchronized (phoneItems) {
				if (!phoneItems.contains(item))
					phoneItems.add(item);
			}
	}

	public ArrayList getPhoneItems() {
		return phoneItems;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Contact items are deep-copied, but phone pairs are the same objects as in this selection, so
	 * changing one changes both.
	 */
	public ContactSelection copy() {
		ContactSelection copy = new ContactSelection();
		copy.setContactId(contactId);
		copy.setName(name);
		copy.setGroupId(groupId);
		copy.setIndex(index);
		copy.setType(type);
		copy.setMode(mode);
		Long id;
		for (Iterator it = contactIds.iterator(); it.hasNext(); copy
				.addContactId(id.longValue()))
			id = (Long) it.next();

		ContactDataItem item;
		for (Iterator it1 = items.iterator(); it1.hasNext(); copy
				.addItem(item.deepCopy()))
			item = (ContactDataItem) it1.next();

		PhoneContactPair item2;
		for (Iterator it2 = phoneItems.iterator(); it2.hasNext(); copy
				.addPhoneItem(item2))
			item2 = (PhoneContactPair) it2.next();

		return copy;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder(name);
		builder.append("(").append(getContactIdCount()).append(")");
		return builder.toString();
	}
}
