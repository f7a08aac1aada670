/*
 * Process-wide singleton store that keeps int settings in memory through a PropertiesStore and
 * calls every registered listener after each put or non-null remove. The instance is created
 * lazily on the first getInstance call and then shared by all callers.
 */
package com.nordelor.coolsms.ui.preference;

import java.util.Iterator;

public class CachedPrefStore extends AbstractPrefStore {

	PropertiesStore store = null;

	public static int theme = 1;
	private static CachedPrefStore instance = null;

	private CachedPrefStore() {
		store = new PropertiesStore();
	}

	public boolean hasEntries() {
		return (store.properties.size() > 0);
	}

	public static CachedPrefStore getInstance() {
		if (instance == null) {
			instance = new CachedPrefStore();
		}

		return instance;
	}

	@Override
	public boolean contains(String key) {
		if (key != null) {
			return store.properties.containsKey(key);
		}
		return false;
	}

	@Override
	public int getInt(String key, int def) {
		return store.getInt(key, def);
	}

	@Override
	public boolean putInt(String key, int i) {
		boolean result = store.putInt(key, i);
		// Listeners are called even when the store rejected a null key and result is false.
		notifyListeners(key);
		return result;
	}

	@Override
	public void remove(String key) {
		if (key != null) {
			store.properties.remove(key);
			notifyListeners(key);
		}
	}

	private void notifyListeners(String key) {
		Iterator it = listeners.iterator();

		while (it.hasNext()) {
			OnChangeListener listener = (OnChangeListener) it.next();

			listener.onChanged(key, this);
		}
	}

	/**
	 * Clearing does not notify listeners, unlike remove.
	 */
	public void clear() {
		store.properties.clear();
	}	
}
