/*
 * Builds one manager whose constructor starts the user profile, contact and group caches, and
 * hands out the contact cache while forwarding recent-partner calls to RecentsDataCache.
 * getInstance creates it from the application on first use.
 */
package com.nordelor.coolsms.contact;

import android.content.Context;

import com.nordelor.coolsms.MmsApp;

public class ContactCacheManager2 {

	private ContactDataCache contactCache;
	private static ContactCacheManager2 instance;

	public static synchronized ContactCacheManager2 getInstance() {
		if (instance == null)
			init(MmsApp.getApplication());
		return instance;
	}

	/**
	 * Each call builds a new manager, so the contact and group caches are created again and a new
	 * contact load starts.
	 */
	public static synchronized void init(Context context) {
		instance = new ContactCacheManager2(context);
	}

	private ContactCacheManager2(Context context) {
		UserProfileCache.getInstance();
		ContactDataCache.init(context);
		GroupsDataCache.initialize(context);
	}

	/**
	 * Keeps the first ContactDataCache returned; that getter throws unless ContactDataCache.init
	 * ran, which the constructor guarantees.
	 */
	public ContactDataCache getContactCache() {
		if (contactCache == null)
			contactCache = ContactDataCache.getInstance();
		return contactCache;
	}

	/** The recent call and message partners. */
	public java.util.ArrayList getRecentItems() {
		return RecentsDataCache.getInstance().getItems();
	}

	public boolean isEmpty() {
		return RecentsDataCache.getInstance().isEmpty();
	}

	/** Reads the recent partners again. */
	public void requery(boolean highPriority) {
		RecentsDataCache.getInstance().refresh(highPriority);
	}
}
