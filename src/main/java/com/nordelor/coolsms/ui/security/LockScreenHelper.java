/*
 * Starts the password confirmation screen with the stored password bytes and a label. It then
 * records in the common preferences that deblocking isn't needed and that the lock view is active.
 * launchForResult also marks the start as coming from the private box and waits for a result under
 * the given request code; launch starts the screen plainly. Both always return true.
 */
package com.nordelor.coolsms.ui.security;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordelor.coolsms.privatebox.ConfirmPrivateBoxEntryView;
import com.nordelor.coolsms.ui.SharedPrefsHelper;

public class LockScreenHelper {

	public static boolean launchForResult(Activity from, byte[] password, int resultCode, String label) {
		Intent intent = new Intent(from, ConfirmPrivateBoxEntryView.class);
		intent.putExtra("pwd", password);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("is_from_private_box", true);
		intent.putExtra("is_start_by_user", true);
		intent.putExtra("label", label);
		from.startActivityForResult(intent, resultCode);
		SharedPreferences msp = SharedPrefsHelper.getCommonPreferences(from);
		// Each flag is committed in its own edit, one after the other, and only after the start
		// request has been made.
		msp.edit().putBoolean("is_need_deblocking", false).commit();
		msp.edit().putBoolean("is_in_lock_view", true).commit();
		return true;
	}
	
	public static boolean launch(Activity from, byte[] password, String label) {
		Intent intent = new Intent(from, ConfirmPrivateBoxEntryView.class);
		intent.putExtra("pwd", password);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("is_start_by_user", true);
		intent.putExtra("label", label);
		from.startActivity(intent);
		SharedPreferences msp = SharedPrefsHelper.getCommonPreferences(from);
		msp.edit().putBoolean("is_need_deblocking", false).commit();
		msp.edit().putBoolean("is_in_lock_view", true).commit();
		return true;
	}
}
