package com.nordelor.coolsms.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.Loger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contacts with the message counts of their threads (the contact picker's top contacts). Lazily
 * created singleton bound to the application context; listeners are held through weak
 * references.
 */
public class GroupsDataCache2 {
	private List groups;
	private List pendingGroups;
	private List listenerRefs;
	private Context context;
	private ContentResolver resolver;
	private Handler handler;
	private static GroupsDataCache2 instance;
	private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");
	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

	public static synchronized GroupsDataCache2 getInstance() {
		if (instance == null)
			instance = new GroupsDataCache2(MmsApp.getApplication());
		return instance;
	}

	private GroupsDataCache2(Context context) {
		groups = new ArrayList();
		pendingGroups = new ArrayList(20);
		listenerRefs = new ArrayList();
		this.context = context.getApplicationContext();
		resolver = this.context.getContentResolver();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Only the latest listener is kept, and earlier ones are dropped. The weak reference does not
	 * keep it alive.
	 */
	public void addListener(ContactDataListener listener) {
		synchronized (listenerRefs) {
			listenerRefs.clear();
			listenerRefs.add(new WeakReference(listener));
		}
	}

	/**
	 * Returns deep copies taken under the groups lock.
	 */
	public ArrayList getGroups() {
		synchronized (groups) {
			return copyItems(groups);
		}
	}

	/**
	 * Counts on a worker thread the messages of each contact's threads, then tells the listener on
	 * the main thread. As in the other caches, true runs the thread at the lowest priority and
	 * false one step below the caller.
	 */
	public void load(boolean top) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				countMessages();
				handler.post(new Runnable() {
					public void run() {
						ContactDataListener listener = null;
						synchronized (listenerRefs) {
							if (!listenerRefs.isEmpty())
								listener = (ContactDataListener) ((WeakReference) listenerRefs.get(0)).get();
						}
						if (listener != null)
							listener.onDataChanged(true);
					}
				});
			}
		});
		int priority = Thread.currentThread().getPriority() - 1;
		thread.setPriority(top || priority < Thread.MIN_PRIORITY ? Thread.MIN_PRIORITY : priority);
		thread.start();
	}

	/**
	 * Each thread's message_count goes to every contact among its recipients; numbers without a
	 * contact are left out, and a contact reached on several numbers keeps the first one. The
	 * result is built in pendingGroups and then replaces groups.
	 */
	private void countMessages() {
		synchronized (pendingGroups) {
			pendingGroups.clear();
			Map addresses = new HashMap();
			Cursor cursor = null;
			try {
				cursor = resolver.query(CANONICAL_ADDRESSES_URI, new String[] { "_id", "address" }, null, null, null);
				while (cursor.moveToNext())
					addresses.put(cursor.getString(0), cursor.getString(1));
				cursor.close();
				cursor = resolver.query(THREADS_URI, new String[] { "recipient_ids", "message_count" }, null, null, null);
				while (cursor.moveToNext()) {
					for (String id : cursor.getString(0).trim().split(" "))
						addMessageCount((String) addresses.get(id), cursor.getInt(1));
				}
			} catch (Exception e) {
				Loger.e("GroupsDataCache2", "countMessages", e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
			synchronized (groups) {
				groups.clear();
				groups.addAll(pendingGroups);
			}
		}
	}

	private void addMessageCount(String number, int count) {
		ContactDataItem contact = number == null ? null : ContactDataCache.getInstance().findContactByNumber(number);
		if (contact == null)
			return;
		for (Iterator it = pendingGroups.iterator(); it.hasNext();) {
			ContactDataItem item = (ContactDataItem) it.next();
			if (item.getId() == contact.getId()) {
				item.setMessageCount(item.getMessageCount() + count);
				return;
			}
		}
		contact.setMessageCount(count);
		pendingGroups.add(contact);
	}

	private ArrayList copyItems(List contacts) {
		List copy = new ArrayList(contacts.size());
		ContactDataItem item;
		for (Iterator it = contacts.iterator(); it.hasNext(); copy
				.add(item.deepCopy()))
			item = (ContactDataItem) it.next();

		return (ArrayList) copy;
	}

}
