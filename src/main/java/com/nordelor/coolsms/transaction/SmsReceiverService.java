/*
 * Receives intents handed over by SmsReceiver and works through them one at a time on a background
 * HandlerThread. It handles SMS sent results, replies from wearables, boot, radio service-state
 * changes and requests to send the queue. Sending goes one message at a time:
 * sendFirstQueuedMessage hands the oldest queued SMS to SmsSingleRecipientSender, records it in
 * the static pendingUri/pendingDbSrc pair and starts a 40-second timer. handleSmsSent matches each
 * result against that marker, then clears it and sends the next message, retries through another
 * service center, re-queues the message when there is no service, or moves it to the failed
 * folder. The timer task shares that marker under messageLock, and the timer fields are guarded by
 * timerLock.
 */
package com.nordelor.coolsms.transaction;

import android.app.Activity;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.RemoteInput;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony.Sms;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.modules.lang.widget.LangService;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.transaction.retry.RetryInfo;
import com.nordelor.coolsms.transaction.retry.SendRetryManager;
import com.nordelor.coolsms.transaction.retry.SmsSendConfig;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.Base642;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.EmojiDetector;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PendingMessageTracker;
import com.nordelor.coolsms.util.ReadStatusUtil;
import com.nordelor.coolsms.util.RegionUtil;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.google.android.mms.MmsException;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Worker service that handles SMS sent results and sends queued messages
 * on a background thread instead of the thread SmsReceiver runs on.
 */
public class SmsReceiverService extends LangService {


    /**
     * Handler bound to the background looper created in onCreate; onStartCommand and onStart post
     * every intent to it.
     */
    private ServiceHandler mServiceHandler;

    /**
     * True only after startForeground succeeded, so onDestroy calls stopForeground only in that
     * case.
     */
    private boolean foregroundStarted;

    /**
     * Sent-result action for a message that has a database row; handled by handleSmsSent.
     */
    public static final String MESSAGE_SENT_ACTION = AppConstants.actionPrefix + ".transaction.MESSAGE_SENT";

    /**
     * Sent-result action for a send whose row was not inserted; its handler only logs
     * duplicate-row counts.
     */
    public static final String WITHOUT_INSERTED_MESSAGE_SENT_ACTION = AppConstants.actionPrefix + ".transaction.WITHOUT_INSERTED_MESSAGE_SENT";

    /**
     * 接收第三方app穿戴设备发送的信息
     */
    public static final String SEND_MESSAGE_FROM_WRAR_ACTION = AppConstants.actionPrefix + ".transaction.SEND_MESSAGE_FROM_WEAR";

    /**
     * Boolean extra; when true, a success or a final failure for the pending message lets the next
     * queued message go out.
     */
    public static final String EXTRA_MESSAGE_SENT_SEND_NEXT = "SendNextMsg";

    /**
     * Attempt counter carried on sent results; handleSmsSent retries only when it is above zero,
     * and starts a retry cycle when it equals 1.
     */
    public static final String EXTRA_SEND_RETRY = "EXTRA_SEND_TIMES";

    /**
     * Extra key whose value carries the conversation thread id, read as a long in handleSmsSent.
     */
    public static final String SEND_MESSAGE_ID = "MESSAGE_THREAD_TD";

    /**
     * Extra holding the service center number used for a send; on success it is stored in
     * SendRetryManager for that SIM.
     */
    public static final String SERVICE_CENTER = "SERVICE_CENTER";

    /**
     * Action that asks for the queue to be sent; the timeout task also broadcasts it, and it
     * arrives here through SmsReceiver.
     */
    public static final String ACTION_SEND_MESSAGE = AppConstants.actionPrefix + ".transaction.SEND_MESSAGE";


    /**
     * Attempt counter values; FIRST_SEND is the retry count given to a sender built for an initial
     * send from the queue.
     */
    public static final int FIRST_SEND = 1;
    public static final int RETRY_SEND = 2;
    public static final int NOT_EXIST = 0;

    /**
     * Uri of the one message whose sent result is awaited, or null when idle. It is static so the
     * timer task can clear it without a service instance.
     */
    private static Uri pendingUri = null;
    /**
     * Database source paired with pendingUri; isPendingUri needs both to match.
     */
    private static int pendingDbSrc = -1;
    /**
     * Set after a retry was sent; setPendingUri(null, ...) resets it.
     */
    private static boolean retryPending = false;
    /**
     * Held by the handler while it processes an intent and by the timeout task, so neither changes
     * the pending marker while the other uses it.
     */
    private static Object messageLock = new Object();

    /**
     * Guards sendTimer and sendTimerTask; it can be taken while messageLock is held, but never the
     * other way round.
     */
    private static Object timerLock = new Object();

    /**
     * At most one timeout timer exists; scheduleSendTimeout cancels the old one before it creates
     * a new one.
     */
    private static Timer sendTimer;
    private static TimerTask sendTimerTask;

    /**
     * Created on the thread that builds the service, so toasts posted here run off the background
     * handler thread.
     */
    public Handler mToastHandler=new Handler();

