/*
 * Runs incoming-SMS and delivery-status work for the app on one background thread, one start
 * request at a time. Callers go through beginStartingService, which holds a shared partial wake
 * lock and starts the service; onStart posts each intent to ServiceHandler, which routes SMS
 * broadcasts to handleSmsIntent and status broadcasts to handleStatusIntent, then calls
 * finishStartingService. handleSmsIntent parses the PDUs, drops duplicates and then intercepts,
 * stores, moves to the private box or waits for the system to store the message before notifying.
 * handleStatusIntent reads a status-report PDU, writes a translated status to the sent message and
 * may show a notification.
 */
package com.nordelor.coolsms.smspopup;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.coolsmscom.BasicService;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.report.DeliveryReportRecorder;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.transaction.MessageStatusReceiver;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.transaction.PushReceiver;
import com.nordelor.coolsms.transaction.retry.SendRetryManager;
import com.nordelor.coolsms.transaction.duplicate.DuplicateMessageChecker;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;
import com.nordelor.coolsms.util.DeviceUtil;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmsconv.ConversationHelper;

/**
 * Every path through onStart ends in finishStartingService, so each start id is handed back once
 * its intent has been processed or skipped.
 */
public class SmsReceiverService extends BasicService {

    /**
     * Number of passes the receive loop makes when the system, not this service, is expected to
     * insert the message; with a one-second sleep after each miss the service waits about fifteen
     * seconds before giving up.
     */
    public static final int SMS_MESSAGE_RETRY = 15;

    // Wake lock we hold while running.
    private static final Object wakeLockGuard = new Object();
    /**
     * One lock is shared by all starts and is guarded by wakeLockGuard; it is set to
     * non-reference-counted in beginStartingService, so one release ends the hold no matter how
     * many acquires came before.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Intent extra read in handleSmsIntent: 65536 (the default when absent) is the normal box,
     * 65537 the private box and 65540 an intercepted message.
     */
    public static final String IS_PRIVATE_BOX = AppConstants.basePackage
            + ".IS_PRIVATE_BOX";

    private Looper looper;
    private ServiceHandler handler;
    private Context appContext;

    /**
     * Receive counters are public statics; within this class they are only incremented in
     * handleSmsIntent, which runs on the single handler thread.
     */
    public static int mTotalReceive = 0;
    public static int mTotalInsert = 0;
    public static int mTotalFlashSms = 0;

    /**
     * Set only when startForeground succeeded, so onDestroy calls stopForeground only in that
     * case.
     */
    private boolean isForeground;

    /**
     * Column order matters: updateMessageStatus reads index 0 as the message id and index 1 as the
     * sent date.
     */
    private static final String[] projection = new String[] { "_id",
        "date", };

    /**
     * The message id is appended to this URI to address the status of a single SMS row.
     */
    private static final Uri statusUri = Uri.parse("content://sms/status");

