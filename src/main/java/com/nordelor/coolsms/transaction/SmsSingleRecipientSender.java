/*
 * Sends one text message to one destination through SmsManager, as one or more parts. sendMessage
 * runs fixed steps in order. It validates the text and destination, updates the app-wide
 * sent-number bookkeeping, picks the SmsManager and splits the text, moves the stored message to
 * the outbox, and then sends the parts. Each part gets its own sent broadcast, plus a delivery
 * broadcast when a report was requested. prepareMessages must run before sendMessages, because it
 * sets smsManager, rewrites mDest and fills messages, which the send step and buildSentIntents
 * read.
 */
package com.nordelor.coolsms.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.contact.PhoneNumberHelper;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.transaction.settings.SifSettings;
import com.nordelor.coolsms.transaction.retry.SmsSendConfig;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.google.android.mms.MmsException;

import java.util.ArrayList;
import java.util.HashSet;

public class SmsSingleRecipientSender extends com.nordelor.coolsms.transaction.SmsMessageSender {
	
	/**
	 * Copied into every sent broadcast as "isforeground"; set it through setForeground before
	 * sendMessage.
	 */
	private boolean foreground;
	
	private final boolean mRequestDeliveryReport;
	private String mDest;
	private Uri mUri;
	
	private long threadId = 0;
	private int simId = -1;
	/**
	 * sendTimes counts the attempt. A value above 1 marks a retry, which changes the request codes
	 * and the EXTRA_SEND_TIMES extra.
	 */
	private int sendTimes = 0;
	
	private boolean retry;
	private SmsManager smsManager;
	/**
	 * Text parts produced by prepareMessages; each part's string becomes the "body" extra of its
	 * sent intent.
	 */
	private ArrayList messages;
	
	public SmsSingleRecipientSender(Context context, String dest, String msgText,
            long threadId, boolean requestDeliveryReport, Uri uri, int simId, int dbSrc,int sendTimes) {
        // Passes null as the destination list to the base class; the single destination is kept in
        // mDest instead.
        super(context, null, msgText, threadId,simId,dbSrc);
        mRequestDeliveryReport = requestDeliveryReport;
        mDest = dest;
        mUri = uri;
        this.threadId = threadId;
        this.simId = simId;
        this.sendTimes = sendTimes;
        if(sendTimes > 1){
        	retry = true;
        } else {
        	retry = false;
        }
        Loger.i(TAG, "SmsSingleRecipientSender dest:"+mDest+" smsc:"+mServiceCenter+" retry:"+retry+ " sendTimes:"+this.sendTimes + " simId:"+this.simId);
	}

	private static final String TAG = "SmsSingleRecipientSender";
	
    /**
     * Replaces the base class's mServiceCenter. sendMessages passes it to every send call, and the
     * last part's sent intent carries it.
     */
    public void setServiceCenter(String serviceCenter) {
    	mServiceCenter = serviceCenter;
    	if (Loger.isD()) {
    		Loger.i(TAG, "mServiceCenter:"+serviceCenter);
    	}
    }
    
    /**
     * Returns false once the parts have been handed to SmsManager, and reports failures only by
     * throwing MmsException. Any exception thrown while sending, including the RuntimeException
     * from the default send path, is rewrapped with the original's text.
     */
    @Override
    public boolean sendMessage(long token) throws MmsException {

    	checkMessage();
        
        checkDuplicate();
        
        prepareMessages();
        
        moveToOutbox();
        
        readBody();
        
        try {
        	sendMessages();
            finishPreparation();
        } catch (Exception ex) {
        	if (Loger.isLoggable(TAG, Log.VERBOSE)) {
        		Loger.e(TAG, "SmsSingleRecipientSender Exception", ex);
        	}
            throw new MmsException("SmsMessageSender.sendMessage: caught " + ex +
                    " from SmsManager.sendTextMessage()");
        }
        
        if (Loger.isLoggable(TAG, Log.VERBOSE)) {
            int numberOfDests = (messages == null) ? 0 : messages.size();
            logDebug("sendMessage: threadId=" + threadId + ", uri=" + mUri
                    + ", msgs.count=" + numberOfDests);
        }
        return false;
    }
    
