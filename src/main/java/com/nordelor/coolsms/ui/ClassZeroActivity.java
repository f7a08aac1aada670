/*
 * Shows an incoming class-zero (flash) SMS in a dialog and either stores it or lets it go. The
 * message is rebuilt from the "pdu" intent extra, and an empty body closes the activity at once.
 * Save stores it as saved, Cancel just closes. If neither is tapped within five minutes, the timer
 * stores it as unsaved and posts a new-message notification. The deadline uses the uptime clock,
 * survives recreation through the saved state, and is scheduled in onStart() and cancelled in
 * onStop().
 */
package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.util.Loger;

public class ClassZeroActivity extends Activity {
	/**
	 * Nine spaces doubled, so 18 characters.
	 */
	private final static int MIN_LENGTH = "         ".length() * 2;
	
	private SmsMessage smsMessage = null;
	private String messageText = null;
	private int simId;
	private boolean saved = false;
	private long deadline = 0;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawableResource(R.drawable.class_cool_background);
        byte[] pdu = getIntent().getByteArrayExtra("pdu");
    	simId = getIntent().getIntExtra("simId", -1);
    	smsMessage = SmsMessage.createFromPdu(pdu);
        CharSequence messageBody = smsMessage.getMessageBody();
        if (TextUtils.isEmpty(messageBody)) {
        	finish();
        	return;
        }
        messageText = messageBody.toString();
        if (TextUtils.isEmpty(messageText)) {
        	finish();
        	return;
        }
		
		// for short messages
        if (messageText.length() < MIN_LENGTH) {
        	// A body shorter than 18 characters gets nine spaces added for display only.
        	// messageText and the stored PDU stay unchanged.
        	messageBody = messageText + "         ";
        }
        long requestReceivedTime = SystemClock.uptimeMillis();
        dialog = new CustomAlertDialog(this);
        dialog.setTitle(getString(R.string.go_flash_sms));
        dialog.setMessage(messageBody);
        dialog.setPositiveButton(getString(R.string.save), saveListener);
        dialog.setNegativeButton(getString(R.string.cancel), cancelListener);
        dialog.setCancelable(false);
        dialog.show();
     	// 5 * 60 * 1000 = 300000 ms, added to the uptime at creation.
     	final long FLASH_DELAY_PERIOD = 5 * 60 * 1000;
        deadline = requestReceivedTime + FLASH_DELAY_PERIOD;
        // A recreated activity keeps the deadline it had before, so rotation or recreation does
        // not restart the five minutes.
        if (savedInstanceState != null) {
        	deadline = savedInstanceState.getLong("timer_fire", deadline);
        }
	}
	
	private void saveMessage() {
      // The saved flag is passed to storage. A new-message notification follows only for an
      // unsaved store that returned a URI.
      Uri uri = SmsMmsDbUtils.storeIncomingSms(this, new SmsMessage[]{ smsMessage }, 0, 0, saved, simId, System.currentTimeMillis());
      if(!saved && uri != null)
               MessagingNotification.notifyNewMessage(ClassZeroActivity.this, true, false, 0, null);

	}
    
    /* 
     * display for 5 min
     */

	private Handler timerHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Message 1 is the deadline. The flag is reset so the message is stored unsaved and
    		// notified, and then the activity closes.
    		if (msg.what == 1) {
    			saved = false;
    			dialog.dismiss();
    			saveMessage();
    			finish();
    		}
    	}
    };
    
	private CustomAlertDialog dialog = null;
    /**
     * Cancel closes without storing the message.
     */
    private final DialogInterface.OnClickListener cancelListener = 
    	new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	
	/**
	 * Save stores the message with the saved flag set, so no notification is posted.
	 */
	private final DialogInterface.OnClickListener saveListener = 
    	new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			saved = true;
            saveMessage();
            finish();
		}
	};
    
    protected void onStart() {
    	super.onStart();
        long now = SystemClock.uptimeMillis();
        // A deadline already passed while stopped fires at once. Otherwise the message is
        // scheduled on the same uptime clock used to compute the deadline.
        if (deadline <= now) {
        	timerHandler.sendEmptyMessage(1);
        } else {
        	timerHandler.sendEmptyMessageAtTime(1, deadline);
        	if (Loger.isD()) 
        		Loger.d("display_00", "onRestart time = " + Long.toString(deadline) + " " + toString());
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putLong("timer_fire", deadline);
    	if (Loger.isD()) 
    		Loger.d("display_00", "onSaveInstanceState time = " + Long.toString(deadline) + " " + toString());
    }
    
    protected void onStop() {
    	super.onStop();
    	// The pending timeout is dropped while stopped, and onStart() schedules it again from the
    	// kept deadline.
    	timerHandler.removeMessages(1);
    	if (Loger.isD()) 
    		Loger.d("display_00", "onStop time = " + Long.toString(deadline) + " " + toString());
    }
}
