/*
 * Start requests are posted to one background HandlerThread, so transactions run one at a time in
 * arrival order. process reads each intent: with a uri it downloads or defers the announced MMS,
 * and without one it walks the outbox oldest first, sending each m-send-req or m-read-rec-ind.
 * Every attempt goes through run, which executes the transaction again while TransactionSettings
 * still offers another APN or HTTP params. A counter of posted work, raised for each start and
 * each delayed retry and lowered when its runnable ends, decides when the service stops. A failed
 * download is posted again after a delay from DefaultRetryScheme, while a failed send is marked
 * permanent in the pending table.
 */
package com.nordelor.coolsms.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.util.DownloadStatusManager;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.NotificationInd;
import com.nordelor.google.android.mms.pdu.NotifyRespInd;
import com.nordelor.google.android.mms.pdu.PduComposer;
import com.nordelor.google.android.mms.pdu.PduHeaders;
import com.nordelor.google.android.mms.pdu.PduParser;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.RetrieveConf;
import com.nordelor.google.android.mms.pdu.SendConf;
import com.nordelor.google.android.mms.pdu.SendReq;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs the MMS transactions against the MMSC of the APN settings, one after another on a
 * background thread: downloads an announced MMS (extra "uri"; "type" 0 after a push, 1 when the
 * user asked), or, with no uri, sends what waits in the outbox (messages and read reports).
 * Extras: "dbSrc" (data source) and the dual-SIM extra of the SIM to use.
 */
public class TransactionService extends Service implements Transaction.Observer {
    private static final String TAG = "TransactionService";

    public static final int TYPE_RETRIEVE = 1;
    public static final int TYPE_SEND = 2;
    public static final int TYPE_READ_REC = 3;

    /** Permanent error in the pending table: the message is not tried again by itself. */
    private static final int ERR_TYPE_PERMANENT = 10;

    /**
     * Keys are dbSrc and message id joined by a colon, so data source 0 and message 42 give "0:42"
     * and equal ids in two data sources stay apart. The set is static so cancelTransaction needs
     * no instance, and it is guarded by its own monitor.
     */
    private static final Set<String> cancelled = new HashSet<String>();

