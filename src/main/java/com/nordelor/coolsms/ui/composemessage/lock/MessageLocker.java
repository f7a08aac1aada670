/*
 * Sets the locked column to 1 or 0 for a message, doing the database write on a new background
 * thread with no completion callback. lockMessage picks the group path only for an SMS in a
 * multi-recipient thread while MmsConfig.notifyOnReceive is set. The group path updates every SMS
 * part of the activity's group message, starting one thread per part.
 */
package com.nordelor.coolsms.ui.composemessage.lock;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;

import java.util.ArrayList;

public class MessageLocker {
	public static void lockMessage(ComposeMessageActivity activity, MessageItem item, boolean lock) {
		if (MmsConfig.notifyOnReceive && activity.isMultiRecipients() && item.isSms()) {
			lockGroupMessage(activity, item, activity.getGroupMessage(), lock);
		} else {
			lockSingleMessage(activity, item, lock);
		}
	}
	public static void lockSingleMessage(ComposeMessageActivity activity, MessageItem item, boolean lock) {
		final Uri uri = item.messageUri;
		// The item's dbSrc is passed as the thread id argument of the update.
		final int threadId = item.dbSrc;
		final ContentValues values = new ContentValues(1);
		values.put("locked", Integer.valueOf(lock ? 1 : 0));
		// The adapter is flagged for a rebind before the write is queued, so the write may not
		// have finished when the list redraws.
		if (activity.mMsgListAdapter != null) {
			activity.mMsgListAdapter.showAvatar = false;
			activity.mMsgListAdapter.needsRebind = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				SmsMmsDbManager.update(activity, uri, values, null, null, threadId);
			}
		}, "lockMessageThread").start();
	}
	private static void lockGroupMessage(ComposeMessageActivity activity, MessageItem item, Conversation2 groupMessage, boolean lock) {
		// A null group message does nothing, and there is no fallback to the single-message path.
		if (groupMessage != null) {
			int threadId = item.dbSrc;
			// One ContentValues instance is shared by every part's runnable and is not changed
			// after this line.
			final ContentValues values = new ContentValues(1);
			values.put("locked", Integer.valueOf(lock ? 1 : 0));
			if (activity.mMsgListAdapter != null) {
				activity.mMsgListAdapter.showAvatar = false;
				activity.mMsgListAdapter.needsRebind = true;
			}
			ArrayList<com.nordelor.coolsms.data.MessageItem> messageItems =
					(ArrayList<com.nordelor.coolsms.data.MessageItem>) groupMessage.getMessages();
			for (com.nordelor.coolsms.data.MessageItem messageItem : messageItems) {
				// For example, a group of three parts starts three threads, each updating its own
				// SMS URI.
				final Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageItem.id);
				new Thread(new LockGroupMessageRunnable(activity, uri, values, threadId)
						, "lockGroupMessageThread").start();
			}
		}
	}
	private static class LockGroupMessageRunnable implements Runnable {
		Context context;
		Uri uri;
		ContentValues values;
		int threadId;
		public LockGroupMessageRunnable(Context context, Uri uri, ContentValues values, int threadId) {
			// The runnable keeps the application context rather than the activity while the thread
			// runs.
			this.context = context.getApplicationContext();
			this.uri = uri;
			this.values = values;
			this.threadId = threadId;
		}
		@Override
		public void run() {
			SmsMmsDbManager.update(context, uri, values, null, null, threadId);
		}
	}
}
