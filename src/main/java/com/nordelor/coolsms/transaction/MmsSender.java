/*
 * Sends a stored MMS by readying its send request in the pdu store, moving it to the outbox and
 * handing it to TransactionService; a static helper also queues a read-report indication for an
 * address. The instance send loads the pdu at the given uri and checks its type. It then sets
 * delivery, class, date and size headers, writes them back and moves the message. Next it either
 * asks for the MMS network feature on one device model, or updates the pending row's due time and
 * sim column, records the send time and starts the service. The dbSrc value picks the persister
 * and database for every step.
 */
package com.nordelor.coolsms.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.nordelor.android.telephony.Telephony.Mms;
import com.nordelor.android.telephony.Telephony.MmsSms.PendingMessages;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SendTimeRecorder;
import com.nordelor.google.android.mms.InvalidHeaderValueException;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.ReadRecInd;
import com.nordelor.google.android.mms.pdu.SendReq;

public class MmsSender implements MessageSender {
	private final Context context;
    private final Uri uri;
    private final long messageSize;
    private final int simId;
    /**
     * Selects the PduPersister and the database used by SmsMmsDbManager, and is forwarded to
     * TransactionService as the dbSrc extra.
     */
    private int dbSrc;
    /**
     * Uri returned when send moves the message into the outbox; null until then.
     */
    private Uri sentUri = null;
    
    public MmsSender(
            Context context,  Uri uri, long messageSize, int simId, int dbSrc) {
    	if(Loger.isD()) {
    		Loger.d("MmsMessageSender",
    				"MmsMessageSender uri=" + uri + " messageSize=" + messageSize + " simId=" + simId + " dbSrc=" + dbSrc);
    	}
        this.context = context;
        this.uri = uri;
        this.messageSize = messageSize;
        
        // Checked only after the fields are set and the values logged, so a null uri is still
        // logged before IllegalArgumentException is thrown.
        if(uri == null){
        	throw new IllegalArgumentException("Null message URI.");
        }  
        this.simId = simId;
        this.dbSrc = dbSrc;
    }

