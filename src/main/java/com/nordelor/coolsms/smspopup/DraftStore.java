package com.nordelor.coolsms.smspopup;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.net.AccountSettings;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.privatebox.PrivateBoxManager;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.MultimediaMessagePdu;
import com.nordelor.google.android.mms.pdu.NotificationInd;

/**
 * The receiving side of the popup: hands a received SMS to SmsReceiverService with the store it
 * belongs to, parses SMS intents, finds received messages in the stores, loads a received MMS
 * for the popup, and keeps the draft the popup window leaves behind.
 */
public class DraftStore {

    private static final String TAG = "DraftStore";

    public static final String SMS_POPUP_ACTIVITY = SmsPopupActivity.class.getName();

    /** Values of SmsReceiverService.IS_PRIVATE_BOX. */
    public static final int BOX_NORMAL = 65536;
    public static final int BOX_PRIVATE = 65537;
    public static final int BOX_INTERCEPTED = 65540;

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri SMS_DRAFT_URI = Uri.parse("content://sms/draft");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");
    private static final int PDU_HEADER_FROM = 137;

    private static SmsMessage[] sLastMessages;
    /** Thread (and store) of the draft the popup saved last, -1 for none. */
    private static long sDraftThread = -1;
    private static int sDraftDbSrc;

    // ---- receiving ----

    /**
     * A received SMS broadcast: decides the store (private box for a private contact, the
     * interception box for a message to intercept, else the normal one) and starts
     * SmsReceiverService with it.
     */
    public static void handleReceive(Context context, BroadcastReceiver receiver, Intent intent) {
        SmsMessage[] messages = parseMessages(intent);
        int box = BOX_NORMAL;
        if (messages != null && messages.length > 0 && messages[0] != null) {
            String sender = messages[0].getOriginatingAddress();
            StringBuilder body = new StringBuilder();
            for (SmsMessage m : messages) {
                if (m != null && m.getMessageBody() != null) {
                    body.append(m.getMessageBody());
                }
            }
            try {
                if (PrivateBoxManager.getInstance().isEnabled() && PrivateBoxChecker.isPrivateBoxAddress(sender)) {
                    box = BOX_PRIVATE;
                } else if (sender != null && SmsInterceptionManager.getInstance().shouldIntercept(-500L, sender,
                        body.toString(), new SmsInterceptionManager.InterceptMatch())) {
                    box = BOX_INTERCEPTED;
                }
            } catch (Exception e) {
                Loger.w(TAG, "box check", e);
            }
        }
        Intent service = new Intent(intent);
        service.setClass(context, SmsReceiverService.class);
        service.putExtra(SmsReceiverService.IS_PRIVATE_BOX, box);
        context.startService(service);
        // Before KitKat other apps would store the message too; private and intercepted messages
        // stop here.
        if (box != BOX_NORMAL && receiver != null && receiver.isOrderedBroadcast()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            receiver.abortBroadcast();
        }
    }

