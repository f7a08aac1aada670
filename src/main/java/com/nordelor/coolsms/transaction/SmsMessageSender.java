package com.nordelor.coolsms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.MmsException;

/**
 * Queues an SMS for each of its recipients (type 6, "queued") and wakes SmsReceiver, whose
 * service sends the queue one message at a time.
 */
public class SmsMessageSender implements MessageSender {
    private static final String TAG = "SmsMessageSender";

    protected final Context context;
    protected final int dbSrc;
    protected String mMessageText;
    protected String mServiceCenter;
    protected final String[] mDests;
    protected final long mThreadId;
    protected final int mSimId;

    /** The scheduled send of a delayed message; null when none is scheduled. */
    public PendingIntent pendingSendIntent;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId, int simId, int dbSrc) {
        this.context = context;
        this.mMessageText = msgText;
        this.mDests = dests;
        this.mThreadId = threadId;
        this.mSimId = simId;
        this.dbSrc = dbSrc;
    }

    @Override
    public boolean send(long token) throws MmsException {
        return sendMessage(token);
    }

    /** Queues the text for every recipient, then asks the service to send the queue. */
    public boolean sendMessage(long token) throws MmsException {
        if (mMessageText == null || mDests == null || mDests.length == 0) {
            throw new MmsException("Null message body or no destination.");
        }
        boolean deliveryReport = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_sms_receiving_reports", false);
        Uri queued = Uri.parse("content://sms/queued");
        for (String dest : mDests) {
            Uri uri = Telephony.Sms.insertMessage(context, queued, dest, mMessageText, null,
                    System.currentTimeMillis(), true, deliveryReport, mThreadId, mSimId, dbSrc);
            if (uri == null) {
                throw new MmsException("Could not queue the message for " + dest);
            }
            Loger.d(TAG, "queued " + uri);
        }
        context.sendBroadcast(sendIntent());
        return false;
    }

    private Intent sendIntent() {
        return new Intent(SmsReceiverService.ACTION_SEND_MESSAGE, null, context, SmsReceiver.class);
    }

    /** Sends now (delay below 1 ms) or schedules the send after the delay in milliseconds. */
    public void sendDelayed(int delay) throws MmsException {
        if (delay <= 0) {
            sendMessage(-1);
            return;
        }
        pendingSendIntent = PendingIntent.getBroadcast(context, 0, sendIntent(), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingSendIntent);
    }

    public void setServiceCenter(String serviceCenter) {
        mServiceCenter = serviceCenter;
    }
}
