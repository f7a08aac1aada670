/*
 * Runs the popup's quick reply and its batch delete, mark-read and mark-unread jobs on the
 * IntentService worker thread, one intent at a time. Callers go through beginStartingService,
 * which takes a shared partial wake lock before startService; onHandleIntent picks the job by
 * action and releases that lock in its finally, whether the job returns or throws. Each message
 * arrives as a Bundle turned into a MessageItem, whose id, type and subId choose the row URI and
 * the store written. After a batch, notifyNewMessage is called once for each store id touched.
 */
package com.nordelor.coolsms.smspopup;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;

/**
 * The popup window's work off the main thread: a quick reply to the shown message, and deleting,
 * marking read or unread the messages it lists (EXTRA_MESSAGE_LIST, Bundles of MessageItem).
 */
public class SmsPopupUtilsService extends IntentService {

    private static final String TAG = "SmsPopupUtilsService";

    public static final String ACTION_QUICKREPLY = AppConstants.actionPrefix + ".smspopup.QUICKREPLY";
    public static final String ACTION_DELETE_MUTIL_MESSAGE = AppConstants.actionPrefix + ".smspopup.DELETE_MESSAGES";
    public static final String ACTION_MARK_MUTIL_MESSAGE_READ = AppConstants.actionPrefix + ".smspopup.MARK_READ";
    public static final String ACTION_MARK_MUTIL_MESSAGE_UNREAD = AppConstants.actionPrefix + ".smspopup.MARK_UNREAD";

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    /**
     * Guards creating, acquiring and releasing the single static wake lock, which every start and
     * every handled intent share.
     */
    private static final Object sLock = new Object();
    private static PowerManager.WakeLock sWakeLock;

    public SmsPopupUtilsService() {
        super(TAG);
    }

    /** Starts the service holding a partial wake lock until the work is done. */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (sLock) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    // Not reference counted, so one release ends the lock however many starts
                    // acquired it; the acquire timeout ends it anyway if no release comes.
                    sWakeLock.setReferenceCounted(false);
                }
            }
            if (sWakeLock != null) {
                // Taken before startService so the device stays awake until the intent is handled;
                // it expires after 60 000 ms on its own.
                sWakeLock.acquire(60 * 1000L);
            }
        }
        // The service is started even when no PowerManager was available and no lock is held.
        context.startService(intent);
    }

    private static void finishStartingService() {
        synchronized (sLock) {
            if (sWakeLock != null && sWakeLock.isHeld()) {
                sWakeLock.release();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_QUICKREPLY.equals(action)) {
                quickReply(intent);
            } else if (ACTION_DELETE_MUTIL_MESSAGE.equals(action)) {
                forEachMessage(intent, 0);
            } else if (ACTION_MARK_MUTIL_MESSAGE_READ.equals(action)) {
                forEachMessage(intent, 1);
            } else if (ACTION_MARK_MUTIL_MESSAGE_UNREAD.equals(action)) {
                forEachMessage(intent, 2);
            }
        } catch (Exception e) {
            // Any failure of a job is logged and swallowed here rather than thrown to the service.
            Loger.e(TAG, "popup action failed", e);
        } finally {
            // Runs for a null intent and for unknown actions too, so each start is matched by a
            // release.
            finishStartingService();
        }
    }

    /** Sends the reply text to the sender of the message and marks the message read. */
    private void quickReply(Intent intent) {
        Bundle extras = intent.getExtras();
        String reply = intent.getStringExtra(MessageItem.EXTRA_REPLY_TEXT);
        if (extras == null || TextUtils.isEmpty(reply)) {
            return;
        }
        // The message is rebuilt from the whole extras bundle, which supplies the address, thread
        // id and subId used below.
        MessageItem message = new MessageItem(getApplicationContext(), extras);
        // Defaults to -1 when the extra is absent; it goes to sendSms next to the message's own
        // subId.
        int simId = intent.getIntExtra(MessageItem.EXTRA_SUB_ID, -1);
        if (TextUtils.isEmpty(message.getAddress())) {
            return;
        }
        SmsMmsDbUtils.sendSms(getApplicationContext(), reply, message.getAddress(), message.getThreadId(), simId,
                message.getSubId());
        // The replied-to message is marked read; markRead skips it when its id is 0 or less.
        markRead(message, true);
        MessagingNotification.notifyNewMessage(getApplicationContext(), false, false, message.getSubId(), null);
    }

    /** op 0 delete, 1 mark read, 2 mark unread. */
    private void forEachMessage(Intent intent, int op) {
        ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(MessageItem.EXTRA_MESSAGE_LIST);
        if (list == null) {
            return;
        }
        // One flag per store id 0 to 2; an item with any other subId is still processed but
        // triggers no notification call.
        boolean[] touched = new boolean[3];
        for (Parcelable p : list) {
            if (!(p instanceof Bundle)) {
                continue;
            }
            MessageItem item = new MessageItem(getApplicationContext(), (Bundle) p);
            long id = item.getMessageId();
            if (id <= 0) {
                continue;
            }
            Uri row = ContentUris.withAppendedId(item.getMessageType() == MessageItem.TYPE_MMS ? MMS_URI : SMS_URI, id);
            if (op == 0) {
                SmsMmsDbManager.delete(getApplicationContext(), row, null, null, item.getSubId());
            } else {
                markRead(item, op == 1);
            }
            if (item.getSubId() >= 0 && item.getSubId() < touched.length) {
                touched[item.getSubId()] = true;
            }
        }
        // Notifies once per touched store, not once per message, so a batch of 20 messages in
        // store 0 makes one call.
        for (int dbSrc = 0; dbSrc < touched.length; dbSrc++) {
            if (touched[dbSrc]) {
                MessagingNotification.notifyNewMessage(getApplicationContext(), false, false, dbSrc, null);
            }
        }
    }

    private void markRead(MessageItem item, boolean read) {
        long id = item.getMessageId();
        if (id <= 0) {
            return;
        }
        // Marking read goes through SmsPopupHelper; marking unread writes read = 0 straight to the
        // row.
        if (read) {
            SmsPopupHelper.markAsRead(getApplicationContext(), id, item.getMessageType(), item.getSubId());
        } else {
            ContentValues values = new ContentValues();
            values.put("read", 0);
            Uri row = ContentUris.withAppendedId(item.getMessageType() == MessageItem.TYPE_MMS ? MMS_URI : SMS_URI, id);
            SmsMmsDbManager.update(getApplicationContext(), row, values, null, null, item.getSubId());
        }
    }
}