    /**
     * Columns are read by index: 0 _id, 1 thread_id, 2 address, 3 body, 4 status, then the SIM
     * column on dual-SIM devices. Date is read by name because its index moves.
     */
    private static final String[] messageProjection = buildMessageProjection();
    private static String[] buildMessageProjection() {
        // On a known dual-SIM device with a SIM column, that column goes at index 5 and pushes
        // date to index 6; getSimId reads index 5.
        if (DualSimUtil.isKnownDualSimDevice() && (DualSimUtil.getAdapter().getColumnName() != null)) {
            String [] dualProjection = new String[7];
            dualProjection[0] = "_id";
            dualProjection[1] = "thread_id";
            dualProjection[2] = "address";
            dualProjection[3] = "body";
            dualProjection[4] = "status";
            dualProjection[5] = DualSimUtil.getAdapter().getColumnName();
            dualProjection[6] = "date";
            return dualProjection;
        }
        String [] defaultProjection = new String[6];
        defaultProjection[0] = "_id";
        defaultProjection[1] = "thread_id";
        defaultProjection[2] = "address";
        defaultProjection[3] = "body";
        defaultProjection[4] = "status";
        defaultProjection[5] = "date";
        return defaultProjection;
    }

    /**
     * Set from each intent's "result" extra (0 if missing) before dispatch, and read by
     * handleSmsSent for the same intent.
     */
    private int resultCode;

    private Looper mServiceLooper;
    private boolean chinaRegion;

    private static final String TAG = "SmsReceiverService";

    /**
     * Runs on the background looper, so intents are handled strictly one after another in arrival
     * order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The start id must go back to SmsReceiver.finishStartingService once the intent has
            // been handled.
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;

            if (intent != null) {
                resultCode = intent.getIntExtra("result", 0);
                String action=intent.getAction();
                // The "errorCode" extra is passed on as the retry argument and ends up in the
                // folder and type updates.
                int retry = intent.getIntExtra("errorCode", 0);
                // Locking here keeps the timeout task from clearing pendingUri while a result or
                // send is halfway through.
                synchronized (messageLock) {
                	if (MESSAGE_SENT_ACTION.equals(intent.getAction())) {
                        handleSmsSent(intent, retry);
                    } else if (SEND_MESSAGE_FROM_WRAR_ACTION.equals(intent.getAction())) {
                        handleSendMessageFromWear(intent, retry);
                    }else if (WITHOUT_INSERTED_MESSAGE_SENT_ACTION.equals(intent.getAction())) {
                    	handleWithoutInsertedSent(intent, retry);
                    } else if (BootCompleteReceiver.BOOT_COMPLETED.equals(action)) {
                        refreshNotifications();
                    } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
                        handleServiceState(intent);
                    }else if (ACTION_SEND_MESSAGE.equals(action)) {
                    	sendQueuedIfIdle(intent);
                    }
                }
            }
            // Called for null intents and unknown actions too, so every start SmsReceiver counted
            // is finished.
            SmsReceiver.finishStartingService(SmsReceiverService.this, serviceId);
        }
    }

    @Override
    public void onCreate() {
    	foregroundStarted = false;
        // Foreground mode is optional. Any failure is logged and the service keeps running without
        // it.
        if (MmsConfig.isForegroundServiceEnabled(getApplicationContext())) {
		    try {
		    	startForeground(8000, AddressHelper.createNotification(this));
		    	foregroundStarted = true;
		    } catch (Throwable e) {
		    	Loger.e("SmsReceiverService", "", e);
		    }
        }

        chinaRegion = RegionUtil.isChina();
        
        // Start up the thread running the service. We use a separate thread
        // so the process's main thread is not blocked, with background
        // priority so CPU-intensive work will not disrupt the UI.
        HandlerThread thread = new HandlerThread("SmsReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the looper is ready.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // Not sticky, so the system will not restart the service just to deliver a null intent
        // after the process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        // Quitting drops intents still waiting in the queue; any finishStartingService calls for
        // them are skipped.
        mServiceLooper.quit();
        
        if (foregroundStarted) {
	        try {
	        	stopForeground(true);
	        	foregroundStarted = false;
	        } catch (Throwable e) {
	        	Loger.e("SmsReceiverService", "", e);
	        }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Once the radio reports in-service, the tracker's pending marks are cleared so
     * sendFirstQueuedMessage no longer skips the messages queued during the outage.
     */
    private void handleServiceState(Intent intent) {
        ServiceState serviceState = NetworkUtil.getServiceState(intent);

        if (serviceState != null && serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
            PendingMessageTracker.getInstance().clearPending();
            sendFirstQueuedMessage();
        }
    }
    
    /**
     * Does nothing while a message awaits its result, because that result's handling sends the
     * next one. The foreground id and source default to -1.
     */
    private void sendQueuedIfIdle(Intent intent) {
        if (!hasPendingUri()) { 
            sendFirstQueuedMessage(intent.getLongExtra("foreground_msgid", -1), intent.getIntExtra("foreground_dbsrc", -1));
        }
    }

