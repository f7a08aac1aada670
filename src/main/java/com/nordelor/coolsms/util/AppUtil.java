/*
 * Static helpers shared across the messaging app: removing emoji image spans from a message box,
 * reading and writing flags and a send counter in the default shared preferences, looking up a
 * conversation thread id with a fallback source, sending update broadcasts, showing or hiding the
 * soft keyboard, opening a service web page and checking a directory for entries. The methods keep
 * no state of their own. The preference key strings are the only link between each getter and its
 * setter, so isFirstRun and setNotFirstRun, and getSmsSendCount and setSmsSendCount, must keep
 * matching keys.
 */
package com.nordelor.coolsms.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nordelor.coolsms.constants.BroadcastActions;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.smspopup.SmsPopupHelper;

import java.io.File;

public class AppUtil {

	// Deletes the character before the cursor, or the whole image spans around it
	public static void deleteEmojiSpan(EditText mMessageTextEditor) {
		Editable edit = mMessageTextEditor.getEditableText();
		if (edit != null) {
			// The batch edit groups the delete so the input method sees one change instead of
			// intermediate states.
			mMessageTextEditor.beginBatchEdit();
			// The range starts one character before the cursor so that a plain backspace covers
			// the previous character. At cursor 0 it becomes -1 and is clamped to 0 below, which
			// makes the delete a no-op.
			int selectionStart = mMessageTextEditor.getSelectionStart() - 1;
			int selectionEnd = mMessageTextEditor.getSelectionEnd();
			ImageSpan[] spans = edit.getSpans(selectionStart, selectionEnd,
					ImageSpan.class);
			if (spans != null && spans.length > 0) {
				// The range is widened to the union of every image span that touches it, so an
				// emoji whose source text has several characters is deleted whole. For example, a
				// span over 2..6 with the cursor at 6 gives the range 5..6, which widens to 2..6.
				selectionStart = edit.getSpanStart(spans[0]);
				selectionEnd = edit.getSpanEnd(spans[0]);

				for (int i = 0; i < spans.length; i++) {
					ImageSpan span = spans[i];
					if (edit.getSpanStart(span) < selectionStart) {
						selectionStart = edit.getSpanStart(spans[i]);
					}
					if (edit.getSpanEnd(span) > selectionEnd) {
						selectionEnd = edit.getSpanEnd(spans[i]);
					}
				}
			}
			selectionStart = selectionStart < 0 ? 0 : selectionStart;
			selectionEnd = selectionEnd < 0 ? 0 : selectionEnd;
			// This bounds check keeps delete from throwing when the selection lies outside the
			// text.
			if (selectionEnd >= selectionStart
					&& selectionEnd <= edit.length()) {
				edit.delete(selectionStart, selectionEnd);
			}
			mMessageTextEditor.endBatchEdit();
		}
	}

	public static boolean isFirstRun(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The default is true, so a fresh install with no stored value counts as a first run until
		// setNotFirstRun writes false.
		return sharedPref.getBoolean(
				"pref_key_isfirstrun", true);
	}

	/**
	 * A user who upgraded from an old version (MmsApp.checkAppVersion sets the flag); for them
	 * MmsApp.getUserType looks for the test configuration file.
	 */
	public static boolean isEligibleUser(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_key_update_from_old", false);
	}

	public static void setNotFirstRun(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so the flag is stored before the method returns.
		sharedPref.edit()
				.putBoolean("pref_key_isfirstrun", false)
				.commit();
	}

	public static long queryThreadId(Context context, String address, int maxSize) {
		long threadId = 0;
		boolean notFoundException = false; 
		try {
			// An IllegalStateException or SQLiteException here is treated as "not found" instead
			// of being passed to the caller.
			threadId = Conversation.getThreadId(context, address, maxSize);
		} catch (IllegalStateException e) {
			notFoundException = true;
		} catch (SQLiteException e) {
			notFoundException = true;
		}
		
		// A failed lookup falls back to SmsPopupHelper only when maxSize is 0. In every other case
		// a failure returns 0.
		if (notFoundException && maxSize == 0) {
			threadId = SmsPopupHelper.getThreadId(context, address, 0);
		}
		
		return threadId;
	}
	
	public static void sendUpdateBroadcast(Context mContext) {
		if (mContext != null) {
			Intent intent = new Intent(BroadcastActions.ACTION_UPDATE);
			mContext.sendBroadcast(intent);
		}
	}
	
	public static void sendTypedBroadcast(Context mContext, String typed) {
		if (mContext != null) {
			Intent intent = new Intent(BroadcastActions.ACTION_BLACKLIST_UPDATE);
			String[] numbers = ISecurityAndPrivacy.getInstance().getNumbers();
			if (numbers != null) {
				// The array is cloned so the intent carries its own copy of the blacklist numbers.
				intent.putExtra("blacklist", numbers.clone());
			}
			intent.putExtra("type", typed);
			// Setting the package limits delivery to receivers inside this app.
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}
	
	public static int getSmsSendCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("SmsSendCount", 0);
	}
	
	public static void setSmsSendCount(Context context, int count) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SmsSendCount", count);
		editor.commit();
	}
	
	/**
	 * Hides the onscreen keyboard from the user
	 */
	public static void hideKeyboard(Context context, final EditText txt) {
		if ((txt == null) || (context == null)) {
			return;
		}

		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != txt) {
			// Posting runs the hide on the view's message queue, after pending work such as
			// layout, rather than immediately.
			txt.post(new Runnable() {
				@Override
				public void run() {
					imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
				}
			});
		}
	}

	/**
	 * Shows the keyboard after a short delay
	 */
	public static void showKeyboardDelayed(Context context, final EditText txt) {
		if ((txt == null) || (context == null)) {
			return;
		}

		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Wait 250 ms before showing the keyboard
		if (null != txt) {
			// Focus is requested first because showSoftInput acts on the view that has focus.
			txt.requestFocus();
			txt.postDelayed(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(txt, 0);
				}
			}, 250);
		}
	}

	/**
	 * Shows the keyboard
	 */
	public static void showKeyboard(Context context, final EditText txt) {
		if ((txt == null) || (context == null)) {
			return;
		}

		final InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (null != txt) {
			txt.requestFocus();
			txt.post(new Runnable() {
				@Override
				public void run() {
					inputMethodManager.showSoftInput(txt, 0);
				}
			});
		}
	}
	
	public static void openServicePage(Activity activity) {
		if (activity != null) {
			String url = "http://service.example/soft/app/service_en.html";
			// Users who read Chinese get the Chinese page; all others get the English one.
			if (PackageUtil.isChinese()) {
				url = "http://service.example/soft/app/service_zh.html";
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);   
	        intent.setData(Uri.parse(url));   
	        activity.startActivity(intent);
		}
	}

	public static boolean isDirectoryNotEmpty(String path) {
		boolean ret = false;
		if (path != null) {
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				// list() returns null on an I/O error, so both a null and an empty array give
				// false.
				String[] children = file.list();
				if (children != null && children.length > 0) {
					ret = true;
				}
			}
		}
		return ret;
	}
}