    private HandlerThread thread;
    private Handler handler;
    /**
     * Counts posted runnables that have not finished, both start requests and delayed retries. It
     * is read and changed only under this service's monitor, and the service stops when it reaches
     * zero.
     */
    private int running;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single background looper serializes all transactions, so two never use the network or
        // the outbox at once.
        thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (this) {
            // The request is counted before it is posted, so a runnable that ends in between
            // cannot see zero and stop the service while this request still waits.
            running++;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null intent does no work but is still counted down in the finally block.
                    if (intent != null) {
                        process(intent, 0);
                    }
                } catch (RuntimeException e) {
                    Loger.e(TAG, "transaction failed", e);
                } finally {
                    synchronized (TransactionService.this) {
                        running--;
                        if (running == 0) {
                            // stopSelf(startId) stops only if startId is the latest start, so a
                            // newer start keeps the service alive.
                            stopSelf(startId);
                        }
                    }
                }
            }
        });
        // The system does not restart the service after killing it, so pending outbox work waits
        // for the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quitSafely handles messages that are already due but drops delayed ones, so retries
        // scheduled by retryLater are lost when the service is destroyed.
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void update(Transaction transaction) {
        // Only run attaches this observer, and run takes an MmsTransaction, so the cast holds.
        MmsTransaction t = (MmsTransaction) transaction;
        Loger.i(TAG, t + " finished, state=" + t.getState().getState() + " uri=" + t.getState().getUri());
    }

    /** Stops the message's attempt in the outbox pass that runs now; a later pass (a resend starts one) tries it. */
    public static void cancelTransaction(long msgId, int dbSrc) {
        synchronized (cancelled) {
            cancelled.add(dbSrc + ":" + msgId);
        }
    }

    private static boolean isCancelled(long msgId, int dbSrc) {
        synchronized (cancelled) {
            // remove both tests the mark and consumes it, so one cancel skips the message only
            // once.
            return cancelled.remove(dbSrc + ":" + msgId);
        }
    }

    private int simIdOf(Intent intent) {
        // The SIM extra is read only when the platform has a subscription column and a known extra
        // key; otherwise the result is -1.
        if (DualSimUtil.getSubIdColumn() && DualSimUtil.getInstance().getSimExtraKey() != null) {
            return intent.getIntExtra(DualSimUtil.getInstance().getSimExtraKey(), -1);
        }
        return -1;
    }

    private void process(Intent intent, int attempt) {
        // dbSrc is 0 when the extra is absent.
        int dbSrc = intent.getIntExtra("dbSrc", 0);
        int simId = simIdOf(intent);
        String uri = intent.getStringExtra("uri");
        if (uri != null) {
            // type defaults to 1, the user-requested download, so an intent without it always
            // downloads, even with auto retrieval off.
            retrieve(Uri.parse(uri), dbSrc, simId, intent.getIntExtra("type", 1), intent, attempt);
        } else {
            sendOutbox(dbSrc, simId);
        }
    }

    private void retrieve(Uri uri, int dbSrc, int simId, int type, Intent intent, int attempt) {
        boolean autoRetrieve = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_key_mms_auto_retrieval", true);
        TransactionSettings settings = new TransactionSettings(this, null, simId);
        settings.refreshViaWifi(this);
        // Only a push-triggered download (type 0) with auto retrieval off is deferred: the MMSC
        // gets STATUS_DEFERRED and the notification stays for a manual download. The deferral
        // calls execute directly, without the APN fallback of run.
        if (type == 0 && !autoRetrieve) {
            new NotifyRespTransaction(this, 0, settings, simId, uri, dbSrc, PduHeaders.STATUS_DEFERRED).execute();
            return;
        }
        RetrieveTransaction t = new RetrieveTransaction(this, 0, settings, simId, uri, dbSrc);
        // Set before the attempt; a failure overwrites it below, and on success
        // RetrieveTransaction deletes the notification row.
        setDownloadState(uri, dbSrc, DownloadStatusManager.STATE_DOWNLOADING);
        if (!run(t, settings)) {
            // retryLater posts attempt+1 only while attempt+1 is below the max retries, and the
            // same bound picks the state here. If getMaxRetries returns 3: attempts 0 and 1 fail
            // transiently and are posted again, and attempt 2 fails permanently and is not posted
            // again.
            retryLater(intent, attempt, t.errorType);
            if (attempt + 1 >= new DefaultRetryScheme(this, attempt).getMaxRetries()) {
                setDownloadState(uri, dbSrc, DownloadStatusManager.STATE_PERMANENT_FAILURE);
                MessagingNotification.notifyDownloadFailed(this, dbSrc);
            } else {
                setDownloadState(uri, dbSrc, DownloadStatusManager.STATE_TRANSIENT_FAILURE);
            }
        }
    }

    /** The download state of a notification, in its "st" column (read by DownloadStatusManager). */
    private void setDownloadState(Uri uri, int dbSrc, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        SmsMmsDbManager.update(this, uri, values, null, null, dbSrc);
    }

    private void sendOutbox(int dbSrc, int simId) {
        synchronized (cancelled) {
            // Clearing here means a cancel made before this pass started has no effect.
            cancelled.clear();
        }
        // Oldest first, so messages leave in the order they were queued; m_type chooses the
        // transaction for each row.
        Cursor c = SmsMmsDbManager.query(this, Telephony.Mms.Outbox.CONTENT_URI,
                new String[] {"_id", "m_type"}, null, null, "date ASC", dbSrc);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                // A message marked by markFailed stays in the outbox but is skipped on every later
                // pass for as long as its pending row keeps that mark.
                if (isCancelled(id, dbSrc) || hasPermanentError(id, dbSrc)) {
                    continue;
                }
                Uri uri = ContentUris.withAppendedId(Telephony.Mms.Outbox.CONTENT_URI, id);
                // Each message gets fresh settings, so APN fallback used for one message does not
                // carry over to the next.
                TransactionSettings settings = new TransactionSettings(this, null, simId);
                settings.refreshViaWifi(this);
                int type = c.getInt(1);
                MmsTransaction t;
                if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                    t = new SendTransaction(this, 0, settings, simId, uri, dbSrc);
                } else if (type == PduHeaders.MESSAGE_TYPE_READ_REC_IND) {
                    t = new ReadRecTransaction(this, 0, settings, simId, uri, dbSrc);
                } else {
                    // Other message types in the outbox are left untouched.
                    continue;
                }
                if (!run(t, settings)) {
                    // A send failure is final at once, with no delayed retry as for downloads; run
                    // has already tried each APN it was offered.
                    markFailed(id, dbSrc);
                }
            }
        } finally {
            c.close();
        }
    }

    /** Runs the transaction, trying the next APN or HTTP params after each failure. */
    private boolean run(MmsTransaction t, TransactionSettings settings) {
        t.attach(this);
        do {
            t.execute();
            // State 1 is success; StoredMessageTransaction.execute sets 2 on any failure, and the
            // first success ends the loop.
            if (t.getState().getState() == 1) {
                return true;
            }
        } while (settings.retryApn());
        return false;
    }

    private void retryLater(final Intent intent, final int attempt, int errorType) {
        // The delay comes from a scheme built for the next attempt number.
        DefaultRetryScheme scheme = new DefaultRetryScheme(this, attempt + 1);
        if (attempt + 1 >= scheme.getMaxRetries()) {
            return;
        }
        synchronized (this) {
            // Counted like a start request, so the service stays alive while the retry is pending.
            running++;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same intent is processed again, so the retried download keeps its uri,
                    // type, dbSrc and SIM.
                    process(intent, attempt + 1);
                } finally {
                    synchronized (TransactionService.this) {
                        running--;
                        // The counter also includes newer start requests, so zero means no work is
                        // queued or posted.
                        if (running == 0) {
                            stopSelf();
                        }
                    }
                }
            }
        }, scheme.getNextDelay());
    }

    private void markFailed(long msgId, int dbSrc) {
        ContentValues values = new ContentValues(1);
        // This mark is what hasPermanentError looks for in later outbox passes.
        values.put("err_type", ERR_TYPE_PERMANENT);
        SmsMmsDbManager.update(this, Telephony.MmsSms.PendingMessages.CONTENT_URI, values, "msg_id = ?",
                new String[] {String.valueOf(msgId)}, dbSrc);
        MessagingNotification.notifyMessageFailed(this, true, dbSrc);
    }

    private boolean hasPermanentError(long msgId, int dbSrc) {
        Cursor c = SmsMmsDbManager.query(this, Telephony.MmsSms.PendingMessages.CONTENT_URI,
                new String[] {"msg_id"}, "msg_id = ? AND err_type = ?",
                new String[] {String.valueOf(msgId), String.valueOf(ERR_TYPE_PERMANENT)}, null, dbSrc);
        // A failed query counts as no error, so the message is tried.
        if (c == null) {
            return false;
        }
        try {
            // Any matching pending row counts; moveToFirst is false on an empty result.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static void deletePending(Context context, long msgId, int dbSrc) {
        // Removes the message's pending row, including any permanent-error mark, once it no longer
        // needs sending or downloading.
        SmsMmsDbManager.delete(context, Telephony.MmsSms.PendingMessages.CONTENT_URI, "msg_id = ?",
                new String[] {String.valueOf(msgId)}, dbSrc);
    }

    /** A transaction on one stored message. */
    abstract static class StoredMessageTransaction extends MmsTransaction {
        protected final Uri uri;
        protected final int dbSrc;
        /**
         * 0 until a failure; execute sets 1 after a network IOException and 2 after an encoding,
         * protocol or runtime failure.
         */
        int errorType;

        StoredMessageTransaction(Context context, int serviceId, TransactionSettings settings, int simId,
                Uri uri, int dbSrc) {
            super(context, serviceId, settings, simId);
            this.uri = uri;
            this.dbSrc = dbSrc;
            // The uri of the stored message, as text, goes into the inherited body field.
            this.body = uri.toString();
        }

        /** The thread of the stored message, or -1. */
        protected long threadIdOf() {
            // Reads thread_id of the row at uri; the result is -1 when the query fails or the row
            // is gone.
            Cursor c = SmsMmsDbManager.query(context, uri, new String[] {"thread_id"}, null, null, null, dbSrc);
            if (c == null) {
                return -1;
            }
            try {
                return c.moveToFirst() ? c.getLong(0) : -1;
            } finally {
                c.close();
            }
        }

        protected PduPersister persister() {
            // The persister of this transaction's data source.
            return PduPersister.getPduPersister(dbSrc);
        }

        @Override
        public void execute() {
            try {
                run();
            } catch (IOException e) {
                Loger.w(TAG, this + " network error: " + e);
                errorType = 1;
                state.setState(2);
                // Only network errors call traceError; its first flag is true for sends and read
                // reports and false for downloads.
                traceError(getTransactionType() != TYPE_RETRIEVE, false);
            } catch (MmsException e) {
                Loger.e(TAG, this + " failed", e);
                errorType = 2;
                state.setState(2);
            } catch (RuntimeException e) {
                Loger.e(TAG, this + " failed", e);
                errorType = 2;
                state.setState(2);
            }
            // Observers are told in every case, after the state is set, so update sees the final
            // state.
            notifyObservers();
        }

        protected abstract void run() throws IOException, MmsException;
    }

    /** Downloads an announced MMS (m-retrieve-conf) and tells the MMSC it was retrieved. */
    static class RetrieveTransaction extends StoredMessageTransaction {
        RetrieveTransaction(Context context, int serviceId, TransactionSettings settings, int simId, Uri uri, int dbSrc) {
            super(context, serviceId, settings, simId, uri, dbSrc);
        }

        @Override
        public int getTransactionType() {
            return TYPE_RETRIEVE;
        }

        @Override
        protected void run() throws IOException, MmsException {
            // The notification row stored when the push arrived.
            GenericPdu stored = persister().load(uri);
            if (!(stored instanceof NotificationInd)) {
                throw new MmsException("Not a notification: " + uri);
            }
            NotificationInd ind = (NotificationInd) stored;
            // The message is fetched from the content location that the notification carries.
            byte[] response = sendGet(new String(ind.getContentLocation()));
            GenericPdu pdu = new PduParser(response).parse();
            if (!(pdu instanceof RetrieveConf)) {
                throw new MmsException("Invalid m-retrieve-conf from " + new String(ind.getContentLocation()));
            }
            RetrieveConf conf = (RetrieveConf) pdu;
            // The message is stored as a new inbox row, and the notification row is deleted only
            // after that, so an earlier failure leaves the notification for a retry.
            Uri msgUri = persister().persist(conf, Telephony.Mms.Inbox.CONTENT_URI);
            // The message keeps the content location, by which ReceivePushTask knows a repeated push.
            ContentValues location = new ContentValues(1);
            location.put("ct_l", new String(ind.getContentLocation()));
            SmsMmsDbManager.update(context, msgUri, location, null, null, dbSrc);
            persister().delete(uri);
            deletePending(context, ContentUris.parseId(uri), dbSrc);
            state.setUri(msgUri);
            // Success is set before the notify response is sent, so a lost m-notifyresp-ind does
            // not fail the download.
            state.setState(1);
            traceSuccess(null, false, false, true);
            byte[] transactionId = ind.getTransactionId();
            if (transactionId != null) {
                NotifyRespInd resp = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, transactionId,
                        PduHeaders.STATUS_RETRIEVED);
                byte[] data = new PduComposer(context, resp).make();
                if (data != null) {
                    try {
                        sendPdu(data);
                    } catch (IOException e) {
                        // Only logged, because the message is already stored.
                        Loger.w(TAG, "m-notifyresp-ind not sent: " + e);
                    }
                }
            }
            MessagingNotification.updateNotifications(context, false, false, dbSrc);
        }
    }

    /** Tells the MMSC what became of a notification without downloading it. */
    static class NotifyRespTransaction extends StoredMessageTransaction {
        private final int status;

        NotifyRespTransaction(Context context, int serviceId, TransactionSettings settings, int simId, Uri uri,
                int dbSrc, int status) {
            super(context, serviceId, settings, simId, uri, dbSrc);
            this.status = status;
        }

        @Override
        public int getTransactionType() {
            // Counted as a retrieve, so a network error is traced with the download flag.
            return TYPE_RETRIEVE;
        }

        @Override
        protected void run() throws IOException, MmsException {
            GenericPdu stored = persister().load(uri);
            // With no transaction id there is nothing to answer, so this fails as error type 2.
            if (!(stored instanceof NotificationInd) || ((NotificationInd) stored).getTransactionId() == null) {
                throw new MmsException("Not a notification: " + uri);
            }
            NotifyRespInd resp = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
                    ((NotificationInd) stored).getTransactionId(), status);
            byte[] data = new PduComposer(context, resp).make();
            if (data == null) {
                throw new MmsException("Cannot encode m-notifyresp-ind");
            }
            // No response is parsed; reaching the next line without an IOException counts as
            // success.
            sendPdu(data);
            state.setState(1);
        }
    }

    /** Sends an MMS of the outbox (m-send-req) and moves it to Sent when the MMSC accepts it. */
    static class SendTransaction extends StoredMessageTransaction {
        SendTransaction(Context context, int serviceId, TransactionSettings settings, int simId, Uri uri, int dbSrc) {
            super(context, serviceId, settings, simId, uri, dbSrc);
        }

        @Override
        public int getTransactionType() {
            return TYPE_SEND;
        }

        @Override
        protected void run() throws IOException, MmsException {
            // The outbox row must hold an m-send-req; otherwise the cast throws, and execute's
            // RuntimeException catch records error type 2.
            SendReq req = (SendReq) persister().load(uri);
            // The date is in seconds and is set on each attempt, so it is the time of this try.
            req.setDate(System.currentTimeMillis() / 1000L);
            byte[] data = new PduComposer(context, req).make();
            if (data == null) {
                throw new MmsException("Cannot encode m-send-req: " + uri);
            }
            // The thread id is sent along with the data, and the MMSC's reply must parse as an
            // m-send-conf.
            GenericPdu pdu = new PduParser(sendPdu(threadIdOf(), data)).parse();
            if (!(pdu instanceof SendConf)) {
                throw new MmsException("Invalid m-send-conf");
            }
            SendConf conf = (SendConf) pdu;
            ContentValues values = new ContentValues(2);
            values.put("resp_st", conf.getResponseStatus());
            if (conf.getMessageId() != null) {
                values.put("m_id", PduPersister.toIsoString(conf.getMessageId()));
            }
            // The response status and message id are saved before the status is checked, so a
            // refused message keeps the MMSC's answer.
            SmsMmsDbManager.update(context, uri, values, null, null, dbSrc);
            if (conf.getResponseStatus() != PduHeaders.RESPONSE_STATUS_OK) {
                throw new MmsException("MMSC refused the message: " + conf.getResponseStatus());
            }
            // Reached only on RESPONSE_STATUS_OK; a refusal throws above, and the row stays in the
            // outbox for markFailed.
            Uri sent = persister().move(uri, Telephony.Mms.Sent.CONTENT_URI);
            deletePending(context, ContentUris.parseId(uri), dbSrc);
            state.setUri(sent);
            state.setState(1);
            traceSuccess(null, true, false, true);
        }
    }

    /** Sends a read report of the outbox (m-read-rec-ind). */
    static class ReadRecTransaction extends StoredMessageTransaction {
        ReadRecTransaction(Context context, int serviceId, TransactionSettings settings, int simId, Uri uri, int dbSrc) {
            super(context, serviceId, settings, simId, uri, dbSrc);
        }

        @Override
        public int getTransactionType() {
            return TYPE_READ_REC;
        }

        @Override
        protected void run() throws IOException, MmsException {
            // The stored read report is encoded as loaded, with no date change.
            byte[] data = new PduComposer(context, persister().load(uri)).make();
            if (data == null) {
                throw new MmsException("Cannot encode m-read-rec-ind: " + uri);
            }
            // The reply is not checked, so any response without an IOException counts as sent.
            sendPdu(data);
            Uri sent = persister().move(uri, Telephony.Mms.Sent.CONTENT_URI);
            deletePending(context, ContentUris.parseId(uri), dbSrc);
            state.setUri(sent);
            state.setState(1);
        }
    }
}
