/*
 * Handles incoming MMS WAP push broadcasts: it parses the PDU, checks whether the sender is a
 * private-box address, and starts a ReceivePushTask with the parsed message. handleMms is static
 * and takes the receiver as a parameter, and abortBroadcast is called on that receiver. onReceive
 * calls handleMms only while isTakenOver is false. notifyMessageReceived decides, for one received
 * PopupMessage, whether to run spam detection, open a popup activity and post a status-bar
 * notification.
 */
package com.nordelor.coolsms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.coolsmsconv.ConversationHelper;
import com.nordelor.coolsms.net.AccountSettings;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.smspopup.PopupMessage;
import com.nordelor.coolsms.smspopup.WakeLockHelper;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.util.SpamDetector;

/**
 * Receives Mms push notifications and hands the parsed push data
 * to a ReceivePushTask.
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * Shared static flag; while it is true, onReceive does nothing.
     */
    public static boolean isTakenOver = false;

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (!isTakenOver) handleMms(context, this, intent);
    }

    public static void handleMms(Context context, BroadcastReceiver receiver, Intent intent) {
        // Accepts WAP_PUSH_RECEIVED, WAP_PUSH_DELIVER or a dual-SIM variant, and only for the MMS
        // content type; every other push is ignored.
        if ((intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")
                || DualSimUtil.isDualSimWapPushReceived(intent)
                || intent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER"))
                && ("application/vnd.wap.mms-message".equals(intent.getType()))) {
        	if (Loger.isD()) Loger.v("PushReceiver", "Received PUSH Intent: " + intent);
        	// On KitKat and later the default SMS app is sent WAP_PUSH_DELIVER. Handling only that
        	// action there keeps one push from being processed twice.
        	if (SmsCompat.isKitKat() && SmsCompat.isDefaultSms(context)
                    && !intent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER")) {
        	    // if kitkat and set default sms, just receiver WAP_PUSH_DELIVER_ACTION
                if (Loger.isD()) Loger.v("PushReceiver", "Kitkat just receiver receive WAP_PUSH_DELIVER_ACTION");
                return;
            }

            byte[] pushData = intent.getByteArrayExtra("data");
            com.nordelor.google.android.mms.pdu.PduParser parser = new com.nordelor.google.android.mms.pdu.PduParser(pushData);
            com.nordelor.google.android.mms.pdu.GenericPdu msg = parser.parse();

            if (null == msg) {
                Loger.e("PushReceiver", "Invalid PUSH data");
                return;
            }

            // A missing sender header leaves isPrivateBoxAddress false.
            com.nordelor.google.android.mms.pdu.EncodedStringValue from = msg.getPduHeaders().getEncodedStringValue(137);
            boolean groupEnabled = MmsConfig.isGroupMessageEnabled(context);
            boolean privacyLockEnabled = MmsConfig.isPrivacyLockAllowed(context);
            boolean isPrivateBoxAddress = false;
            if (from != null) {
                isPrivateBoxAddress = PrivateBoxChecker.isPrivateBoxAddress(from.getString());
            }
            // The task is created and executed before the abort decision, so the message is
            // processed whether or not the broadcast is stopped.
            ReceivePushTask task = new ReceivePushTask(context, msg, isPrivateBoxAddress);
            task.beginStartingTask(context);
            task.execute(intent);
            // Before KitKat the broadcast is aborted when the sender is a private-box address or
            // group messaging or privacy lock is on. When isDefaultSmsDisabled is true it is
            // aborted on any version. Example: a pre-KitKat device with group messaging on aborts
            // even for an ordinary sender.
            if ((!SmsCompat.isKitKat() &&
                    (isPrivateBoxAddress || groupEnabled || privacyLockEnabled))
                    || SmsCompat.isDefaultSmsDisabled()) {
                receiver.abortBroadcast();
            }
        }
    }

    public static void notifyMessageReceived(Context context, PopupMessage item,
            boolean isPrivate) {
        // Hidden or silent items produce nothing, not even spam detection.
        if (item.isHidden() || item.isSilent()) {
            return;
        }

        if (context != null) {
            // Spam detection runs only for box type 0 and only when the stored preference reads
            // "on", which is also the default when it is unset.
            if (item.getBoxType() == 0 &&
                    CustomPreference.getInstance(context).getString("pref_key_detect_r_enable", "on")
                    .contentEquals("on")) {
                SpamDetector.detect(context, item.getAddress(), item.getBody(),
                        item.getThreadId(), item.getBoxType());
            }

            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean callStateIdle = telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String address = item.getAddress();
            boolean isNotify = AccountSettings.isAllowedNotify(context,
                    ConversationHelper.getInstance().getConversation(address));

            // Nothing is shown unless the phone is idle, so a ringing or ongoing call suppresses
            // both the popup and the notification.
            if (callStateIdle) {
                boolean stateBar = false;
                boolean popup = false;
                boolean draftExists = DraftStore.hasDraft(context);
                // A private message never opens the popup: isNotify is forced false, and the
                // status bar follows its own preference, which defaults to true.
                if (isPrivate) {
                    stateBar = prefs.getBoolean("pref_key_private_box_state_bar", true);
                    isNotify = false;
                } else {
                    stateBar = AccountSettings.isStateBarEnabled(context);
                }
                // The popup opens only when this app is the default SMS app, notifications are
                // allowed for the conversation and no draft is stored. A failed start is logged
                // and leaves popup false.
                if (SmsCompat.isDefaultSms(context) && isNotify && !draftExists) {
                    try {
                        Intent intent = item.createIntent(false);
                        context.startActivity(intent);
                        popup = true;
                    } catch (Exception e) {
                        Log.e("PushReceiver", "notifyMessageReceived: ", e);
                    }
                }
                // The notification is skipped only when neither the status bar nor the popup
                // applies; both flags are passed on.
                if (stateBar || popup) {
                    WakeLockHelper.showNotification(context, isPrivate, false, false, stateBar, popup);
                }
            }
        }
    }
}