    @Override
    public void onCreate() {
        isForeground = false;
        // startForeground failures are caught and logged, and the service keeps running as a plain
        // background service.
        if (MmsConfig.isForegroundServiceEnabled(getApplicationContext())) {
            try {
                startForeground(8000, AddressHelper.createNotification(this));
                isForeground = true;
            } catch (Throwable e) {
                Loger.e("SmsReceiverService", "", e);
            }
        }

        Loger.v("SmsReceiverService", "SMSReceiverService: onCreate()");
        // A single thread at background priority means intents are handled strictly in the order
        // they were started, never in parallel.
        HandlerThread thread = new HandlerThread("SmsReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        appContext = getApplicationContext();
        looper = thread.getLooper();
        // The handler must exist before onStart can run, since onStart posts straight to it.
        handler = new ServiceHandler(looper);
    }

    // handler that receives messages from thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 and obj are filled by onStart with the start id and the start intent.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;

            if (intent != null) {
                String action = intent.getAction();

                // Both the standard receive and deliver broadcasts and any intent DualSimUtil
                // accepts take the SMS path; status intents are matched by the action constant
                // from MessageStatusReceiver, and any other action is ignored.
                if ("android.provider.Telephony.SMS_RECEIVED".equals(action)
                        || "android.provider.Telephony.SMS_DELIVER".equals(action)
                        || DualSimUtil.shouldHandle(intent)) {
                    handleSmsIntent(intent);

                } else if (MessageStatusReceiver.ACTION_MESSAGE_STATUS_RECEVIER_SERVICE_STARTER
                        .equals(action)) {
                    handleStatusIntent(SmsReceiverService.this, intent);

                }

            }

            // always stop if we get here
            finishStartingService(SmsReceiverService.this, serviceId);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Loger.v("SmsReceiverService", "SMSReceiverService: onStart()");
        // onStart only queues the work and returns at once; the heavy lifting happens on the
        // handler thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        Loger.v("SmsReceiverService", "SMSReceiverService: onDestroy()");
        // Quitting the looper stops the thread; messages still queued are not processed.
        looper.quit();
        if (isForeground) {
            try {
                stopForeground(true);
                isForeground = false;
            } catch (Throwable e) {
                Loger.e("SmsReceiverService", "", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    /**
     * handleSMSIntent()
     *
     * Deal with an incoming SMS broadcast intent. Extracts SMS information and
     * puts it in the SMS database. Expects invoking method to release wake lock
     * before expiration.
     *
     * @param intent
     *            Intent containing the received SMS
     *
     */
    private void handleSmsIntent(Intent intent) {
        Loger.v("SmsReceiverService", "SMSReceiver: Intercept SMS");

        final Bundle bundle = intent.getExtras();
        // Starts as true only for SMS_DELIVER; the value may be overwritten further down depending
        // on the device's default-SMS state.
        boolean isSaveState = "android.provider.Telephony.SMS_DELIVER".equals(intent
                .getAction());
        SmsMessage[] messages = null;

        if (bundle != null) {
            // With a sub id column the dual-SIM adapter parses the PDUs; if caching them throws,
            // the messages are parsed again by DraftStore and the adapter's result is dropped.
            if (DualSimUtil.getSubIdColumn()) {
                messages = DualSimUtil.getAdapter().parseMessages(intent);
                try {
                    DraftStore.cacheMessages(messages);
                } catch (Throwable e) {
                    messages = DraftStore.parseMessages(intent);
                    Loger.e("SmsReceiverService", "", e);
                }
            } else {
                messages = DraftStore.parseMessages(intent);
            }

            if (messages != null) {
                if (messages != null) {
                    // The same timestamp is used for the duplicate check, storage, MessageItem
                    // creation and interception, so all of them agree on when the message arrived.
                    long currTime = System.currentTimeMillis();

                    // ignore duplicate messages
                    if (isDuplicateMessage(messages, currTime)) {
                        StatisticsUploader.logEventWithTag("receive_sms",
                                "duplicate");
                        return;
                    }
                    // Stays -1 when the device has no sub id column; otherwise it comes from the
                    // first message part.
                    int subId = -1;
                    if (DualSimUtil.getSubIdColumn()) {
                        subId = DualSimUtil.getAdapter().getSimId(messages[0], intent);
                    }
                    final String sender = SmsMmsDbUtils.getSenderAddress(appContext, messages[0]);
                    // The joined bodies of all parts serve as the key for interception lookups and
                    // saving.
                    String msgKey = SmsMmsDbUtils.concatMessageBodies(messages);
                    noteMessageKeys(sender, msgKey);

                    boolean isInCitizen = false;
                    if (MmsConfig.DEBUG_MODE) {
                        isInCitizen = true;
                    }
                    // 65536: default box, 65537: private box, 65540: intercepted
                    int isPrivateBox = intent.getIntExtra(IS_PRIVATE_BOX, 65536);

                    // Java binds && tighter than ||, so this reads (not debug and modern mode) or
                    // not intercepted. Example: modern mode, debug off, extra 65540 enters this
                    // branch and the interception is handled after the row exists; in legacy mode
                    // or debug, 65540 goes to the else branch and nothing is stored.
                    if (!isInCitizen && DeviceUtils.isModernSmsMode() || isPrivateBox != 65540) {
                        boolean isPrivate = isPrivateBox == 65537;

                        // check the treatment message function
                        boolean isNeedTreatment = Boolean.parseBoolean(appContext
                                .getString(R.string.pref_key_coolsms_treatment_msg_default));

                        // A SIM id column value of 3 on a sub-id device turns treatment off
                        // regardless of the resource.
                        if (DualSimUtil.getSubIdColumn() && DualSimUtil.getSimIdColumn() == 3) {
                            isNeedTreatment = false;
                        }

                        if (!DeviceUtils.isModernSmsMode()) {
                            // Non-short-circuit OR: in legacy mode any one of debug mode,
                            // treatment or the private box makes the service save the message
                            // itself.
                            isInCitizen = (isInCitizen | isNeedTreatment | isPrivate);
                        }
                        // the broadcast action decides on saving only on default-SMS devices
                        if (!SmsCompat.isDefaultSmsDevice()
                                && !SmsCompat.isDefaultSmsDisabled()) {
                            // Here the broadcast action no longer counts; saving depends only on
                            // isInCitizen.
                            isSaveState = isInCitizen;
                        }

                        Uri smsUri = null;

                        // The error code extra defaults to 0; the privacy flag passed to
                        // storeMessage is 1 only for a private message in legacy mode.
                        if (isSaveState) {
                            // In modern mode the system row comes first; the private copy follows below.
                            smsUri = SmsMmsDbUtils.storeMessage(this, messages,
                                    intent.getIntExtra("errorCode", 0),
                                    isPrivate && !DeviceUtils.isModernSmsMode() ? 1 : 0, false, subId, currTime);
                            String serviceCenter = messages[0].getServiceCenterAddress();
                            // A non-empty service centre from the first part is handed to
                            // SendRetryManager; an empty or null one leaves the stored value
                            // untouched.
                            if (!TextUtils.isEmpty(serviceCenter)) {
                                SendRetryManager.setServiceCenter(serviceCenter);
                            }
                        }

                        MessageItem messageItem = null;
                        try {
                            // In modern mode the item is always built as non-private because it
                            // points at the system row; the private copy is made later in the
                            // retry loop.
                            if (DeviceUtils.isModernSmsMode()) {
                                messageItem = new MessageItem(appContext, messages, currTime, smsUri, false,
                                        subId);
                            } else {
                                messageItem = new MessageItem(appContext, messages, currTime, smsUri, isPrivate, subId);
                            }

                            // A true result from either handler means the message was fully dealt
                            // with and no generic notification or polling follows.
                            if (messageItem != null && messageItem.handleDirect()) {
                                return;
                            } else {
                                if (messageItem != null && messageItem.handleFallback()) {
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // On any failure while building or handling the item, the service
                            // waits one second and shows a generic new-message notification with
                            // no item; a second failure is swallowed and the message is dropped
                            // silently.
                            try {
                                Thread.sleep(1000);
                                NotifyPrefs.getInstance().setCurrentPhone(null);
                                MessagingNotification.notifyNewMessage(getApplication().getApplicationContext(),
                                        true, false, isPrivate ? 1 : 0,
                                        null);
                                NotifyPrefs.getInstance().reset();
                                StatisticsUploader.logEventWithTag("receive_sms", "notify");
                                return;
                            } catch (Exception ex) {
                                return;
                            }
                        }

                        ++mTotalReceive;
                        // Class 0 messages of SMS type 0 are only counted here; they are not
                        // polled for, stored or notified in this method.
                        if (messageItem.getSmsType() == 0
                                && messageItem.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
                            // Flash SMS
                            ++mTotalFlashSms;
                        } else {

                            // When the service stored the row itself one pass is enough; otherwise
                            // it polls up to SMS_MESSAGE_RETRY times for the id the system
                            // assigns.
                            int maxTry = 1;
                            if (!isSaveState) {
                                maxTry = SMS_MESSAGE_RETRY;
                            }
                            for (int i = 0; i < maxTry; i++) {

                                // The id is read again on each pass; 0 means the row has not been
                                // found yet.
                                long messageId = messageItem.getMessageId();
                                if (messageId != 0) {
                                    // normal case
                                    if (DeviceUtils.isTimeAdjustEnabled()) {
                                        updateTimeStamp(messageItem, true);
                                    } else {
                                        updateTimeStamp(messageItem, false);
                                    }

                                    // in modern mode, move private messages into the private box
                                    // and drop intercepted ones from the system database
                                    if (DeviceUtils.isModernSmsMode()) {
                                        // The private copy is stored with flag 1, the item is
                                        // rebuilt on the new URI so the notification points at it,
                                        // and the system row with the old id is deleted.
                                        if (isPrivateBox == 65537) {
                                            smsUri = SmsMmsDbUtils.storeMessage(this, messages,
                                                    intent.getIntExtra("errorCode", 0),
                                                    1, false, subId,
                                                    currTime);

                                            messageItem = new MessageItem(appContext, messages,
                                                    currTime, smsUri, true, subId);
                                            SmsMmsDbManager.delete(appContext,
                                                    ContentUris
                                                            .withAppendedId(Telephony.Sms.CONTENT_URI,
                                                                    messageId), null, null, 0);
                                        } else if (isPrivateBox == 65540) {
                                            // The intercepted message is matched and saved to the
                                            // interception store, then the system row is marked
                                            // read and deleted; a failed read update is only
                                            // logged and the delete still runs.
                                            SmsInterceptionManager.InterceptMatch interceptedMatch = new SmsInterceptionManager.InterceptMatch();
                                            SmsInterceptionManager.getInstance()
                                                    .shouldIntercept(-500L, sender, msgKey, interceptedMatch);
                                            SmsInterceptionManager.getInstance()
                                                    .saveInterceptedSms(sender, msgKey, subId, interceptedMatch);
                                            try {
                                                ContentValues values = new ContentValues();
                                                values.put("read", "1");
                                                SmsMmsDbManager.update(appContext,
                                                        ContentUris
                                                                .withAppendedId(Telephony.Sms.CONTENT_URI,
                                                                        messageId), values, null,
                                                        null, 0);
                                            } catch (Throwable e) {
                                                Loger.e("SmsReceiverService", "", e);
                                            }
                                            SmsMmsDbManager.delete(appContext,
                                                    ContentUris
                                                            .withAppendedId(Telephony.Sms.CONTENT_URI,
                                                                    messageId), null, null, 0);
                                            // Intercepted messages end here without any
                                            // new-message notification.
                                            return;
                                        }
                                    }
                                    notifyReceived(messageItem, isPrivate);

                                    if (!isSaveState) {
                                        StatisticsUploader.logEventWithTag("receive_sms", "notify");
                                    } else {
                                        if (isPrivate) {
                                            StatisticsUploader.logEventWithTag("receive_sms", "private");
                                        } else {
                                            StatisticsUploader.logEventWithTag("receive_sms", "insert");
                                            // Only saved non-private messages trigger a background
                                            // refresh of the conversation list.
                                            ConversationHelper.getInstance().refreshInBackground(getApplicationContext());
                                        }
                                    }

                                    return;
                                }

                                // If this service stored the row and still has no id, there is
                                // nothing to wait for, so the method returns without notifying.
                                if (isSaveState) {
                                    return;
                                }

                                try {
                                    // Sleep for 1 secs
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // After all polling passes have failed, only on supported devices at
                            // SDK level 10 does the service store the message itself and point the
                            // item at the new row.
                            if (!isSaveState && DeviceUtils.isSupportedDevice()
                                    && DeviceUtil.getSdkVersion() == 10) {
                                ++mTotalInsert;
                                smsUri = SmsMmsDbUtils.storeMessage(this, messages,
                                        intent.getIntExtra("errorCode", 0),
                                        messageItem.getSubId(), false, subId,
                                        currTime);
                                messageItem.setUri(smsUri);
                            }

                            // The caller may pass the largest known message id; -1 is used when
                            // the extra is absent, and DraftStore uses it to look for the message
                            // in the database.
                            long biggestId = intent.getLongExtra("biggestId",
                                    -1);
                            boolean isFind = DraftStore.isInDatabase(appContext,
                                    messageItem, biggestId);
                            if (isFind) {
                                notifyReceived(messageItem, isPrivate);
                                StatisticsUploader.logEventWithTag(
                                        "receive_sms", "notify");
                            }
                            // A message that still cannot be found is logged and produces no
                            // notification.
                            if (!isFind) {
                                Loger.e("SmsReceiverService",
                                        "Receiving SMS is not found in database");
                            }

                        }
                    } else {
                        SmsInterceptionManager.InterceptMatch interceptedMatch = new SmsInterceptionManager.InterceptMatch();
                        SmsInterceptionManager.getInstance().shouldIntercept(-500L, sender, msgKey, interceptedMatch);
                        SmsInterceptionManager.getInstance().saveInterceptedSms(sender, msgKey, subId, interceptedMatch);
                        StatisticsUploader.logEventWithTag("receive_sms", "intercepted");
                    }
                }
            }
        }
    }

    private void noteMessageKeys(String sender, String msgKey) {

    }

    /**
     * Only the first part's address, body and timestamp are compared; any error in the check
     * counts as not a duplicate, so the message is still processed.
     */
    private boolean isDuplicateMessage(SmsMessage[] messages, long currTime) {
        boolean isFind = false;
        try {
            isFind = DuplicateMessageChecker.isDuplicate(
                    messages[0].getOriginatingAddress(),
                    messages[0].getMessageBody(),
                    messages[0].getTimestampMillis(), currTime, 0);
        } catch (Throwable e) {
            Loger.e("SmsReceiverService", "", e);
        }
        return isFind;
    }

    /**
     * The sender is set as the current phone only for the length of this notification, so
     * per-contact notification settings apply, and reset afterwards.
     */
    private void notifyReceived(MessageItem messageItem, boolean isPrivate) {
        NotifyPrefs.getInstance()
                .setCurrentPhone(messageItem.getAddress());
        MessagingNotification.notifyNewMessage(getApplication()
                .getApplicationContext(), true, false,
                messageItem.getSubId(), messageItem);
        PushReceiver.notifyMessageReceived(appContext, messageItem, isPrivate);
        NotifyPrefs.getInstance().reset();
    }

    /**
     * Cases: offset set and needUpdate true adds the offset to the item's time; offset set and
     * needUpdate false reads the stored date and adds the offset, returning early if no row
     * matches; offset 0 with needUpdate writes the item's time unchanged; offset 0 without it
     * writes nothing.
     */
    private void updateTimeStamp(MessageItem messageItem, boolean needUpdate) {
        int ts = 0;
        try {
            // The offset is in hours; a value that does not parse leaves it at 0, which means no
            // shift.
            ts = Integer.parseInt(getString(R.string.pref_default_time_offset));
        } catch (NumberFormatException e) {
        }

        // The row is picked by the item's message id alone.
        String where = "_id=" + (new Long(messageItem.getMessageId())).toString();
        if (ts != 0) {
            if (needUpdate) {
                // Shift the MessageItem's own timestamp
                messageItem.setTimestamp(messageItem.getTimestamp() + (ts * 1000 * 60 * 60));
            } else {
                // Shift the timestamp stored in the database
                Cursor cursor = SmsMmsDbManager.query(appContext, Telephony.Sms.Inbox.CONTENT_URI,
                        new String[] { "date" }, where, null, null, messageItem.getSubId());
                // A null cursor skips the read, and the item's current timestamp is written back
                // unshifted.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            messageItem.setTimestamp(cursor.getLong(0) + (ts * 1000 * 60 * 60));
                        } else {
                            Loger.e("SmsReceiverService", "Failed to read time stamp from db");
                            return;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else if (!needUpdate) {
            return;
        }
        ContentValues cv = new ContentValues(1);
        cv.put("date", messageItem.getTimestamp());
        int updated = 0;
        try {
            // A NullPointerException from the update is caught, leaving updated at 0 so the
            // failure is logged below.
            updated = SmsMmsDbManager.update(appContext, Telephony.Sms.Inbox.CONTENT_URI, cv, where, null,
                    messageItem.getSubId());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (updated == 0) {
            Loger.e("SmsReceiverService", "Failed to update time stamp");
        }
    }

    /**
     * beginStartingService() Acquire a wake lock and start the SMS service.
     *
     * @param context
     *            Application context.
     * @param intent
     *            The intent broadcast by the SMS receiver.
     * @return None.
     */
    public static void beginStartingService(Context context, Intent intent) {
        // The wake lock is created on first use and acquired on every call; being
        // non-reference-counted, repeated acquires still amount to one hold that a single release
        // ends.
        synchronized (wakeLockGuard) {
            Loger.v("SmsReceiverService", "SMSReceiverService: beginStartingService()");
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "SmsReceiverService");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            // startService runs while the guard is held, so the lock is already taken before the
            // service can see the intent.
            context.startService(intent);
        }
    }

    /**
     * finishStartingService() Stops the service and releases the wake lock.
     *
     * @param service
     *            The service to stop.
     * @param startId
     *            The start id of the handled request.
     * @return None.
     */
    public static void finishStartingService(Service service, int startId) {
        // stopSelfResult returns true only when startId is the most recent start, so the wake lock
        // stays held while newer requests are still queued and is released once the last one
        // finishes.
        synchronized (wakeLockGuard) {
            Loger.v("SmsReceiverService", "SMSReceiverService: finishStartingService()");
            if (wakeLock != null && service.stopSelfResult(startId)) {
                wakeLock.release();
            }
        }
    }

    private void handleStatusIntent(Context context, Intent intent) {
        // The real status action is carried in the "action" extra; the intent's own action only
        // selects this path.
        String action = intent.getStringExtra("action");

        if (MessageStatusReceiver.MESSAGE_STATUS_RECEIVED_ACTION.equals(action)) {
            Uri messageUri = intent.getData();
            // The "dbSrc" extra, default 0, picks which database SmsMmsDbManager queries and
            // updates, and is passed on to the notifications.
            int dbSource = intent.getIntExtra("dbSrc", 0);
            byte[] pdu = intent.getByteArrayExtra("pdu");

            long messageId = ContentUris.parseId(messageUri);

            // Notifications are shown only when the PDU was a status report and the status was
            // written, and only if the device does not suppress status reports.
            boolean isStatus = updateMessageStatus(context, messageUri, pdu, dbSource);
            if (isStatus && !DeviceUtils.isStatusReportSuppressed()) {
                MessagingNotification.notifyStatusChanged(context, true, true, dbSource);
                MessagingNotification.queryDeliveryToast(context, dbSource, messageId);
            }
        }
    }

    private boolean updateMessageStatus(Context context, Uri messageUri, byte[] pdu, int dbSource) {
        // If the query returns null, moveToFirst throws inside the try, so the method logs the
        // error and returns false.
        Cursor cursor = SmsMmsDbManager.query(context, messageUri, projection, null, null, null, dbSource);
        boolean isStatusReport = false;

        try {
            if (cursor.moveToFirst()) {
                int messageId = cursor.getInt(0);

                Uri updateUri = ContentUris.withAppendedId(statusUri, messageId);

                SmsMessage statusMessage = SmsMessage.createFromPdu(pdu);
                int messageStatus = statusMessage.getStatus();
                int translateStatus = translateStatus(messageStatus);
                Loger.i("MessageStatusReceiver", "updateMessageStatus oriStatus:" + messageStatus
                        + " translated:" + translateStatus + " pt:"
                        + DeviceUtils.getPlatformType());
                isStatusReport = statusMessage.isStatusReportMessage();

                ContentValues cv = new ContentValues(1);

                // The delivery is recorded with the message id, the sent date from column 1 and
                // the timestamp carried in the report.
                DeliveryReportRecorder.record(dbSource, 0, messageId, cursor.getLong(1),
                        statusMessage.getTimestampMillis());

                if (Loger.isLoggable("SmsReceiverService", 3)) {
                    logDebug("updateMessageStatus: msgUrl=" + messageUri + ", status=" + translateStatus
                            + ", isStatusReport=" + isStatusReport);
                }

                cv.put("status", translateStatus);
                SmsMmsDbManager.update(context, updateUri, cv, null, null, dbSource);

            } else {
                // No matching row leaves isStatusReport false, so no notification follows.
                logStatusError("Can't find message for status update: " + messageUri);
            }
        } catch (Exception e) {
            // Any exception is logged and returns false, since the status may not have been
            // written.
            Loger.e("MessageStatusReceiver", "[MessageStatusReceiver] updateMessageStatus failed: " + messageUri, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns whether the PDU was a status report; it stays false if no row matched or if any
        // step threw.
        return isStatusReport;
    }

    private void logStatusError(String message) {
        Loger.e("MessageStatusReceiver", "[MessageStatusReceiver] " + message);
    }

    private void logDebug(String message) {
        Loger.d("MessageStatusReceiver", "[MessageStatusReceiver] " + message);
    }

    /**
     * Platform type 2 decodes the status as a bit field; all other platforms compare it against
     * fixed thresholds.
     */
    private int translateStatus(int status) {
        if (DeviceUtils.getPlatformType() == 2) {
            return translateStatusByBits(status);
        }
        return translateStatusInternal(status);
    }

    /**
     * Above 65535, bits 24-25 decide: 0 gives 0, 3 gives 128, 1 or 2 give 64. Otherwise bits 8-9
     * and 6-7 are checked: both 0 gives 0, either equal to 3 gives 128, else 64. Example: 0xC0 has
     * bits 6-7 equal to 3, so 128; 0x40 gives 64.
     */
    private int translateStatusByBits(int status) {
        int result = 0;

        if (status > 65535) {
            int type = (status >> 24) & 3;
            if (type != 0) {
                result = (type == 3) ? 128 : 64;
            }
        } else {
            int high = (status >> 8) & 3;
            int low = (status >> 6) & 3;
            if ((high != 0) || (low != 0)) {
                result = ((high == 3) || (low == 3)) ? 128 : 64;
            }
        }
        return result;
    }

    /**
     * Thresholds: 64 and above becomes 128, 32 to 63 becomes 64, and anything below 32 becomes 0;
     * for example 48 maps to 64.
     */
    private int translateStatusInternal(int status) {
        int result = 0;

        if (status >= 64) {
            result = 128;
        } else if (status >= 32) {
            result = 64;
        }
        return result;
    }
}