    /**
     * Re-reads the outbox row (type = 4) at uri and resends it with tag as the service center and
     * retry as the attempt count. It returns true only if the row was found and the send started.
     * It keeps the existing pending marker and only re-arms the timeout; any exception returns
     * false.
     */
    public boolean retryToSendMessage(Uri uri,int dbSrc, String tag, int retry)
    {
        Cursor c = SmsMmsDbManager.query(this, uri, messageProjection, "type = 4", null, null, dbSrc);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String msgText = c.getString(3);
                    String address = c.getString(2);
                    int threadId = c.getInt(1);
                    int status = c.getInt(4);
                    // Outside known dual-SIM devices the SIM id is -1.
                    int simId = DualSimUtil.isKnownDualSimDevice() ? DualSimUtil.getAdapter().getSimId(c, 5) : -1;
                    SmsSingleRecipientSender sender = new SmsSingleRecipientSender(this,
                            address, msgText, threadId,
                            status == Sms.TYPE_OUTBOX, uri,
                            simId, dbSrc, retry);
                    sender.setServiceCenter(tag);
                    long date = c.getLong(c
                            .getColumnIndex("date"));
                    // A delay of -1 is passed to the sender, as in sendFirstQueuedMessage.
                    sender.sendDelayed(-1);
                    scheduleSendTimeout();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }finally{
                c.close();
            }
        }
        return false;
    }
    
    /**
     * Sends the queue head without flagging any message as sent from the foreground.
     */
    public synchronized void sendFirstQueuedMessage() {
    	sendFirstQueuedMessage(-1, -1);
    }
    
    /**
     * Reads queued messages from the combined databases, oldest first. Rows the tracker marks
     * pending are skipped. The first row that is handed off becomes pendingUri and the loop stops.
     * A row whose send throws MmsException is moved to the failed folder and the loop moves on.
     */
    public synchronized void sendFirstQueuedMessage(final long foregroundMsgId, final int foregroundDbSrc) {
        // Stays true unless a queued row is skipped as pending; then the service-state receiver
        // stays registered so the queue resumes when service returns.
        boolean success = true;
        // get the oldest queued message from the database (FIFO)
        Uri uri = Uri.parse("content://sms/queued");
        Cursor c = SmsMmsDbManager.queryCombined(this, uri, messageProjection,
                null, null, "date ASC", 0, 1);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                	// We only get here if the queue in the db is not empty.
                    do {
                        int id = c.getInt(0);
                        // dbSrc is not in the projection; it comes by name from the combined
                        // query.
                        int msgDbSrc = c.getInt(c.getColumnIndex("dbSrc"));
                        // Messages marked by the no-service branch of handleSmsSent wait here
                        // until handleServiceState clears the tracker.
                        if (PendingMessageTracker.getInstance().isPending(id, msgDbSrc)) {
                            success = false;
                            continue;
                        }
                        String address = c.getString(2);
                        String msgText = c.getString(3);
                        int threadId = c.getInt(1);
                        int status = c.getInt(4);
                        int simId = DualSimUtil.isKnownDualSimDevice() ? DualSimUtil.getAdapter().getSimId(c, 5) : -1;
                        Uri msgUri = ContentUris.withAppendedId(
                                Sms.CONTENT_URI, id);
                        SmsSingleRecipientSender sender = new SmsSingleRecipientSender(this,
                                address, msgText, threadId,
                                status == Sms.TYPE_OUTBOX, msgUri,
                                simId, msgDbSrc, FIRST_SEND);
                        
                        // The retry manager is consulted only when the sender has no pending send
                        // intent and the manager is enabled and idle. A retry tag then becomes the
                        // service center.
                        if (sender.pendingSendIntent == null && SendRetryManager.isEnabled()
                				&& !SendRetryManager.isBusy()) {
                			SendRetryManager.startRetry(id, msgDbSrc, simId);
                        	RetryInfo retryInfo = SendRetryManager.getRetryInfo(id, msgDbSrc, simId);
                        	if (retryInfo.hasRetry()) {
                        		sender.setServiceCenter(retryInfo.getRetryTag());
                        	}
                        }
                        
                        long date = c.getLong(c.getColumnIndex("date"));
                        
                        // Distinguish msg sent from compose box and from notification
                        if (foregroundMsgId > 0 && foregroundDbSrc >= 0) {
                        	boolean isForeground = id == foregroundMsgId && msgDbSrc == foregroundDbSrc;
                        	sender.setForeground(isForeground);
                        }
                        if (Loger.isLoggable(TAG, 2)) {
                            Loger.v(TAG, "sendFirstQueuedMessage "
                                    + msgUri);
                        }
                        try {
                            // The marker is set only after sendDelayed returns, so a throwing send
                            // leaves no pending uri and no timer.
                            sender.sendDelayed(-1);

                            // Mark the message as pending until its sent result arrives.
                            setPendingUri(msgUri, msgDbSrc);
                            scheduleSendTimeout();
                            Loger.e("MsgSending","sendFirstQueuedMessage sendMessage");
                            // One message is in flight at a time; the next goes out after this
                            // one's result or its timeout.
                            break;
                        } catch (MmsException e) {
                            StatisticsUploader.logEventWithTag("send_sms", "failure2");
                    		if (SmsCompat.isDefaultSmsDisabled()) {
                    			StatisticsUploader.logEventWithTag("send_sms_kitkat", "failure2");
                    		}
                    		
                            // Move the message into failed folder, send a notification indicating a message failed to send
                            Sms.moveMessageToFolder(this, msgUri,
                                    5, 0, msgDbSrc);
                            MessagingNotification.notifyMessageFailed(getApplicationContext(), true, msgDbSrc);
                            Loger.e(TAG,
                                    "sendFirstQueuedMessage: failed to send message "
                                            + msgUri + ", caught ", e);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } else {
        	// A null cursor means nothing is waiting, so the receiver is unregistered.
        	success = true;
        }
        
        if (success) {
        	// No queued message is waiting on another send; unregister for service state changes.
            unregisterServiceStateReceiver();
        }
    }
    
    /**
     * Logs how many rows, other than maxId and not inbox or queued, have the same number (matched
     * by PHONE_NUMBERS_EQUAL) and body within a window around firstSentTime. The window half-width
     * is (index + 1) * 10 s. Example: index 0 gives ±10000 ms, index 2 gives ±30000 ms. It only
     * logs the count.
     */
    private static void logDuplicateInsertByDate(Context context, long maxId, String address, String body, long firstSentTime, int index) {
        String selection = "_id!=? and type!=? and type!=?"
                + " and PHONE_NUMBERS_EQUAL(address, ?)"
                + " and body=?"
        		+ " and date>?"
        		+ " and date<?";
        String maxIdStr = String.valueOf(maxId);
        String inboxType = String.valueOf(1);
        String queuedType = String.valueOf(6);
        String lowerDate = String.valueOf(firstSentTime - (index + 1) * 10000L);
        String upperDate = String.valueOf((index + 1) * 10000L + firstSentTime);
        String[] params = new String[] { maxIdStr, inboxType, queuedType, address, body, lowerDate, upperDate };
        int count = SmsMmsDbManager.queryCount(context, Sms.CONTENT_URI, selection, params, 0);
        Loger.i(TAG, "checkDuplicateInsert:" + count);
    }

    /**
     * Finds sent rows newer than maxId with the same number and body, ordered by date. It counts
     * rows of sent type with the first id found and logs the count. The cursor is closed after the
     * try, and errors are logged.
     */
    private static void logDuplicateInsert(Context context, long maxId, String address, String body) {
    	String maxIdStr = String.valueOf(maxId);
    	String sentType = String.valueOf(2);
    	String[] sortProjection = new String[] { "_id" };
        String phoneSelection = "_id>?"
        		+ " and type==?"
                + " and PHONE_NUMBERS_EQUAL(address, ?)"
                + " and body=?";
        String[] phoneParams = new String[] { maxIdStr, sentType, address, body };

    	Cursor phoneCursor = SmsMmsDbManager.query(context, Sms.Sent.CONTENT_URI, sortProjection, phoneSelection, phoneParams, "date", 0);
        if (phoneCursor != null) {
        	try {
            	if (phoneCursor.moveToFirst()) { 
            		long phoneId = phoneCursor.getLong(0);
            		String phoneIdStr = String.valueOf(phoneId); 
        			String idSelection = "_id=? and type==?";
        			String[] idParams = new String[] { phoneIdStr, sentType };
        			int count = SmsMmsDbManager.queryCount(context, Sms.CONTENT_URI, idSelection, idParams, 0);
        			Loger.i(TAG, "checkDuplicateInsert:" + count);
            	}
        	} catch (Throwable e) {
                Loger.e(TAG, "", e);
        	}
        	phoneCursor.close();
    	}
    }

    /**
     * Handles one sent result. Success moves the message to sent and advances the queue. Radio-off
     * or no-service on single-SIM devices re-queues it and waits for service. Result 6 only clears
     * the marker. Other failures retry through another service center when allowed, and otherwise
     * move the message to failed.
     */
    private void handleSmsSent(Intent intent, int retry) {
        Uri uri;
        boolean feedback = false;

        uri = intent.getData();
        // Without data the message uri comes from the "uri" extra. Such feedback results skip
        // duplicate logging and tracker clearing, and never retry.
        if (uri == null) {
        	// Without data the message is given by the "uri" extra
            String uriStr = intent.getStringExtra("uri");
            uri = uriStr != null ? Uri.parse(uriStr) : null;
            feedback = true;
        }
        
        boolean sendNext = intent.getBooleanExtra(EXTRA_MESSAGE_SENT_SEND_NEXT,
                false);
        int sendRetryCount = intent.getIntExtra(EXTRA_SEND_RETRY, 0);

        if (Loger.isD()) {
            Loger.v(TAG, "handleSmsSent[ isSendNext:" + sendNext + ",SendTimes: " + sendRetryCount + ",resultCode:" + resultCode+"]");
            Loger.v(TAG, "handleSmsSent sending uri: " + uri);
            logSentIntent("handleSmsSent", intent, uri);
        }

        int msgDbSrc = intent.getIntExtra("dbSrc", 0);

        long threadId = intent.getLongExtra(SEND_MESSAGE_ID, 0);
        if (!feedback) {
	        // Needs a data uri; feedback results skip this block.
	        long msgId = ContentUris.parseId(uri);
	        if (SmsCompat.isSharedUidPackage(getApplicationContext())) {
		        String address = intent.getStringExtra("address");
		        long firstSentTime = System.currentTimeMillis();
		        String body = intent.getStringExtra("body");
		        int messageIndex = intent.getIntExtra("index", 0);
		        
		        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(body)) {
			        // Source 1, or an id that cannot be parsed, uses the intent's biggestMsgId
			        // instead. With no usable maxId it falls back to the date-window count with -1
			        // as the excluded id.
			        if (msgDbSrc == 1 || msgId <= 0) {
			            long maxId = intent.getLongExtra("biggestMsgId", -1);
			            if (maxId <= 0) {
				        	logDuplicateInsertByDate(this, -1, address, body, firstSentTime, messageIndex);
			            } else {
			            	logDuplicateInsert(this, maxId, address, body);
			            }
			        } else {
			        	logDuplicateInsert(this, msgId, address, body);
			        }
		        }
	        }
        }
        
        // Folder 2 is the sent folder.
        if (resultCode == Activity.RESULT_OK) {
            if (!Sms.moveMessageToFolder(this, uri,
                    2, retry, msgDbSrc)) {
                Loger.e(TAG, "handleSmsSent: failed to move message " + uri
                        + " to sent folder");
            }
            // Each success halves the failure back-off. Example: 1600 → 800 → 400 → 200 → 100,
            // where it stops because the check needs more than 100.
            if (retryDelay > RETRY_DELAY_MIN) {
            	retryDelay /= 2;
            }
            // 重试时记录下重试的服务中心号码
                String phoneNumber = intent.getStringExtra("address");
                int simId = intent.getIntExtra("simId", -1);

                // The tracker is cleared only for stored messages, so queued messages skipped for
                // lack of service become eligible again.
                if (!feedback) {
                	PendingMessageTracker.getInstance().clearPending();
                    MessagingNotification.updateUnreadIndicator(this, msgDbSrc);
                }
            

            // Since we sent the message, we clear the Uri and allow other
            // queued messages go out.
            if ((sendNext || feedback)&& isPendingUri(uri, msgDbSrc)) {
                setPendingUri(null, -1);
                sendFirstQueuedMessage();
                if (!feedback) {
                	StatisticsUploader.logEventWithTag("send_sms", "sucess");
            		if (SmsCompat.isDefaultSmsDisabled()) {
            			StatisticsUploader.logEventWithTag("send_sms_kitkat", "sucess");
            		}
                }
            }

            // Increment the send count.
            AppUtil.setSmsSendCount(this, AppUtil.getSmsSendCount(this)+1);
            
            // Posted to mToastHandler because this code runs on the background thread.
            if (DraftStore.isPopupEnabled(this)) {
	    		mToastHandler.post(new Runnable() {
	    		    public void run() {
	    		        Toast.makeText(SmsReceiverService.this, getString(R.string.quickreply_sent_toast), Toast.LENGTH_SHORT).show();
	    		    }
	    		});
            }
            
            SmsSendConfig.clearPendingMessage(-1, -1);
            
            String serviceCenter = intent.getStringExtra(SERVICE_CENTER);
            // A reported service center is stored per SIM and per SIM plus number and flagged as a
            // success; without one the retry manager records a failure.
            if (!TextUtils.isEmpty(serviceCenter)) {
		        SendRetryManager.setServiceCenter(serviceCenter, simId);
		        SendRetryManager.setServiceCenter(serviceCenter, simId, phoneNumber);
		        SendRetryManager.setResultCode(SendRetryManager.RESULT_SUCCESS);
            } else {
            	SendRetryManager.setResultCode(SendRetryManager.RESULT_FAILURE);
            }
            
            return;
            
        } else if ((resultCode == SmsManager.RESULT_ERROR_RADIO_OFF ||
        		resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) && !DualSimUtil.isKnownDualSimDevice()) {
        	// 如果发送为直接发送（radio_off和no_service）
            boolean pendingMsg = isPendingUri(uri, msgDbSrc);
            if (pendingMsg) {
                // We got a "service not available" result for this uri, clear
                // the pending message flag to allow other messages to be tried.
                setPendingUri(null, -1);
            }
           
            if (Loger.isLoggable(TAG, 2)) {
                Loger.v(TAG, "handleSmsSent: no service, queuing message w/ uri: " + uri);
            }
            // We got a service outage.  Register to be notified when it comes back up.
            registerServiceStateReceiver();
            
            boolean isForegroundMsg = intent.getBooleanExtra("isforeground", false);
            // Type 6 is the queued type the log line refers to; the foreground flag and retry
            // count go with the update.
            Sms.setMessageType(this, uri,
            		6, 4,
                    isForegroundMsg, retry, msgDbSrc);
            
            Loger.e("MsgSending", "handleSmsSent moveMessageToFolder MESSAGE_TYPE_QUEUED");

	        String address = intent.getStringExtra("address");
	        
	        if (!feedback) {
                long msgId = ContentUris.parseId(uri);
                // Marking it pending keeps sendFirstQueuedMessage from resending it until service
                // returns. If it was the in-flight message, the next queued one is tried now.
                PendingMessageTracker.getInstance().markPending(msgId, msgDbSrc);

                if (pendingMsg) {
                    sendFirstQueuedMessage();
                }
	        }

            // Only a message sent from the open conversation gets the queued toast.
            if (isForegroundMsg) {
	    		mToastHandler.post(new Runnable() {
	    		    public void run() {
	    		        Toast.makeText(SmsReceiverService.this, getString(R.string.message_queued), Toast.LENGTH_SHORT).show();;
	    		    }
	    		});
            }
            return;

        } else if (resultCode == 6) {
        	// FDN failure
            Loger.v(TAG, "handleSmsSent: fdn_check_failure uri: " + uri);
            // Releases the queue but does not move the message or send the next one.
            boolean pendingMsg = isPendingUri(uri, msgDbSrc);
            if (pendingMsg) {
                setPendingUri(null, -1);
            }
            mToastHandler.post(new Runnable() {
    		    public void run() {
    		        Toast.makeText(SmsReceiverService.this, getString(R.string.fdn_check_failure), Toast.LENGTH_SHORT).show();;
    		    }
    		});
            return;

        }
        
        // 其他fail状况的处理
        
        Loger.i(TAG, "handleSmsSent failed resultcode:" + resultCode);
        
        // Feedback failures go straight to the failed folder with no retry.
        if (feedback) {
        	// 如果系统确定发送失败，则改变原短信的状态
            Sms.moveMessageToFolder(this, uri,
            		5, retry, msgDbSrc);
            if (isPendingUri(uri, msgDbSrc)) {
            	setPendingUri(null, -1);
            }
        } else {
            // 错误类型是异常时，才能重试 , 重试需要符合条件
            if (sendRetryCount > 0 && resultCode / 1000 != 133
                    && (resultCode + 1) / 1000 != 2 &&
            		resultCode != 34773
                    && isPendingUri(uri, msgDbSrc)) {
                if (Loger.isLoggable(TAG, 2)) {
                    Loger.v(TAG, "handleSmsSent msg failed and retry uri: "
                            + uri);
                }

                long msgId = ContentUris.parseId(uri);
                int simId = intent.getIntExtra("simId", -1);
                String serviceCenter = intent.getStringExtra(SERVICE_CENTER);
                
                // A known-valid service center that still failed resets the retry manager before
                // this attempt is judged.
                if (serviceCenter != null && SendRetryManager.isServiceCenterValid(serviceCenter, simId)) {
                	SendRetryManager.clearRetry();
                }
                
                // The first failure starts the retry cycle; later attempts reuse its state.
                if (sendRetryCount == 1) {
                	SendRetryManager.startRetry(msgId, msgDbSrc, simId);
                }
                RetryInfo retryInfo = SendRetryManager.getRetryInfo(msgId, msgDbSrc, simId);
                
                if (Loger.isD() && sendRetryCount == 1) {
                	if (retryInfo != null) {
                		Loger.v(TAG, retryInfo.describe());
                	}
                }

                // A started retry returns here and keeps pendingUri set, so the retried result
                // still matches the marker.
                if (retryInfo != null && retryInfo.hasRetry()) {
                	String msgText = retryInfo.getRetryTag();
                	sendRetryCount += 1;
                	if (retryToSendMessage(uri, msgDbSrc, msgText, sendRetryCount)) {
                		retryPending = true;
                		return;
                    }
                }
            }

            if (Loger.isLoggable(TAG, 2)) {
                Loger.v(TAG, "handleSmsSent msg failed uri: " + uri);
            }
            
            Loger.e("MsgSending", "handleSmsSent moveMessageToFolder MESSAGE_TYPE_FAILED");
            // Result 133404 is left out of statistics and the masked-address lookup.
            if (resultCode != 133404) {
	            StatisticsUploader.logEventWithTag("send_sms", "failure3");
	    		
	    		logMaskedAddress(uri, msgDbSrc);
            }

            Sms.moveMessageToFolder(this, uri,
                    5, retry, msgDbSrc);
            MessagingNotification.notifyMessageFailed(getApplicationContext(), true, msgDbSrc);
            
            try {
            	SmsSendConfig.recordFailure(this, ContentUris.parseId(uri), threadId, msgDbSrc);
            } catch (Throwable t) {}

            // Each final failure doubles the pause. Example: 100 → 200 → 400 → 800 → 1600, then it
            // stops because 1600 is not below 1200.
            if (retryDelay < RETRY_DELAY_MAX) {
            	retryDelay *= 2;
            }
            
            try {
            	// Pauses this handler thread, so later intents wait until the back-off ends.
            	Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
            
            // Clear the pending flag so the next queued message can go out.
            if (isPendingUri(uri, msgDbSrc)) {
                setPendingUri(null, -1);
            }
            // The next message goes out only if the result asked for it and nothing else became
            // pending meanwhile.
            if ((sendNext || feedback) && !hasPendingUri()) {
            	sendFirstQueuedMessage();
            }
        }
    }
    
    /**
     * Debug logging only; any failure, such as a null uri in parseId, is caught and printed.
     */
    private void logSentIntent(String tag, Intent intent, Uri uri) {
		try {
			String msgId = String.valueOf(ContentUris.parseId(uri));
			String phone = intent.getStringExtra("address");
			String msg = intent.getStringExtra("body");
			boolean isUnicode = SmsSendConfig.isUnicodeEnabled(getApplicationContext());
			boolean hasEmoji = EmojiDetector.getInstance().containsEmoji(msg);
			String body = msg != null ? msg : "";
	        Loger.v(TAG, tag + "---" + " phone:" + phone + ",body:" + body + ",base64:" + Base642.encode(body, "utf-8")
	        		+ ",bodylength:" + body.length() + ",containEmoji:" + hasEmoji
	        		+ ",useUnicode:" + isUnicode + ",phoneType:" + DeviceUtils.getPhoneType());
	    } catch (Exception e) {      
	        e.printStackTrace();
	    }
	}
	
    /**
     * 监听从穿戴设备过来的消息发送广播 处理第三方穿戴发送消息
     */
    private void handleSendMessageFromWear(Intent intent, int retry) {
    	// Recipients, thread, database source and SIM come from extras; the text comes from the
    	// RemoteInput results.
    	String[] addressArray = intent.getStringArrayExtra("extra_address");
        long threadId = intent.getLongExtra("extra_threadId", 0);
        int dbSrc = intent.getIntExtra("extra_dbSrc", 0);
        int simId = intent.getIntExtra("extra_simId", -1);
        String msgText = extractVoiceReply(intent);
        
        if (Loger.isD()) {
	        String addressStr = "";
	        if (addressArray != null) {
        		for (int i = 0; i < addressArray.length; i++) {
            		if (i > 0) {
            			addressStr += ",";
            		}
        			addressStr += addressArray[i];
        		}
	        }
	        Loger.d(TAG, "handleSendMessageFromWear address=" + addressStr + " threadId=" + threadId + " dbSrc=" + dbSrc + " simId=" + simId + " msgText=" + msgText);
        }

        // Sends only with at least one address. The thread is still marked read below even when
        // nothing was sent.
        if (addressArray != null && addressArray.length > 0) {
            MessageSender sender = new SmsMessageSender(this,
            		addressArray,
                    msgText, threadId, simId, dbSrc);

            try {
                sender.send(threadId);
                // set as read
                ReadStatusUtil.getInstance().markThreadRead(this, threadId);
            } catch (Exception e) {
                Loger.e(TAG, "", e);
            }
        }

        // 此次标记已读触发
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(Long.valueOf(threadId));
        Conversation.markAsRead(this, ids, dbSrc);
        StatisticsUploader.logEvent("wear_send_sms", "");
    }

    /**
     * Returns null when the intent has no RemoteInput results or no voice reply entry.
     */
    private String extractVoiceReply(Intent intent) {
        Bundle results =
                RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            CharSequence voiceReply =
                    results.getCharSequence("extra_voice_reply");
            return voiceReply == null ? null : voiceReply.toString();
        }
        return null;
    }

    private void handleWithoutInsertedSent(Intent intent, int retry) {
    	// Only the shared-uid package logs these counts; otherwise the intent is ignored.
    	if (!SmsCompat.isSharedUidPackage(getApplicationContext())) {
    		return;
    	}
    	
        String address = intent.getStringExtra("address");
        long firstSentTime = System.currentTimeMillis();
        String body = intent.getStringExtra("body");
        int messageIndex = intent.getIntExtra("index", 0);
        
        // firstSentTime is the current clock, so the <= 0 check only guards against a bad clock.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(body) || firstSentTime <= 0) {
        	return;
        }
        
        long maxId = intent.getLongExtra("biggestMsgId", -1);

        // As in handleSmsSent, a missing or non-positive biggestMsgId switches to the date-window
        // count.
        if (maxId <= 0) {
        	logDuplicateInsertByDate(this, -1, address, body, firstSentTime, messageIndex);
        } else {
        	logDuplicateInsert(this, maxId, address, body);
        }
    }

    /**
     * On boot the unread indicator is refreshed for source 0.
     */
    private void refreshNotifications() {
        MessagingNotification.refreshIndicator(this, 0);
    }

    /**
     * Register for service state changes.
     */
    private void registerServiceStateReceiver() {
        // The SmsReceiver singleton's SERVICE_STATE broadcasts return here as handleServiceState
        // intents.
        Context context = getApplicationContext();
        // Unregister first, just to make sure we never register twice.
        unregisterServiceStateReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SERVICE_STATE");

        if (Loger.isLoggable(TAG, 2)) {
            Loger.v(TAG, "registerForServiceStateChanges");
        }

        context.registerReceiver(SmsReceiver.getInstance(), intentFilter);
    }

    /**
     * Unregister for service state changes.
     */
    private void unregisterServiceStateReceiver() {
        if (Loger.isLoggable(TAG, 2)) {
            Loger.v(TAG, "unRegisterForServiceStateChanges");
        }
        try {
	        Context context = getApplicationContext();
	        context.unregisterReceiver(SmsReceiver.getInstance());
        } catch (IllegalArgumentException e) {
        	// 已取消过注册，直接忽略
        }
    }

    /**
     * True if the given message is the one currently waiting for its sent result.
     */
    private static boolean isPendingUri(Uri uri, int dbSrc) {
        // Uri.compareTo compares the string forms, so the uris must match exactly and the database
        // source must match too.
        return (pendingUri != null) && (uri != null) && (pendingUri.compareTo(uri) == 0) && dbSrc == pendingDbSrc;
    }

    /**
     * Clearing also resets retryPending and cancels the timeout. Setting a uri does not arm the
     * timer, so callers call scheduleSendTimeout.
     */
    private static void setPendingUri(Uri uri, int dbSrc) {
    	if (uri == null) {
    		retryPending = false;
    		cancelSendTimeout();
    	}
    	pendingUri = uri;  
    	pendingDbSrc = dbSrc;
    }
    
    private static boolean hasPendingUri() {
    	return pendingUri != null;
    }
    
	/**
	 * Arms a one-shot 40-second guard. If no result arrives in time, the task clears the marker
	 * and broadcasts ACTION_SEND_MESSAGE to SmsReceiver, which comes back as sendQueuedIfIdle. The
	 * task lets go of timerLock before taking messageLock, keeping the lock order used elsewhere.
	 */
	private static void scheduleSendTimeout() {
		synchronized (timerLock) {
    		if (sendTimer != null) {
    			cancelSendTimeout();
    		}
    		
    		sendTimer = new Timer();
    		sendTimerTask = new TimerTask() {
    			@Override
				public void run() {
					synchronized (timerLock) {
						cancelSendTimeout();
					}
					
					synchronized (messageLock) {
						if (hasPendingUri()) {
							setPendingUri(null, -1);
							Context context = MmsApp.getApplication();
							Intent intent = new Intent(ACTION_SEND_MESSAGE, null, MmsApp.getApplication(), SmsReceiver.class); 
							context.sendBroadcast(intent);
						}
					}
				}
    		};
    		
    		// 40 * 1000 = 40000 ms.
    		sendTimer.schedule(sendTimerTask, 40 * 1000);
		}
	}

	/**
	 * Cancelling the Timer ends its thread; the task is cancelled separately so a queued run does
	 * nothing.
	 */
	private static void cancelSendTimeout() {
		synchronized (timerLock) {
			if (sendTimer != null) {
				sendTimer.cancel();
				sendTimer = null;
			}
			
			if (sendTimerTask != null) {
				sendTimerTask.cancel();
				sendTimerTask = null;
			}
		}
	}

    /**
     * Bounds in milliseconds for the failure pause; retryDelay is per service instance and starts
     * at the minimum.
     */
    private static final int RETRY_DELAY_MIN = 100;
    private static final int RETRY_DELAY_MAX = 1200;
    private long retryDelay = RETRY_DELAY_MIN;
    
    private static final int MASK_PREFIX_LENGTH = 6;
    /**
     * Reads the outbox row at uri and builds a masked copy of its address. Addresses longer than 6
     * characters lose their last 6, which become one "*": "0123456789" becomes "0123*". Shorter
     * addresses stay unchanged. A missing row or any exception ends it quietly, and the cursor is
     * closed.
     */
    private void logMaskedAddress(Uri uri, int dbSrc) {
    	Cursor cursor = SmsMmsDbManager.query(this, uri, messageProjection, "type = 4", null, null, dbSrc);
    	if (cursor != null) {
    		try {
		    	if (cursor.moveToFirst()) {
		    		String address = cursor.getString(2);
		    		int status = cursor.getInt(4);
		    		int simId = DualSimUtil.isKnownDualSimDevice() ? DualSimUtil.getAdapter().getSimId(cursor, 5) : -1;
		    		String maskedNo = address;
		    		if (maskedNo != null && maskedNo.length() > MASK_PREFIX_LENGTH) {
		    			maskedNo = maskedNo.substring(0, maskedNo.length() - MASK_PREFIX_LENGTH) + "*";
		    		}
		    		
		    		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    	}
    		} catch (Exception e) {
    			return;
    		} finally {
		    	cursor.close();
    		}
    	}
    }
}
