/*
 * Declares a single no-argument reset method for implementers.
 */
package com.nordelor.coolsms.ui;

public interface Resettable {
	public void reset();
}