    @Override
    public boolean send(long timestamp) throws MmsException {
    	
    	PduPersister codec = PduPersister.getPduPersister(dbSrc);
    	
    	// When the sim column is in use, the message row first gets this sender's sim id; any
    	// failure is only logged, so sending goes on.
    	if(DualSimUtil.getSubIdColumn() && DualSimUtil.getAdapter().getCursorSimIdColumn() != null) {
	    	//update the sim id column
	    	ContentValues values = new ContentValues(1);
	    	values.put(DualSimUtil.getAdapter().getCursorSimIdColumn(), this.simId);
	    	try { 
	    		SmsMmsDbManager.update(context, uri, values, null, null, dbSrc);
	    	} catch(Throwable e) {
	    		Loger.e("MmsMessageSender", "", e);
	    	}
    	}
    	
    	GenericPdu p = codec.load(uri);
        
        // Only type 128 may be cast to SendReq below; any other type is rejected with
        // MmsException.
        if (p.getMessageType() != 128) {
            throw new MmsException("Invalid message: " + p.getMessageType());
        }
        
        final SendReq pdu = (SendReq) p;
        applyDeliveryHeaders(pdu);        
        pdu.setMessageClass("personal".getBytes());
        // The pdu date is in seconds, for example 1700000000123 ms becomes 1700000000.
        pdu.setDate(System.currentTimeMillis() / 1000L);
        pdu.setMessageSize(messageSize);
        // Headers are written back before the move so that the outbox copy carries them.
        codec.updateHeaders(uri, pdu);
        this.sentUri = codec.move(uri, Mms.Outbox.CONTENT_URI);
        
        if(Loger.isD()) {
        	Loger.d("MmsMessageSender", "MmsMessageSender sendMessage move to outbox. uri=" + this.sentUri);
        }
        
        // On this one model no pending row is updated, no send time is recorded and
        // TransactionService is not started here; a background thread only asks for the MMS
        // network feature.
        if (Build.MODEL.contentEquals("qsd8250_surf")) {
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager connMgr =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    int result = connMgr.startUsingNetworkFeature(
                            ConnectivityManager.TYPE_MOBILE, "enableMMS");

                    // Any nonzero result is retried after a one second sleep; retry reaches 11
                    // after ten retries, so at most eleven calls and about ten seconds of sleep
                    // pass before giving up.
                    int retry = 0;
                    while (result != 0) {
                        retry++;
                        if (retry > 10) {
                            Loger.e("MsgSending", "Failed to start network connectivity.");
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Loger.e("MsgSending", "Retry to start network connectivity.");
                        }

                        result = connMgr.startUsingNetworkFeature(
                                ConnectivityManager.TYPE_MOBILE, "enableMMS");
                    }
                }
            });
            thr.start();
        } else {
        	try { 
	            ContentValues values = new ContentValues(2);
	            // The due time is the current time plus a fixed offset; the sim column is added
	            // only when the adapter names one.
	            values.put("due_time", System.currentTimeMillis() + 1913787392L);

	            if(DualSimUtil.getSubIdColumn() && DualSimUtil.getAdapter().getSmsSimIdColumn() != null) {
		            values.put(DualSimUtil.getAdapter().getSmsSimIdColumn(), this.simId);
	            }
	            
	            long msgId = ContentUris.parseId(uri);
	            // When the update returns -1 it is repeated with due_time alone, but only while
	            // the sim column setting is on.
	            if(-1 == SmsMmsDbManager.update(context, PendingMessages.CONTENT_URI, values, "msg_id=" + msgId, null, dbSrc)) {
		            if(DualSimUtil.getSubIdColumn()) {
			            ContentValues newValue = new ContentValues(1);
			            newValue.put("due_time", System.currentTimeMillis() + 1913787392L);
		            	SmsMmsDbManager.update(context, PendingMessages.CONTENT_URI, newValue, "msg_id=" + msgId, null, dbSrc);
		            }
	            }
	    	} catch(Throwable e) {
	    		Loger.e("MmsMessageSender", "", e);
	    	}
            // The send time is keyed by the id parsed from the original uri, not from sentUri.
            SendTimeRecorder.record(ContentUris.parseId(uri), timestamp);
	        Intent intent = new Intent(context, TransactionService.class);
	        intent.putExtra("dbSrc", dbSrc);
            // The sim id reaches the service only under the adapter's extra name, so without one
            // the service gets dbSrc alone.
            if(DualSimUtil.getSubIdColumn() && DualSimUtil.getAdapter().getSimIdExtra() != null) {
    	        long simId = this.simId;
            	intent.putExtra(DualSimUtil.getAdapter().getSimIdExtra(), (int)simId);
            }
            
	        context.startService(intent);
        }
        
        // Reaching here returns true; failures reach the caller only as exceptions from load, the
        // type check, updateHeaders or move.
        Loger.e("MsgSending", "MmsMessageSender sendMessage");
        return true;
    }
    
    /**
     * Sets fixed expiry, priority and read-report values, and takes the delivery-report value from
     * the default shared preferences.
     */
    private void applyDeliveryHeaders(SendReq sendPdu) throws MmsException{

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // 60*60*24*7 = 604800, a week when counted in seconds.
        sendPdu.setExpiry(60 * 60 * 24 * 7);
        sendPdu.setPriority(129);
        
        // for delivery report
        int reportOption =
            (prefs.getBoolean("pref_key_mms_receiving_reports", false) ?
                    128 : 129);
        // The preference being true selects 128, otherwise 129; the read-report value stays 129
        // either way.
        sendPdu.setDeliveryReport(reportOption);
        // for read report
        sendPdu.setReadReport(129);
    }
    
	/**
	 * Builds a ReadRecInd addressed to one address with the text's bytes, persists it into the
	 * outbox under dbSrc, then starts TransactionService with dbSrc and, when the adapter names an
	 * extra, the sim id. Header and persist failures are only logged, so the caller gets no sign
	 * of them.
	 */
	public static void send(Context context, String address, String text, int simId, int dbSrc){
		EncodedStringValue[] to = new EncodedStringValue[] {new EncodedStringValue(address)};
		try {
			ReadRecInd pdu = new ReadRecInd(
					new EncodedStringValue("insert-address-token".getBytes()),
			        text.getBytes(),
			        18,
			        128,
			        to);
            pdu.setDate(System.currentTimeMillis() / 1000L);
            PduPersister.getPduPersister(dbSrc).persist(pdu, Mms.Outbox.CONTENT_URI);
			Intent intent = new Intent(context, TransactionService.class);
			intent.putExtra("dbSrc", dbSrc);
            if(DualSimUtil.getSubIdColumn() && DualSimUtil.getAdapter().getSimIdExtra() != null) {
            	intent.putExtra(DualSimUtil.getAdapter().getSimIdExtra(), simId);
            }
			context.startService(intent);
		} catch (InvalidHeaderValueException e) {
			Loger.e("MmsMessageSender", "Invalide header value", e);
		} catch (MmsException e) {
			Loger.e("MmsMessageSender", "Persist message failed", e);
		}
		
	}

}
