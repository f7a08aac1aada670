/*
 * Processes one incoming MMS WAP push PDU on a background thread, storing it and starting the
 * follow-up work. The caller takes a shared, reference-counted partial wake lock through
 * beginStartingTask before executing, and runInBackground releases one reference once handleIntent
 * returns. handleIntent branches on the PDU message type. Delivery and read-orig indications are
 * stored in the thread of the matching sent request. Notification indications are checked for
 * duplicates by content location, stored with a pending due time, passed to handleReceivedMms for
 * notification and sent to TransactionService.
 */
package com.nordelor.coolsms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.nordelor.android.telephony.Telephony.Mms;
import com.nordelor.android.telephony.Telephony.Mms.Inbox;
import com.nordelor.android.telephony.Telephony.MmsSms;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.smspopup.MessageItem;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;
import com.nordelor.coolsms.util.DownloadStatusManager;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.MessageCleaner;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.pdu.DeliveryInd;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.NotificationInd;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.ReadOrigInd;

public class ReceivePushTask extends AsyncTask<Intent, Void, Void> {
    private static final String TAG = "ReceivePushTask";

    // Wake lock shared by all push tasks.
    private static final Object LOCK = new Object();
    /**
     * Created lazily and shared by every instance under LOCK; because it is reference counted,
     * each acquire in beginStartingTask needs exactly one release in finishStartingTask before the
     * CPU lock is dropped.
     */
    private static PowerManager.WakeLock wakeLock = null;

    private Context context;
    private GenericPdu pdu;
    /**
     * Turned into a 0/1 database source (1 when true) for every persister, query and update, and
     * also one of the flags that lets a PDU be handled on older platforms.
     */
    private boolean fromDb;

    @Override
    protected Void doInBackground(Intent... params) {
        return runInBackground(params);
    }

    public ReceivePushTask(Context context, GenericPdu pdu, boolean fromDb) {
        this.context = context;
        this.pdu = pdu;
        this.fromDb = fromDb;
    }

    /**
     * The release comes after handleIntent returns, which catches MmsException and
     * RuntimeException itself, so those failures still reach finishStartingTask.
     */
    protected Void runInBackground(Intent... intents) {
        Void result = handleIntent(intents);
        finishStartingTask();
        return result;
    }

    /**
     * Meant to be called before the task is executed so the device stays awake until the
     * background work ends; the lock is created only once, so all tasks count against the same
     * lock.
     */
    public void beginStartingTask(Context context) {
        synchronized (LOCK) {
            Loger.v(TAG, "PushReceiver: beginStartingTask()");
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        TAG + ".PushReceiver");
                wakeLock.setReferenceCounted(true);
            }