    /** The parts of the SMS an SMS_RECEIVED/SMS_DELIVER intent carries. */
    public static SmsMessage[] parseMessages(Intent intent) {
        try {
            return Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception e) {
            Loger.w(TAG, "parseMessages", e);
            return null;
        }
    }

    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        return parseMessages(intent);
    }

    /** Keeps the parts of the last received SMS; every part must be readable. */
    public static void cacheMessages(SmsMessage[] messages) {
        if (messages != null) {
            for (SmsMessage m : messages) {
                m.getMessageBody();
            }
        }
        sLastMessages = messages;
    }

    public static SmsMessage[] getCachedMessages() {
        return sLastMessages;
    }

    /**
     * Whether the SMS of the item is in its store with an id above biggestId (-1: any id); if so
     * the item takes its row.
     */
    public static boolean isInDatabase(Context context, MessageItem item, long biggestId) {
        Cursor c = null;
        try {
            String where = "address = ? AND body = ?";
            String[] args;
            if (biggestId >= 0) {
                where = where + " AND _id > ?";
                args = new String[] { item.getAddress(), item.getBody(), String.valueOf(biggestId) };
            } else {
                args = new String[] { item.getAddress(), item.getBody() };
            }
            c = SmsMmsDbManager.query(context, SMS_INBOX_URI, new String[] { "_id" }, where, args, "_id DESC",
                    item.getSubId());
            if (c != null && c.moveToFirst()) {
                item.setUri(ContentUris.withAppendedId(SMS_URI, c.getLong(0)));
                return true;
            }
        } catch (Exception e) {
            Loger.w(TAG, "isInDatabase", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /** Highest SMS id of the store, -1 when it has none. */
    public static long getLastSmsId(Context context, int dbSrc) {
        Cursor c = SmsMmsDbManager.query(context, SMS_URI, new String[] { "_id" }, null, null, "_id DESC", dbSrc);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Sender of a stored SMS, or the platform's "unknown" text. */
    public static String getSmsSender(Context context, long messageId, int dbSrc) {
        Cursor c = SmsMmsDbManager.query(context, ContentUris.withAppendedId(SMS_URI, messageId),
                new String[] { "address" }, null, null, null, dbSrc);
        try {
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return context.getString(android.R.string.unknownName);
    }

    /** Sender (FROM address) of a stored MMS, or the platform's "unknown" text. */
    public static String getMmsSender(Context context, long messageId, int dbSrc) {
        String address = mmsFrom(context, messageId, dbSrc);
        return TextUtils.isEmpty(address) ? context.getString(android.R.string.unknownName) : address;
    }

    private static String mmsFrom(Context context, long messageId, int dbSrc) {
        Uri addr = Uri.parse("content://mms/" + messageId + "/addr");
        Cursor c = SmsMmsDbManager.query(context, addr, new String[] { "address" }, "type = ?",
                new String[] { String.valueOf(PDU_HEADER_FROM) }, null, dbSrc);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The PDU's subject, "" for none (it is the popup message's text). */
    private static String subjectOf(GenericPdu pdu) {
        EncodedStringValue v = null;
        if (pdu instanceof MultimediaMessagePdu) {
            v = ((MultimediaMessagePdu) pdu).getSubject();
        } else if (pdu instanceof NotificationInd) {
            v = ((NotificationInd) pdu).getSubject();
        }
        return v == null ? "" : v.getString();
    }

    /**
     * The received MMS as a popup message. Mode 0 reads it from its row (uri, or the newest
     * inbox MMS from the PDU's sender); mode 1 builds it from the PDU alone. Null while the row
     * cannot be found.
     */
    public static MessageItem loadMessage(Context context, int unused, Uri uri, GenericPdu pdu, int mode, int dbSrc) {
        String from = pdu != null && pdu.getFrom() != null ? pdu.getFrom().getString() : null;
        if (mode == 1) {
            if (from == null) {
                return null;
            }
            return new MessageItem(context, 0, 0, from, subjectOf(pdu), System.currentTimeMillis(), dbSrc);
        }
        Cursor c = null;
        try {
            if (uri != null) {
                c = SmsMmsDbManager.query(context, uri, new String[] { "_id", "thread_id", "date", "sub" }, null,
                        null, null, dbSrc);
            } else {
                c = SmsMmsDbManager.query(context, MMS_INBOX_URI, new String[] { "_id", "thread_id", "date", "sub" },
                        null, null, "date DESC", dbSrc);
            }
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            long id = c.getLong(0);
            String address = mmsFrom(context, id, dbSrc);
            if (uri == null && from != null && !from.equals(address)) {
                return null;
            }
            String subject = c.getString(3);
            return new MessageItem(context, id, c.getLong(1), address != null ? address : from,
                    subject != null ? subject : subjectOf(pdu), c.getLong(2) * 1000L, dbSrc);
        } catch (Exception e) {
            Loger.w(TAG, "loadMessage", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // ---- popup ----

    public static boolean isPopupEnabled(Context context) {
        return AccountSettings.isPopupMessageEnabled(context, false);
    }

    public static boolean isAppInForeground(Context context) {
        return PackageUtil.isAppInForeground(context);
    }

    /**
     * Stores the text left in the popup as the thread's SMS draft (an empty text removes it), so
     * the conversation screen shows it.
     */
    public static void saveDraft(long threadId, String text, int dbSrc) {
        Context context = com.nordelor.coolsms.app.AppBaseApplication.getInstance();
        if (threadId <= 0 || context == null) {
            return;
        }
        String[] args = { String.valueOf(threadId) };
        SmsMmsDbManager.delete(context, SMS_DRAFT_URI, "thread_id = ?", args, dbSrc);
        boolean has = !TextUtils.isEmpty(text);
        if (has) {
            ContentValues values = new ContentValues();
            values.put("thread_id", threadId);
            values.put("body", text);
            values.put("type", Telephony.Sms.MESSAGE_TYPE_DRAFT);
            values.put("date", System.currentTimeMillis());
            SmsMmsDbManager.insert(context, SMS_DRAFT_URI, values, dbSrc);
        }
        synchronized (DraftStore.class) {
            sDraftThread = has ? threadId : -1;
            sDraftDbSrc = dbSrc;
        }
        ContactRefresher.getInstance(dbSrc).refreshThread(threadId, has);
    }

    /** Whether the draft the popup saved last is still there (then no new popup covers it). */
    public static boolean hasDraft(Context context) {
        long thread;
        int dbSrc;
        synchronized (DraftStore.class) {
            thread = sDraftThread;
            dbSrc = sDraftDbSrc;
        }
        if (thread <= 0) {
            return false;
        }
        Cursor c = SmsMmsDbManager.query(context, SMS_DRAFT_URI, new String[] { "_id" }, "thread_id = ?",
                new String[] { String.valueOf(thread) }, null, dbSrc);
        try {
            boolean has = c != null && c.getCount() > 0;
            if (!has) {
                synchronized (DraftStore.class) {
                    if (sDraftThread == thread) {
                        sDraftThread = -1;
                    }
                }
            }
            return has;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
