/*
 * Callback contract for per-number select and unselect events plus a general change notice;
 * implementations must also be Serializable.
 */
package com.nordelor.coolsms.ui.contacts;

import java.io.Serializable;

public interface ContactSelectionListener extends Serializable
{
	public void OnContactsSelected(long raw_contact_id, String name, String number);
	public void OnContactsUnselected(long raw_contact_id, String name, String number);
	public void onContactsSelectedChanged();

}
