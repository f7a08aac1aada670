/*
 * Abstract int-valued key store with contains and remove, plus a raw listener list that subclasses
 * fill and notify through OnChangeListener.
 */
package com.nordelor.coolsms.ui.preference;

import java.util.ArrayList;

public abstract class AbstractPrefStore {
	public abstract int getInt(String key, int def);

	public abstract boolean putInt(String key, int i);

	public abstract boolean contains(String key);

	public abstract void remove(String key);
	protected ArrayList listeners = new ArrayList();

	public static interface OnChangeListener {
		void onChanged(String key, AbstractPrefStore inst);
	}

}
