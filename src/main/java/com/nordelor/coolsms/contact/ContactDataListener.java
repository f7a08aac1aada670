/*
 * Callback run on the main thread by ContactDataCache, receiving the flag passed to
 * notifyListeners.
 */
package com.nordelor.coolsms.contact;

public interface ContactDataListener {

	public abstract void onDataChanged(boolean flag);

}
