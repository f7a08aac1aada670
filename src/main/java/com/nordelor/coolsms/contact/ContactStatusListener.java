/*
 * Declares one callback, onStatusChanged, taking an int and a boolean.
 */
package com.nordelor.coolsms.contact;

public interface ContactStatusListener {

	public abstract void onStatusChanged(int i, boolean flag);

}