            wakeLock.acquire();
        }
    }

    /**
     * Drops one reference only. For example, if two tasks each acquire, the count goes to 2; the
     * first finish leaves 1 and the lock stays held until the second finishes.
     */
    public void finishStartingTask() {
        synchronized (LOCK) {
            Loger.v(TAG, "PushReceiver: finishStartingTask()");
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    private Void handleIntent(Intent... intents) {
        // Only the first intent is read; any further ones are ignored.
        Intent intent = intents[0];

        boolean mmsNewRule = MmsConfig.isGroupMessageEnabled(context);
        boolean b = MmsConfig.debugLogging;
        boolean blockMssage = MmsConfig.isPrivacyLockAllowed(context);
        // Handling is allowed if any one of debug logging, group messaging, the fromDb source or
        // the privacy lock setting is on.
        boolean allowFrom = b || mmsNewRule || fromDb || blockMssage;

        // On KitKat, or when the default SMS role is disabled, the flags above are overridden and
        // only a WAP_PUSH_DELIVER action allows handling.
        if (SmsCompat.isKitKat() || SmsCompat.isDefaultSmsDisabled()) {
            allowFrom = intent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER");
        }

        // Stays -1 without sub-id support, and -1 turns off every sim-id write below.
        int simId = -1;
        if (DualSimUtil.getSubIdColumn()) {
            simId = DualSimUtil.getInstance().getSimId(pdu, intent);
        }

        // Get persistence module
        PduPersister p = PduPersister.getPduPersister(fromDb ? 1 : 0);

        // Get MMS data
        int type = pdu.getMessageType();

        try {
            switch (type) {
                case 134: // delivery indication
                case 136: { // read-orig indication
                    if (allowFrom) {
                        // -1 means no single sent request matched, so the indication is dropped
                        // without being persisted.
                        long threadId = findThreadId(context, pdu, type, fromDb ? 1 : 0);
                        if (threadId != -1) {
                            // The persister picks its own thread, so the thread_id update below
                            // moves the indication into the conversation of the original sent
                            // message.
                            Uri uri = p.persist(pdu, Inbox.CONTENT_URI);

                            // The sim-id column is written only when dual-SIM support is on, the
                            // column name is known, the insert gave a URI and a SIM was found.
                            if (DualSimUtil.getSubIdColumn() && DualSimUtil.getInstance().getCursorSimIdColumn() != null && uri != null) {
                                if (simId != -1) {
                                    ContentValues values = new ContentValues(1);
                                    values.put(DualSimUtil.getInstance().getCursorSimIdColumn(), simId);
                                    SmsMmsDbManager.update(context, uri, values, null, null, fromDb ? 1 : 0);
                                }
                            }

                            // Update thread ID for ReadOrigInd & DeliveryInd.
                            ContentValues values = new ContentValues(1);
                            values.put("thread_id", threadId);
                            SmsMmsDbManager.update(context, uri, values, null, null, fromDb ? 1 : 0);
                        }
                    }
                    break;
                }
                case 130: { // notification indication
                    if (allowFrom) {
                        NotificationInd nInd = (NotificationInd) pdu;

                        if (MmsConfig.isDeliveryReportsSupported()) {
                            // Append the extra bytes when the content location ends with '='.
                            byte[] contentLocation = nInd.getContentLocation();
                            // For example, a 10-byte location ending in '=' and a 4-byte extra
                            // become a 14-byte location, with the extra copied right after the
                            // original bytes.
                            if ('=' == contentLocation[contentLocation.length - 1]) {
                                byte[] checkSum = nInd.getExtra();
                                byte[] newContentLocation = new byte[contentLocation.length + checkSum.length];
                                System.arraycopy(contentLocation, 0, newContentLocation, 0, contentLocation.length);
                                System.arraycopy(checkSum, 0, newContentLocation, contentLocation.length, checkSum.length);
                                nInd.setContentLocation(newContentLocation);
                            }
                        }

                        /* Have we already downloaded this message? */
                        if (!isDuplicate(context, nInd, fromDb ? 1 : 0)) {
                            Uri uri = p.persist(pdu, Inbox.CONTENT_URI);
                            try {
                                if (DualSimUtil.getSubIdColumn() && DualSimUtil.getInstance().getCursorSimIdColumn() != null && uri != null) {
                                    if (simId != -1) {
                                        ContentValues values = new ContentValues(1);
                                        values.put(DualSimUtil.getInstance().getCursorSimIdColumn(), simId);
                                        SmsMmsDbManager.update(context, uri, values, null, null, fromDb ? 1 : 0);
                                    }
                                }

                                /* Set the due time of the pending message */
                                ContentValues values = new ContentValues(2);
                                // The pending row gets the current time plus a fixed offset.
                                values.put("due_time",
                                        System.currentTimeMillis() + 1913787392L);
                                // The sim id is added to the same pending update when the SMS sim
                                // column is known, so a single update sets both values.
                                if (DualSimUtil.getSubIdColumn() && DualSimUtil.getInstance().getSmsSimIdColumn() != null) {
                                    if (simId != -1) {
                                        values.put(DualSimUtil.getInstance().getSmsSimIdColumn(), simId);
                                    }
                                }
                                long msgId = ContentUris.parseId(uri);
                                int count = SmsMmsDbManager.update(context, MmsSms.PendingMessages.CONTENT_URI, values,
                                        "msg_id=" + msgId, null,
                                        fromDb ? 1 : 0);
                                // A -1 result with dual-SIM on is treated as a failed update, and
                                // it is retried with only due_time, without the sim-id column.
                                if (count == -1 && DualSimUtil.getSubIdColumn()) {
                                    values = new ContentValues(1);
                                    values.put("due_time",
                                            System.currentTimeMillis() + 1913787392L);
                                    SmsMmsDbManager.update(context, MmsSms.PendingMessages.CONTENT_URI, values,
                                            "msg_id=" + msgId, null,
                                            fromDb ? 1 : 0);
                                }
                            } catch (Throwable t) {
                                // Failures in the sim-id or pending updates are only logged, so
                                // the notification and the download request below still go ahead.
                                Loger.e(TAG, "", t);
                            }

                            // While a download is in progress, notification is skipped here;
                            // handleReceivedMms can block for up to about 16 seconds because of
                            // its retries.
                            if (!DownloadStatusManager.getInstance().isDownloading()) {
                                handleReceivedMms(context, uri, pdu, fromDb ? 1 : 0, simId);
                            }

                            // TransactionService gets the database source, the stored URI, type 0
                            // and, with dual-SIM on, the sim id under the extra name from
                            // DualSimUtil.
                            Intent dineIntent = new Intent(context, TransactionService.class);
                            dineIntent.putExtra("dbSrc", fromDb ? 1 : 0);
                            dineIntent.putExtra("uri", uri.toString());
                            dineIntent.putExtra("type", 0);
                            if (DualSimUtil.getSubIdColumn()) {
                                dineIntent.putExtra(DualSimUtil.getInstance().getExtraName(), simId);
                            }
                            context.startService(dineIntent);

                        } else if (Loger.isD()) {
                            Loger.v(TAG, "Skip downloading duplicate message: "
                                    + new String(nInd.getContentLocation()));
                        }

                    } else {
                        // When handling is not allowed, nothing is persisted or downloaded, but
                        // the message is still loaded from the PDU alone (null URI) and notified.
                        handleReceivedMms(context, null, pdu, fromDb ? 1 : 0, simId);
                    }
                    break;
                }
                default:
                    // Any other message type is only logged; nothing is stored.
                    Loger.e(TAG, "Received unrecognized PDU.");
            }
        } catch (MmsException e) {
            // Errors are caught here so the task ends normally and the wake lock reference is
            // still released.
            Loger.e(TAG, "Failed to save the data from PUSH: type=" + type, e);
        } catch (RuntimeException e) {
            Loger.e(TAG, "Unexpected RuntimeException.", e);
        }

        if (Loger.isD()) {
            Loger.v(TAG, "PUSH Intent processed.");
        }

        return null;
    }

    /**
     * Checks whether a message with the content location of the push notification
     * is already stored in the database.
     *
     * @param context            The context
     * @param notificationInd    The notification from the push
     * @param dbSrc              The database source
     * @return  `true` if the pushed message is already in the DB, `false` otherwise
     */
    private boolean isDuplicate(Context context, NotificationInd notificationInd, int dbSrc) {
        // A null content location is never treated as a duplicate; otherwise any stored MMS whose
        // ct_l equals the location string counts as a match.
        byte[] rawLocation = notificationInd.getContentLocation();
        if (rawLocation != null) {
            String location = new String(rawLocation);
            String[] selectionArgs = new String[]{ location };
            Cursor cursor = SmsMmsDbManager.query(context, Mms.CONTENT_URI, new String[] {"_id"},
                    "ct_l = ?", selectionArgs, null, dbSrc);
            if (cursor != null) {
                try {
                    int count = cursor.getCount();
                    if (count > 0) {
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Reads the message id from a DeliveryInd for type 134 and from a ReadOrigInd otherwise, then
     * returns the thread of the matching sent request, or -1.
     */
    private long findThreadId(Context context, GenericPdu pdu, int type, int dbSrc) {
        String messageId;

        if (type == 134) {
            messageId = new String(((DeliveryInd) pdu).getMessageId());
        } else {
            messageId = new String(((ReadOrigInd) pdu).getMessageId());
        }

        // Looks up the sent request (message type 128) with this message id.
        StringBuilder _where = new StringBuilder(40);
        // With no selection args, the id is quoted inline with sqlEscapeString so quotes inside it
        // cannot break the WHERE clause.
        _where.append("m_id").append('=')
                .append(DatabaseUtils.sqlEscapeString(messageId));
        _where.append(" AND ").append("m_type").append('=')
                .append(128);

        Cursor cursor = SmsMmsDbManager.query(
                context, Mms.CONTENT_URI,
                new String[]{"thread_id"}, _where.toString(), null, null, dbSrc);
        if (cursor != null) {
            try {
                // Only one matching row yields a thread; zero or several matches both give -1.
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Loads the message up to 16 times, one second apart; the first attempt uses the given URI and
     * later ones rely on the PDU only. A blocked sender ends the loop with no notification.
     */
    public static void handleReceivedMms(Context context, Uri uri, GenericPdu pdu, int dbSrc, int simId) {
        Loger.v(TAG, "MMS received!");
        int count = 0;
        Uri file;
        MessageItem mmsMessage = null;
        file = uri;

        // Retries loading the message, switching the load mode after eight attempts.
        while (mmsMessage == null && count < 16) {
            if (count < 8) {
                mmsMessage = DraftStore.loadMessage(context, 0, file, pdu, 0, dbSrc);
            } else {
                mmsMessage = DraftStore.loadMessage(context, 0, file, pdu, 1, dbSrc);
            }
            Log.e(TAG, "count=" + count + " mmsMessage == null:" + (mmsMessage == null));
            if(mmsMessage == null) {
                if(file != null) {
                    // After the first failure the URI is dropped, so every later attempt loads
                    // from the PDU alone.
                    file = null;
                }

                count += 1;
                try {
                    // An interrupted sleep is ignored and still counts as an attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore and retry
                }
            } else {
                // Blocked senders are only marked; the notification and cleanup steps are skipped.
                if (ISecurityAndPrivacy.getInstance().isBlocked(mmsMessage.getPhone())) {
                    mmsMessage.markBlocked();
                    break;
                }
                boolean privateBox = PrivateBoxChecker.isPrivateBox(mmsMessage.getPhone());

                // The current phone is set only for this notification and reset right after it, so
                // per-sender notification settings apply to this sender alone.
                NotifyPrefs.getInstance().setCurrentPhone(mmsMessage.getPhone());
                MessagingNotification.notifyMessage(context, true, false, mmsMessage.getBody(), null);
                PushReceiver.notifyMessageReceived(context, mmsMessage, privateBox);
                NotifyPrefs.getInstance().reset();
                // Cleanup uses the stored URI, even if a retry succeeded after the URI was dropped.
                MessageCleaner.getInstance().cleanup(context, uri);
            }
        }
    }
}
