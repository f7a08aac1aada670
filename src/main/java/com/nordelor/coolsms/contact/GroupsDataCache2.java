/*
 * Keeps one lazily created cache of group entries stored as ContactDataItem objects, handing out
 * deep copies taken under the list's lock. Listeners are held through weak references, so
 * registering does not keep a listener alive. getInstance builds the cache from the application
 * context on its first call.
 */
package com.nordelor.coolsms.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nordelor.coolsms.MmsApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupsDataCache2 {
	private List groups;
	private List pendingGroups;
	private List listenerRefs;
	private Context context;
	private ContentResolver resolver;
	private Handler handler;
	private static GroupsDataCache2 instance;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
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
	 * Clears existing references first, so at most one listener is held: adding B after A drops A.
	 */
	public void addListener(ContactDataListener listener) {
		synchronized (listenerRefs) {
			listenerRefs.clear();
			listenerRefs.add(new WeakReference(listener));
		}
	}

	/**
	 * Matches by identity against each reference's current referent.
	 */
	public void removeListener(ContactDataListener listener) {
		synchronized (listenerRefs) {
			for (Iterator it = listenerRefs.iterator(); it.hasNext();)
				if (((WeakReference) it.next()).get() == listener)
					it.remove();
		}
	}

	public ArrayList getGroups() {
		synchronized (groups) {
			return copyItems(groups);
		}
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