    private void checkMessage() throws MmsException {
    	if (mMessageText == null || mDest == null) {
    		Loger.i(TAG, "Null message body or have multiple destinations.");
        	throw new MmsException("Null message body or have multiple destinations.");
    	}
    }
    
    /**
     * Works on the MmsApp set of numbers and its resend counter, under the set's lock. A
     * destination found in the set is removed from it; otherwise one resend credit is used up when
     * mResentFlag is positive.
     */
    private void checkDuplicate() {
    	boolean duplicate = false;
    	
    	MmsApp mmsApp = MmsApp.getMmsApp();
    	HashSet sendingNumbers = mmsApp.mNumbersHaveMsgSent;
    	synchronized (sendingNumbers) {
    		if (sendingNumbers.contains(mDest)) {
    			sendingNumbers.remove(mDest);
    		} else {
    			if( mmsApp.mResentFlag > 0 ) {
    				mmsApp.mResentFlag--;
    			} else {
    				duplicate = true;
    			}
    		}
    	}
    }
    
    private void moveToOutbox() throws MmsException {
    	// 4 is the outbox message type
    	if (!Telephony.Sms.moveMessageToFolder(context, mUri, 4, 0,dbSrc)) {
        	Loger.e(TAG, "doMoveMsgToOutbox could not move message");
        	throw new MmsException("SmsMessageSender.sendMessage: couldn't move message " +
        			"to outbox: " + mUri);
        }
        Loger.e("MsgSending", "sendMessage moveMessageToFolder MESSAGE_TYPE_OUTBOX");
    }
    
    private void prepareMessages() throws MmsException {
        // A SIM-specific SmsManager is used only when the subscription-id column exists and a SIM
        // was chosen; simId -1 falls back to the default manager.
        if (DualSimUtil.getSubIdColumn() && this.simId != -1) {
        	smsManager = DualSimUtil.getInstance().getSmsManager(context,simId);
		} else {
			smsManager = SmsManager.getDefault();
		}

        if (smsManager == null) {
        	Loger.e(TAG, "doContentProcess smsManager == null");
        	throw new MmsException("SmsSingleRecipientSender smsManager == null");
        }
        
        String messageText = mMessageText;
        
        // When a custom UA profile is set and the destination is an email or MMS-style address,
        // the address is put in front of the text. mDest then becomes the configured profile
        // value, and that value is used as the send destination.
        if (MmsConfig.getCustomUaProfile() != null
                && (Telephony.Mms.isEmailAddress(mDest)
                || AddressHelper.isMmsAddress(mDest))) {
        	Loger.i(TAG, "doContentProcess is email address");	
        	messageText = mDest + " " + mMessageText;
        	mDest = MmsConfig.getCustomUaProfile();
        } else {
        	// 将Phone中的空格替换掉
            mDest = mDest.replaceAll(" ", "");
            Loger.i(TAG, "Dest replace to " + mDest);
        }
        
        // Splitting takes one of three paths: the dual-SIM divide, an encoding-specific divide
        // that falls back to the plain divide if it throws, or the plain divide.
        if(DualSimUtil.getSubIdColumn()) {
        	messages = DualSimUtil.getInstance().divideDualSim(context, smsManager, messageText, simId);
        }
        else if (SmsSendConfig.needsUnicode(context)) {
			try {
	        	messages = SmsDivider.divideMessage(smsManager, messageText, SmsSendConfig.unicodeType);
			} catch (Throwable t) {
				Loger.e(TAG, "useUnicode divideMessage failed", t);
				messages = SmsDivider.divideMessage(smsManager, messageText);
			} 	
		} else {
	        messages = SmsDivider.divideMessage(smsManager, messageText);
		}
        int messageCount = (messages == null) ? 0 : messages.size();
        // Zero parts, from either null or an empty list, stop the send before the outbox move, so
        // the stored message keeps its folder.
        if (messageCount == 0) {
        	Loger.e(TAG, "doContentProcess messageCount == 0");
        	throw new MmsException("SmsMessageSender.sendMessage: divideMessage returned " +
        			"empty messages. Original message is \"" + mMessageText + "\"");
        }
    	
    }
    
