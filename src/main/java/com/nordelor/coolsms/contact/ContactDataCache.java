/*
 * Keeps an in-memory list of the device contacts that have phone numbers, loaded on a background
 * thread and reloaded when a content observer reports a change under the contact URI.
 * loadFromCursor clears and rebuilds the contact list, the phone pairs, the id index and the
 * duplicate-name map, then sorts them and notifies listeners on the main thread. startLoading, the
 * loader thread and the observer coordinate through loading, loaded and reloadRequested under the
 * instance lock, so a change during a load causes another pass instead of a second thread. Readers
 * get deep copies or look up under a list's lock, while the two number queries go straight to the
 * provider.
 */
package com.nordelor.coolsms.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;

import com.nordelor.coolsms.ui.contacts.PhoneContactPair;
import com.jbapps.contact.util.pinyinlib.PinyinTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactDataCache {

	private List contacts;
	private List phoneEntries;
	private List cachedItems = new ArrayList(60);
	/**
	 * Normalized number to contact name for rows accepted in the current pass; used to drop a
	 * repeat number under the same name and emptied when the pass ends.
	 */
	private Map numberToName;
	/**
	 * Per name, 0 after one accepted row and 1 once a second row with that name is accepted, so
	 * one contact with two numbers also counts as duplicated.
	 */
	private Map nameDuplicated;
	/**
	 * Keyed by the contact id cast to int, so all phone rows of one contact gather into one item.
	 */
	private SparseArray itemsById;
	private Context context;
	private ContentResolver resolver;
	private List listeners;
	private List pendingRemovals;
	private ContactsObserver observer;
	private Thread loadThread;
	private static ContactDataCache instance;
	private Handler handler;
	private boolean started;
	private boolean loaded;
	/**
	 * When true, rows whose phone type is not 2 are skipped; the constructor leaves it false.
	 */
	private boolean strictTypes;
	private boolean loading;
	/**
	 * Set by the observer when a change arrives mid-load; the loader thread reads and clears it to
	 * decide whether to run another pass.
	 */
	private boolean reloadRequested;

	/**
	 * Registers the observer and starts the first load right away; startLoading(true) runs the
	 * loader thread at priority 1.
	 */
	private ContactDataCache(Context context) {
		started = false;
		loaded = false;
		strictTypes = false;
		contacts = new ArrayList();
		phoneEntries = new ArrayList();
		numberToName = new HashMap();
		nameDuplicated = new HashMap();
		itemsById = new SparseArray();
		listeners = new ArrayList();
		this.context = context.getApplicationContext();
		resolver = this.context.getContentResolver();
		handler = new Handler(Looper.getMainLooper());
		strictTypes = false;
		registerObserver();
		startLoading(true);
	}

	/**
	 * Throws instead of creating the cache because construction needs a Context; init has to be
	 * called first.
	 */
	protected static synchronized ContactDataCache getInstance() {
		if (instance == null) {
			throw new RuntimeException(
					"ContactsDataCache hasn't been initialized");
		} else {
			return instance;
		}
	}

	public static synchronized void init(Context context) {
		instance = new ContactDataCache(context);
	}

	/**
	 * Removing before adding keeps each listener registered once and moves a re-added listener to
	 * the end of the notification order.
	 */
	public void addListener(ContactDataListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			listeners.add(listener);
		}
	}

	public void removeListener(ContactDataListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Listeners always run on the main thread, in registration order, while the listeners lock is
	 * held.
	 */
	public void notifyListeners(final boolean dataChanged) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (listeners) {
					ContactDataListener listener;
					// The update clause calls onDataChanged after the body has fetched the next
					// listener, so each registered listener is called once.
					for (Iterator it = listeners.iterator(); it.hasNext(); listener
							.onDataChanged(dataChanged))
						listener = (ContactDataListener) it.next();

					if (pendingRemovals != null) {
						ContactDataListener removed;
						for (Iterator it2 = pendingRemovals.iterator(); it2
								.hasNext(); removeListener(removed))
							removed = (ContactDataListener) it2.next();

						pendingRemovals.clear();
						pendingRemovals = null;
					}
				}
			}
		});
	}

	/**
	 * Deep copies taken under the contacts lock, so callers can change the result without
	 * affecting the cache and the loader cannot alter the list mid-copy.
	 */
	public ArrayList getContacts() {
		synchronized (contacts) {
			return copyContacts(contacts);
		}
	}

	public List getPhoneEntries() {
		synchronized (phoneEntries) {
			return copyPhoneEntries(phoneEntries);
		}
	}

	private ArrayList copyContacts(List contacts) {
		List copy = new ArrayList(contacts.size());
		ContactDataItem item;
		for (Iterator it = contacts.iterator(); it.hasNext(); copy
				.add(item.deepCopy()))
			item = (ContactDataItem) it.next();

		return (ArrayList) copy;
	}

	/**
	 * Each pair gets a deep-copied contact and a fresh PhoneNumber; the copied phone is a separate
	 * object from the phones inside the copied contact.
	 */
	private ArrayList copyPhoneEntries(List phoneEntries) {
		List copy = new ArrayList(phoneEntries.size());
		PhoneContactPair entry;
		for (Iterator it = phoneEntries.iterator(); it.hasNext(); copy
				.add(entry)) {
			PhoneContactPair source = (PhoneContactPair) it.next();
			entry = new PhoneContactPair();
			ContactDataItem item = source.contact.deepCopy();
			ContactDataItem.PhoneNumber num = new ContactDataItem.PhoneNumber();
			num.number = source.phone.number;
			num.type = source.phone.type;
			entry.contact = item;
			entry.phone = num;
		}

		return (ArrayList) copy;
	}

	/**
	 * Marks the cache as started so the observer reacts from now on. A running load makes this
	 * return at once and loaded data only triggers a notification. Otherwise a thread repeats
	 * loadContacts until no reload was requested, clearing loading in the same locked block that
	 * reads reloadRequested, so a later change sees loading false and starts a fresh thread.
	 */
	public synchronized void startLoading(boolean top) {
		started = true;
		if (loading)
			return;
		if (loaded) {
			notifyListeners(true);
		} else {
			loading = true;
			loadThread = new Thread(new Runnable() {
				public void run() {
					boolean again;
					do {
						loadContacts();
						synchronized (ContactDataCache.this) {
							again = reloadRequested;
							reloadRequested = false;
							if (!again) {
								loaded = true;
								loading = false;
							}
						}
					} while (again);
				}
			});
			// One below the caller's priority, never under 1; top forces 1. A caller at 5 gives 4,
			// or 1 when top is true.
			int priority = Thread.currentThread().getPriority() - 1;
			if (top || priority < 1)
				priority = 1;
			loadThread.setPriority(priority);
			loadThread.start();
		}
	}

	/**
	 * Clamps to Java's thread priority range 1 to 10 and does nothing when no loader thread is
	 * alive.
	 */
	public void setLoadPriority(int priority) {
		if (loadThread != null && loadThread.isAlive()) {
			if (priority < 1)
				priority = 1;
			if (priority > 10)
				priority = 10;
			loadThread.setPriority(priority);
		}
	}

	/**
	 * Returns null when the query throws.
	 */
	private Cursor queryContacts() {
		Cursor mCursor = null;
		try {
			mCursor = resolver.query(ContactLoader.CONTACT_URI,
					ContactLoader.PROJECTION, null, null,
					"display_name COLLATE LOCALIZED ASC");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mCursor;
	}

	/** The first loaded contact with exactly this name, or null. */
	public ContactDataItem findContactByName(String name) {
		if (name == null) {
			return null;
		}
		for (Object o : getContacts()) {
			ContactDataItem item = (ContactDataItem) o;
			if (name.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * PHONE_NUMBERS_EQUAL lets differently formatted numbers match. Only the first row is used,
	 * the result carries num as passed in rather than the stored number, and a blank num or
	 * non-positive id gives null. Any exception, including a null cursor, is caught and also
	 * yields null.
	 */
	public ContactDataItem findContactByNumber(String num) {
		ContactDataItem contact = null;
		String selection = "PHONE_NUMBERS_EQUAL(data1,?)";
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactLoader.CONTACT_URI,
					ContactLoader.PROJECTION, selection, new String[] { num },
					"display_name COLLATE LOCALIZED ASC");
			if (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				int type = cursor.getInt(2);
				// A type of 0 is stored as 2, as in readContactRow.
				if (type == 0)
					type = 2;
				if (id <= 0L || num == null || num.trim().length() == 0)
					return null;
				contact = new ContactDataItem();
				contact.setId(id);
				contact.setName(name);
				ContactDataItem.PhoneNumber phone = new ContactDataItem.PhoneNumber();
				phone.number = num;
				phone.type = type;
				contact.addPhone(phone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return contact;
	}

	/**
	 * Same as findContactByNumber but with literal equality on data1 against DATA_URI, so
	 * "555-1234" does not find a stored "5551234".
	 */
	public ContactDataItem findContactByExactNumber(String num) {
		ContactDataItem contact = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactLoader.DATA_URI,
					ContactLoader.PROJECTION, "data1 = ?",
					new String[] { num }, "display_name COLLATE LOCALIZED ASC");
			if (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				int type = cursor.getInt(2);
				if (type == 0)
					type = 2;
				if (id <= 0L || num == null || num.trim().length() == 0)
					return null;
				contact = new ContactDataItem();
				contact.setId(id);
				contact.setName(name);
				ContactDataItem.PhoneNumber phone = new ContactDataItem.PhoneNumber();
				phone.number = num;
				phone.type = type;
				contact.addPhone(phone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return contact;
	}

	/**
	 * If reading fails, even on a null cursor after the lists were cleared, listeners are still
	 * notified; the cursor is closed in every case.
	 */
	private void loadContacts() {
		Cursor cursor = null;
		try {
			cursor = queryContacts();
			try {
				loadFromCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
				notifyListeners(true);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return;
	}

	/**
	 * true also reports changes to URIs below CONTACT_URI, and callbacks arrive on the main thread
	 * through the handler.
	 */
	private void registerObserver() {
		observer = new ContactsObserver(handler);
		resolver.registerContentObserver(ContactLoader.CONTACT_URI, true,
				observer);
	}

	/**
	 * Each collection is locked only while it is changed, so readers between the clears and the
	 * final sort can see empty or partly built lists.
	 */
	private void loadFromCursor(Cursor cursor) {
		cachedItems.clear();
		synchronized (contacts) {
			contacts.clear();
			nameDuplicated.clear();
		}
		synchronized (phoneEntries) {
			phoneEntries.clear();
		}
		synchronized (itemsById) {
			itemsById.clear();
		}
		while (cursor.moveToNext())
			readContactRow(cursor);

		// A SparseArray is walked in ascending key order; only contacts with at least one phone
		// are kept, and the sort below fixes the final order.
		synchronized (contacts) {
			for (int i = 0; i < itemsById.size(); i++) {
				ContactDataItem item = (ContactDataItem) itemsById.valueAt(i);
				if (item != null && item.getPhones() != null
						&& item.getPhones().size() != 0)
					contacts.add(item);
			}

		}
		// Only needed to remove duplicates within a pass, so it is emptied before the next load.
		numberToName.clear();
		synchronized (phoneEntries) {
			Collections.sort(phoneEntries);
		}
		synchronized (contacts) {
			Collections.sort(contacts);
		}
		notifyListeners(true);
	}

	/**
	 * Reads columns in the order id, name, type, number and returns null for every skipped row.
	 */
	private ContactDataItem readContactRow(Cursor cursor) {
		long contactId = cursor.getLong(0);
		String name = cursor.getString(1);
		int phoneType = cursor.getInt(2);
		if (phoneType == 0)
			phoneType = 2;
		String phoneNumber = cursor.getString(3);
		ContactDataItem item = (ContactDataItem) itemsById.get((int) contactId);
		// The 1 to 20 range check applies only once the contact already has an item: a first row
		// of type 25 keeps 25, a later row of type 25 becomes 2.
		if (item != null && (phoneType < 1 || phoneType > 20))
			phoneType = 2;
		if (contactId <= 0L || phoneNumber == null
				|| phoneNumber.trim().length() == 0)
			return null;
		if (strictTypes && phoneType != 2)
			return null;
		// Removes dashes and spaces, so "555-123 4567" becomes "5551234567".
		String numberParsed = phoneNumber.replace("-", "").replace(" ", "");
		// skip a number already seen for the same name
		Iterator it = numberToName.keySet().iterator();
		do {
			if (!it.hasNext())
				break;
			String numberToMatch = (String) it.next();
			if (PhoneNumberUtils.compare(numberToMatch, numberParsed)
					&& name.equals(numberToName.get(numberToMatch)))
				return null;
		} while (true);
		numberToName.put(numberParsed, name);
		// The second accepted row with a name switches its value to 1, and it stays 1 for the rest
		// of the pass.
		if (nameDuplicated.containsKey(name))
			nameDuplicated.put(name, 1);
		else
			nameDuplicated.put(name, 0);
		if (item == null) {
			item = new ContactDataItem();
			itemsById.put((int) contactId, item);
			item.setId(contactId);
			item.setName(name);

			// Runs once per contact, when its item is first created.
			PinyinTools.converterToSpell(context, item);

		}
		ContactDataItem.PhoneNumber phone = new ContactDataItem.PhoneNumber();
		phone.number = numberParsed;
		phone.type = phoneType;
		item.addPhone(phone);
		// Every accepted number becomes its own pair sharing the contact's item, so a contact with
		// two numbers appears twice in the phone entries.
		PhoneContactPair entry = new PhoneContactPair();
		entry.contact = item;
		entry.phone = phone;
		synchronized (phoneEntries) {
			phoneEntries.add(entry);
		}
		return item;
	}

	/**
	 * True only for a name recorded with 1 in the last load; unknown or null names give false.
	 */
	public boolean isNameDuplicated(String name) {
		boolean result = false;
		if (nameDuplicated != null
				&& nameDuplicated.get(name) != null
				&& ((Integer) nameDuplicated.get(name)).intValue() != 0)
			result = true;

		return result;
	}

	/**
	 * Linear search; any id of 0 or below returns null without scanning.
	 */
	private ContactDataItem findById(List list, long id) {
		ContactDataItem itemfound = null;
		if (id > 0L) {
			Iterator it = list.iterator();
			do {
				if (!it.hasNext())
					break;
				ContactDataItem item = (ContactDataItem) it.next();
				if (item.getId() == id) {
					itemfound = item;
					break;
				}
			} while (true);
		}
		return itemfound;
	}

	/**
	 * Returns the first contact in list order that has any number matching per
	 * PhoneNumberUtils.compare; a blank number returns null.
	 */
	private ContactDataItem findByNumber(List list, String num) {
		ContactDataItem itemfound = null;
		if (num == null || num.trim().length() == 0) {
			return null;
		} else {
			for (Iterator it = list.iterator(); it.hasNext();) {
				ContactDataItem item = (ContactDataItem) it.next();
				Iterator it2 = item.getPhones().iterator();
				do {
					if (!it2.hasNext())
						break;
					ContactDataItem.PhoneNumber entry = (ContactDataItem.PhoneNumber) it2
							.next();
					if (!PhoneNumberUtils.compare(num, entry.number))
						continue;
					itemfound = item;
					break;
				} while (true);
				if (itemfound != null)
					break;
			}

			return itemfound;
		}
	}

	public ContactDataItem get(long id) {
		return getContactById(id);
	}

	/** Whether several contact numbers carry this name, so the number has to be shown. */
	public boolean hasNamedContact(String name) {
		return isNameDuplicated(name);
	}

	/** Whether the name is the name of a contact (not a bare number). */
	public boolean isContact(String name) {
		return name != null && findContactByName(name) != null;
	}

	/**
	 * Returns the cached object itself, not a copy, so changes to it show up in the cache.
	 */
	public ContactDataItem getContactById(long id) {
		synchronized (contacts) {
			return findById(contacts, id);
		}
	}

	public ContactDataItem getContactByNumber(String num) {
		synchronized (contacts) {
			return findByNumber(contacts, num);
		}
	}

	/**
	 * Both onChange overloads reload the user profile and, once loading has started, mark the data
	 * stale and either flag the running loader or start a new load; startLoading returns early
	 * while a load is running.
	 */
	private class ContactsObserver extends ContentObserver {

		public ContactsObserver(Handler handler) {
			super(handler);
		}

		public boolean deliverSelfNotifications() {
			return false;
		}

		public void onChange(boolean selfChange) {
			UserProfileCache.getInstance().reload();
			if (started) {
				synchronized (ContactDataCache.this) {
					loaded = false;
					if (loading)
						reloadRequested = true;
				}
				startLoading(true);
			}
		}

		public void onChange(boolean selfChange, Uri uri) {
			UserProfileCache.getInstance().reload();
			if (started) {
				synchronized (ContactDataCache.this) {
					loaded = false;
					if (loading)
						reloadRequested = true;
				}
				startLoading(true);
			}
		}
	}

}
