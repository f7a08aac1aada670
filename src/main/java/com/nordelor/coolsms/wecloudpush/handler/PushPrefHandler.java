/*
 * Keeps the latest push message with display type "2" in app preferences and clears it on
 * withdrawal. Saving records the message id and position, then stores the raw JSON under the key
 * for position "1" to "4". Clearing runs only when the withdraw id equals the stored id; it blanks
 * the slot recorded for that position and resets both markers.
 */
package com.nordelor.coolsms.wecloudpush.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.wecloudpush.PushMessage;

/**
 * weCloud push message preference handler (type "2"). Stores the message value in preferences under the key
 * that matches its position. Part of the handler chain.
 * 
 */
class PushPrefHandler extends PushHandler {

	public PushPrefHandler() {
		super();

		this.key = "2";
	}

	@Override
	protected void processType(Context context, PushMessage messageBO) {
		// save messageBO
		saveState(context, messageBO);
	}

	@Override
	protected void processAction(Context context, PushMessage messageBO) {
		clearState(context, messageBO.getWithdrawId());
	}

	private void saveState(Context context, PushMessage messageBO) {
		SharedPreferences.Editor editor = AppBaseApplication.get(context).getAppComponent().getPreferences().edit();

		// The id and position are saved even for a position outside "1" to "4", where no JSON slot
		// is written.
		editor.putLong("pref_key_wecloud_push_message_id", messageBO.getMessageId());
		editor.putString("pref_key_wecloud_push_message_position", String.valueOf(messageBO.getPosition()));

		String value = messageBO.getRawJson();

		if ("1".equals(messageBO.getPosition())) {
			editor.putString("pref_key_wecloud_push_main_conversation", value); // 1: main conversation
		} else if ("2".equals(messageBO.getPosition())) {
			editor.putString("pref_key_wecloud_push_contacts", value); // 2: Contacts
		} else if ("3".equals(messageBO.getPosition())) {
			editor.putString("pref_key_wecloud_push_resources", value); // 3: Resources
		} else if ("4".equals(messageBO.getPosition())) {
			editor.putString("pref_key_wecloud_push_discovery", value); // 4: Discovery
		}

		// commit writes synchronously, so the values are stored before the chain returns.
		editor.commit();
	}

	private void clearState(Context context, long messageId) {
		SharedPreferences sp = AppBaseApplication.get(context).getAppComponent().getPreferences();

		long id = sp.getLong("pref_key_wecloud_push_message_id", 0);
		// 0 means nothing is stored; a different id belongs to a later saved message, whose data
		// stays.
		if (id == 0 || id != messageId) {
			return;
		}

		SharedPreferences.Editor editor = sp.edit();

		editor.putLong("pref_key_wecloud_push_message_id", 0);

		String name = null;
		String position = sp.getString("pref_key_wecloud_push_message_position", "");
		if ("1".equals(position)) {
			name = "pref_key_wecloud_push_main_conversation";
		} else if ("2".equals(position)) {
			name = "pref_key_wecloud_push_contacts";
		} else if ("3".equals(position)) {
			name = "pref_key_wecloud_push_resources";
		} else if ("4".equals(position)) {
			name = "pref_key_wecloud_push_discovery";
		}

		// An unknown or empty position leaves every JSON slot untouched.
		if (!TextUtils.isEmpty(name)) {
			editor.putString(name, "");
		}

		editor.putString("pref_key_wecloud_push_message_position", "");

		editor.commit();
	}

}