    private void finishPreparation() {
    }
    
    private void readBody() {
    	String text;
    	try {
    		text = mMessageText;
		} catch(Throwable t) {
		}
    }

    /**
     * Send the message using the Android library function.
     */
    private synchronized void sendMessages() {
    	
    	//pretreat phone number start
    	if(DualSimUtil.getSubIdColumn()) {
			// Dual-SIM builds only strip dashes, parentheses and spaces; other builds normalize
			// the whole number through PhoneNumberHelper.
			mDest = mDest.replaceAll("[\\-() ]", "");
		} else {	
			mDest = PhoneNumberHelper.normalizeNumber(mDest, context);
		}
    	//pretreat phone number end
    	
    	Loger.i(TAG, "sendSms pretreatNumberToBeSender dest:"+mDest);

        int messageCount = (messages == null) ? 0 : messages.size();
        // Both lists are sized to the part count. buildSentIntents adds one sent intent per part,
        // and one delivery intent per part only when a report was requested; otherwise
        // deliveryIntents stays empty.
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        
        buildSentIntents(deliveryIntents, sentIntents, messageCount);

        // The dual-SIM path sends through DualSimUtil only when simId matches one of the two known
        // SIM ids; any other id goes to the resolved SmsManager directly.
        if (DualSimUtil.getSubIdColumn()) {
		    if( simId == DualSimUtil.getInstance().getSim1Id() || simId == DualSimUtil.getInstance().getSim2Id()) {
		    	Loger.i(TAG, "sendSms dualSimFeatures send..");
		    	DualSimUtil.getInstance().sendDualSim(context, smsManager, mDest, 
		    			mServiceCenter, messages, sentIntents, deliveryIntents, simId);
		    } else {
	        	smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
		    }
	    } else if(SmsDivider.isSamsungKitkat()) {
			try {
				SmsDivider.sendSamsungKitkat(smsManager, mDest,
						mServiceCenter, messages,
						sentIntents, deliveryIntents);
			} catch (Throwable t) {
				Loger.e(TAG, "isSamsungKitkatSentIssueBuild sendSms faild",t);
				smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
			} 

		}else if (SmsSendConfig.needsUnicode(context)) {
			try {
				SmsDivider.sendEncodedParts(smsManager, mDest, mServiceCenter, messages, sentIntents, deliveryIntents, SmsSendConfig.unicodeType);
				Loger.d(TAG, "[SmsSingleRecipientSender] use Unicode..");
			} catch (Throwable t) {
                if (SifSettings.isEnabled(context)) {
                } else {
                }
				Loger.e(TAG, "sendSms useUnicode faild", t);
				smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
			}
		}
        else if (SmsDivider.isSamsungIcs()) {
			Loger.i(TAG, "sendSms isSamsungIcsSentIssueBuild..");
			try {
				SmsDivider.sendEncodedParts(smsManager, mDest,
						mServiceCenter, messages,
						sentIntents, deliveryIntents, SmsSendConfig.icsType);
			} catch (Throwable t) {
				Loger.e(TAG, "sendSms isSamsungIcsSentIssueBuild failed", t);
				smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
			} 
		} 
		
        else {
        	// Only this path has no further fallback. On failure it marks the stored message as
        	// sent through SmsSendConfig, ignoring any error from that call, and rethrows the
        	// failure wrapped in a RuntimeException.
        	try {
				smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents, deliveryIntents);
			} catch (Throwable t) {
			    Loger.e(TAG, "sendSms failed", t);
                    try {
                        long id = ContentUris.parseId(mUri);
                        SmsSendConfig.markSmsSent(context, id, threadId,dbSrc);
                    } catch (Throwable t2) {
                    }
				throw new RuntimeException(t);
			}
		}
    }
    
	/**
	 * Builds the per-part PendingIntents. Only the last part carries SendNextMsg and, when one is
	 * set, SERVICE_CENTER, which marks the end of the message for the receiver.
	 */
	private void buildSentIntents(final ArrayList deliveryIntents,final ArrayList sentIntents, final int messageCount) {
    	// Read once before the loop and shared by every part; it stays -1 unless dbSrc is 1 and
    	// the package shares its UID.
    	long biggestMsgId = dbSrc == 1 && SmsCompat.isSharedUidPackage(context)
    			? DraftStore.getLastSmsId(context, 0) : -1L;
    	for( int i = 0; i < messageCount; ++i ){

            if (mRequestDeliveryReport) {

                Intent statusReceiver = new Intent(MessageStatusReceiver.MESSAGE_STATUS_RECEIVED_ACTION,
                        mUri, context, MessageStatusReceiver.class);
                statusReceiver.putExtra("dbSrc", dbSrc);
                statusReceiver.putExtra("address", mDest);
                PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 0, statusReceiver, 0);
                deliveryIntents.add(deliveryIntent);
            }
            Intent sentReceiver = new Intent(SmsReceiverService.MESSAGE_SENT_ACTION, mUri, context,
                    SmsReceiver.class);
            if (i == messageCount -1  ) {
                sentReceiver.putExtra("SendNextMsg", true);

                if (mServiceCenter != null) {
                    sentReceiver.putExtra("SERVICE_CENTER", mServiceCenter);
                }
            }
            int requestCode = 0;
            sentReceiver.putExtra("MESSAGE_THREAD_TD", threadId);
            sentReceiver.putExtra("dbSrc", dbSrc);
            sentReceiver.putExtra("address", mDest);
            sentReceiver.putExtra("simId",this.simId);
            // PendingIntent.getBroadcast matches intents by action, data and component, not by
            // extras, so separate request codes keep each part's intent and extras apart. A first
            // attempt uses the part index. A retry uses sendTimes*50 + i: for example, attempt 3,
            // part 1 gives 151, which stays clear of a first attempt's codes while messages have
            // fewer than 50 parts.
            if (!retry) {
            	requestCode = i;
            	sentReceiver.putExtra("EXTRA_SEND_TIMES", 1);
        	} else {
        		// keep request codes of resends apart from earlier attempts
        		requestCode = sendTimes*50 + i ;
        		sentReceiver.putExtra("EXTRA_SEND_TIMES", sendTimes);
        	}
            sentReceiver.putExtra("isforeground", foreground);
            
            if (DualSimUtil.getSubIdColumn()) {
				DualSimUtil.getInstance().attachSimId(sentReceiver, this.simId);
			}
            
            sentReceiver.putExtra("body", (String) messages.get(i));
            
            // The part index is added only when SmsCompat says an index is required. For
            // shared-UID packages with dbSrc 1, the last SMS id read before sending is added as
            // well.
            if (SmsCompat.isIndexRequired()) {
                sentReceiver.putExtra("index", i);
                if (dbSrc == 1 && SmsCompat.isSharedUidPackage(context)) {
                    sentReceiver.putExtra("biggestMsgId", biggestMsgId);
                }
            }

            PendingIntent sentIntent = PendingIntent.getBroadcast(context, requestCode,
            		sentReceiver, 0);
            sentIntents.add(sentIntent);
        }
    }
    
    private void logDebug(String msg) {
    	Loger.d(TAG, "[SmsSingleRecipientSender] " + msg);
    }

	/**
	 * Takes effect only if called before sendMessage, because buildSentIntents reads the field
	 * while sending.
	 */
	public void setForeground(boolean foreground) {
		this.foreground = foreground;
	}

}
