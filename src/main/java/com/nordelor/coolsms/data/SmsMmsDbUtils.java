/*
 * Stores incoming SMS in the message database chosen by an integer code, sends and resends SMS and
 * MMS, moves whole threads or single SMS rows from one database code to another, counts messages,
 * marks messages read, and builds filtered cursors. Incoming messages go from storeMessage or
 * storeIncomingSms to storeReplacedSms or insertNewSms, which build a row with buildValues and
 * write it through insertSmsRow. moveThreads calls moveThread for each selected thread; moveThread
 * resolves a target thread with findThreadId, copies rows with moveSmsRows and moveMmsRows, then
 * deletes the source thread. Shared state includes the static threadProjection built at class load
 * and the MmsApp.isSmsUpdating flag held true during moveThreads. getReadState and
 * processMessageLists are static synchronized, so they share the class monitor.
 */
package com.nordelor.coolsms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.android.database.util.Query;
import com.nordelor.android.telephony.Telephony;
import com.nordelor.android.telephony.Telephony.Mms;
import com.nordelor.android.telephony.Telephony.MmsSms;
import com.nordelor.android.telephony.Telephony.MmsSms.PendingMessages;
import com.nordelor.android.telephony.Telephony.Sms;
import com.nordelor.android.telephony.Telephony.Threads;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.task.ContactImportTask;
import com.nordelor.coolsms.coolsmsconv.ConversationHelper;
import com.nordelor.coolsms.topthread.TopThreadHelper;
import com.nordelor.coolsms.smsaux.SmsLogWriter;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smspopup.SmsPopupHelper;
import com.nordelor.coolsms.transaction.MessageSender;
import com.nordelor.coolsms.transaction.MmsSender;
import com.nordelor.coolsms.transaction.SmsMessageSender;
import com.nordelor.coolsms.transaction.SmsReceiver;
import com.nordelor.coolsms.transaction.SmsReceiverService;
import com.nordelor.coolsms.transaction.TransactionInfo;
import com.nordelor.coolsms.transaction.TransactionService;
import com.nordelor.coolsms.ui.ClassZeroActivity;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.ConversationCache;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PendingTracker;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.cache.PduLoaderHolder;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.SendReq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SmsMmsDbUtils {

    /**
     * Used by storeReplacedSms, which reads column 0 as the id of the inbox row to overwrite.
     */
    private static final String[] protocolProjection =
            new String[] {
                "_id",
                "address",
                "protocol"
            };
    /**
     * Used by getReadState against SIMPLE_THREADS_URI; the read column is looked up by name, not
     * position.
     */
    private static final String[] readProjection = new String[] {
        "_id",
        "read"
    };

    /**
     * Thread URI with the simple=true query parameter, built once; findThreadId builds the same
     * URI inline instead of using this field.
     */
    public static final Uri SIMPLE_THREADS_URI = Threads.CONTENT_URI.buildUpon().
        appendQueryParameter("simple", "true").build();

    // State of read threads.
    public static  int STATE_UNKNOWN = -1;
    /**
     * These state values are public and not final, so getReadState returns whatever the fields
     * hold when it runs.
     */
    public static  int STATE_UNREAD = 0;
    public static  int STATE_READ = 1;
    
    /**
     * msgs must hold at least one part, since msgs[0] is read without a check; an empty array
     * throws. Only the first part decides the message class and the replace path.
     */
    public static Uri storeMessage(Context context, SmsMessage[] msgs,
        int error, int simId, boolean seen, int subId, long receivedTime) {
        // A class-zero message is displayed immediately and not stored, so null
        // is returned. Otherwise the message is stored and the <code>Uri</code>
        // of the stored message is returned.
        SmsMessage sms = msgs[0];

        // A class-zero first part is shown through showClassZero and never written to any
        // database.
        if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
            // Display class-zero message.
            showClassZero(context, sms, subId);
            return null;
        }

        // When the first part carries the replace flag, an inbox row with the same address and
        // protocol id is overwritten; storeReplacedSms inserts a new row when none matches.
        if (sms.isReplace()) {
            return storeReplacedSms(context, msgs, error, simId,
                    seen, subId, receivedTime);
        } else {
            return insertNewSms(context, msgs, error, simId,
                    seen, subId, receivedTime);
        }
    }

    /**
     * Same routing as storeMessage without the class-zero check, so a class-zero message is stored
     * like any other.
     */
    public static Uri storeIncomingSms(Context context, SmsMessage[] msgs,
            int error, int simId, boolean seen, int subId, long receivedTime) {
        // Store the message and return the <code>Uri</code> of the stored message.

        SmsMessage sms = msgs[0];

        if (sms.isReplace()) {
            return storeReplacedSms(context, msgs, error, simId,
                    seen, subId, receivedTime);
        } else {
            return insertNewSms(context, msgs, error, simId,
                    seen, subId, receivedTime);
        }
    }

    /**
     * Only the first part's raw pdu is passed, and subId travels under the "simId" extra.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
     * MULTIPLE_TASK lets several class-zero screens open at once.
     */
    private static void showClassZero(Context context, SmsMessage sms, int subId) {
        // For a class-zero message, the UI should always be shown.
        context.startActivity(
            new Intent(context, ClassZeroActivity.class)
                .putExtra("pdu", sms.getPdu())
                .putExtra("simId", subId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
    }

    private static Uri storeReplacedSms(Context context, SmsMessage[] msgs,
            int error, int simId, boolean seen, int subId, long receivedTime) {
        // Unlike insertNewSms, the body here comes from the first part's getMessageBody alone, not
        // from concatenating all parts.
        SmsMessage sms = msgs[0];

        ContentValues values = buildValues(sms, seen, receivedTime);
        values.put("body", sms.getMessageBody());

        // Find the sms that needs to be updated.
        Uri uri = null;
        Cursor cursor = null;
        String address = sms.getOriginatingAddress();
        int protocolIdentifier = sms.getProtocolIdentifier();
        // Matches inbox rows by sender and protocol id, for example args {"+100", "65"} for
        // address +100 and protocol 65.
        String selection = "address = ? AND protocol = ?";
        String[] selectionArgs = new String[] {
            address, Integer.toString(protocolIdentifier)
        };
        try {
            cursor = SmsMmsDbManager.query(context, Sms.Inbox.CONTENT_URI,
                    protocolProjection, selection, selectionArgs, null, simId);
            if (cursor != null) {
                // Only the first matching row is replaced; the query has no sort order, so with
                // several matches the provider's order decides which one.
                if (cursor.moveToFirst()) {
                    long messageId = cursor.getLong(0);
                    // Replace the old message in the inbox with this new one.
                    uri = ContentUris.withAppendedId(Sms.CONTENT_URI, messageId);
                    // The update goes through Sms.CONTENT_URI with the found id, and the uri is
                    // returned whatever count update reports.
                    SmsMmsDbManager.update(context, uri, values, null, null, simId);
                    return uri;
                }
            }
        } finally {
            // The finally block closes the cursor on the early return as well as on the
            // fall-through to insertNewSms.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert as a new message because we didn't find one to replace.
        return insertNewSms(context, msgs, error, simId, seen, subId, receivedTime);
    }

    /**
     * Builds the row from the first part's metadata and the body of all parts, resolves or creates
     * the thread, inserts into the inbox of the simId database, and records an aux log entry for
     * the new id. Returns null when the insert yields no uri.
     */
    private static Uri insertNewSms(Context context, SmsMessage[] msgs, int error,
            int simId, boolean seen, int subId, long receivedTime) {
        SmsMessage sms = msgs[0];

        // Store in the database and return the Uri.
        ContentValues values = buildValues(sms, seen, receivedTime);
        // All parts are joined in array order; a single-part message uses its body unchanged apart
        // from form-feed conversion.
        String body = concatMessageBodies(msgs);
        values.put("body", body);

        Long threadId = values.getAsLong("thread_id");
        String address = values.getAsString("address");

        // A missing or empty sender becomes the unknown_sender string, so the thread lookup below
        // always gets a non-null address.
        if (TextUtils.isEmpty(address)) {
            address = context.getString(R.string.unknown_sender);
            values.put("address", address);
        }
        // buildValues never sets thread_id, so this branch always runs, with the number stored in
        // the row.
        if (((threadId == null) || (threadId == 0)) && (address != null)) {
            threadId = Conversation.getOrCreateThreadId(context, address, simId);
            values.put("thread_id", threadId);
        }

        // The sub id column is written only when dual SIM is on, the column name is known, and
        // subId is not -1; -1 leaves the column unset.
        if (DualSimUtil.isDualSimEnabled() &&
                (DualSimUtil.getInstance().getSubIdColumn() != null) && (subId != -1)) {
            values.put(DualSimUtil.getInstance().getSubIdColumn(), subId);
        }

        // May return null, or a uri whose id is not positive if both insert attempts fail.
        Uri insertedUri = insertSmsRow(context, Sms.Inbox.CONTENT_URI, values, simId);
        
        // The conversation cache is invalidated for the thread even when the insert failed.
        ConversationCache.getInstance().invalidate(context.getApplicationContext(), threadId);

        // The aux record is written only for a non-null uri; parseId throws NumberFormatException
        // when the last path segment is not a number, and that case skips the record.
        if (insertedUri != null) {
            try {
                SmsLogWriter.insertSmsAux(simId, 0, ContentUris.parseId(insertedUri),
                        sms.getTimestampMillis(), receivedTime);
            } catch (NumberFormatException e) {
            }
        }

        return insertedUri;
    }

    /**
     * Inserts once; if the result has no positive id, queries for an identical row (same number by
     * PHONE_NUMBERS_EQUAL, same body and date) and inserts a second time only when none exists.
     * Any throwable is swallowed, and the last uri obtained is returned as is, even when still
     * invalid.
     */
    private static Uri insertSmsRow(Context context, Uri uri,
        ContentValues values, int simId) {
        Uri insertedUri = SmsMmsDbManager.insert(context, uri, values, simId);
        try {
            if (!hasValidId(insertedUri)) {
                // Insert again only if the message is not already stored.
                Cursor cursor = null;
                try {
                    cursor = SmsMmsDbManager.query(context, uri, null,
                        "PHONE_NUMBERS_EQUAL(address, ?) AND body = ? AND date = ?",
                        new String[]{values.getAsString("address"),
                            values.getAsString("body"),
                            values.getAsString("date")},
                        null, simId);
                    // A null cursor means no second insert is tried; the check on the second
                    // result is not used to change the return value.
                    if (cursor != null && cursor.getCount() == 0) {
                        insertedUri = SmsMmsDbManager.insert(context, uri, values, simId);
                        hasValidId(insertedUri);
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Throwable t) {}
        return insertedUri;
    }

    /**
     * True only when the uri is non-null and its last segment parses to an id above zero; null,
     * non-numeric, zero and negative ids all give false.
     */
    private static boolean hasValidId(Uri uri) {
        boolean hasValidId = false;
        if(uri != null) {
            try {
                hasValidId = ContentUris.parseId(uri) > 0;
            } catch (Throwable t) {}
        }
        return hasValidId;
    }

    /**
     * Returns the contact display name when Recipient resolves the sender, the raw sender address
     * when it does not, and the unknown_sender string for a null message or an empty address.
     */
    public static String getSenderAddress(Context context, SmsMessage sms) {
        String address;

        if (sms != null) {
            address = sms.getOriginatingAddress();
            if (!TextUtils.isEmpty(address)) {
                Recipient recipient = Recipient.forAddress(address, true);
                if (recipient != null) {
                    address = recipient.getDisplayName();
                }
            } else {
                address = context.getString(R.string.unknown_sender);
            }
        } else {
            address = context.getString(R.string.unknown_sender);
        }
        return address;
    }

    /**
     * A null body becomes the empty string; each form feed becomes a newline, so "a\fb" returns
     * "a\nb".
     */
    public static String normalizeNewlines(String body) {
        if (body == null) {
            body = "";
        }
        return body.replace('\f', '\n');
    }

    /**
     * An empty array returns the empty string. For one part, msgs[0] is used without a null check;
     * for several parts, null entries are skipped, so {"Hel", null, "lo"} gives "Hello".
     */
    public static String concatMessageBodies(SmsMessage[] msgs) {
        int msgCount = msgs.length;
        StringBuilder body = new StringBuilder();
        if (msgCount == 1) {
            body.append(msgs[0].getDisplayMessageBody());
        } else {
            for (int n = 0; n < msgCount; n++) {
                if (msgs[n] != null) {
                    body.append(msgs[n].getDisplayMessageBody());
                    // The per-part body is logged only when debug logging is on.
                    if(Loger.isD()) {
                        Loger.v("SmsMmsDbUtils", "msgs[" + n + "]:" + msgs[n].getDisplayMessageBody());
                    }
                }
            }
        }
        return normalizeNewlines(body.toString());
    }

    /**
     * The date column takes receivedTime, not the time stamp inside the pdu. read and seen both
     * follow the seen flag, and seen is written only when the device has that column. thread_id is
     * left for the caller to set.
     */
    private static ContentValues buildValues(SmsMessage sms, boolean seen, long receivedTime) {
        ContentValues values = new ContentValues();
        values.put("address", sms.getDisplayOriginatingAddress());
        values.put("date", Long.valueOf(receivedTime));
        values.put("protocol", sms.getProtocolIdentifier());
        values.put("read", seen ? 1 : 0);
        if(DeviceUtils.hasSeenColumn()) {
            values.put("seen", seen ? 1 : 0);
        }
        // A subject is stored only when the pseudo subject is non-empty.
        if (sms.getPseudoSubject() != null && sms.getPseudoSubject().length() > 0) {
            values.put("subject", sms.getPseudoSubject());
        }
        values.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", sms.getServiceCenterAddress());
        return values;
    }

    /**
     * Moves the row in the simId database to the queued folder with error code 0. Only when that
     * move reports success is ACTION_SEND_MESSAGE broadcast, addressed explicitly to SmsReceiver,
     * to start sending.
     */
    public static boolean queueForSending(Context context, long msgId, int simId) {
        Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, msgId);
        // 6 is the queued message type.
        boolean success = Telephony.Sms.moveMessageToFolder(context, uri, 6, 0, simId);

        if (success) {
            context.sendBroadcast(new Intent(SmsReceiverService.ACTION_SEND_MESSAGE, null,
                    context, SmsReceiver.class));
        }

        return success;
    }

    /** Sends a stored MMS again: its pending row is scheduled for now. */
    public static boolean resendMmsById(Context context, long msgId, int dbSrc) {
        // The current time goes to scheduleRetry as the sent time tracked by PendingTracker, with
        // simId -1; scheduleRetry computes due_time itself.
        return scheduleRetry(context, msgId, System.currentTimeMillis(), -1, dbSrc);
    }

    /** Sends the stored MMS pdu again through the MMS sender. */
    public static boolean resendMmsPdu(Context context, Uri messageUri, Uri pduUri, long timestamp, int boxType,
            int dbSrc) {
        try {
            // The pdu is sent with message size 0 and simId -1; any exception is logged and turned
            // into false.
            return new MmsSender(context, pduUri, 0, -1, dbSrc).send(timestamp);
        } catch (Exception e) {
            Loger.e("SmsMmsDbUtils", "resendMmsPdu", e);
            return false;
        }
    }

    /** Puts the stored SMS back into the send queue. */
    public static boolean resendSmsById(Context context, long msgId, long threadId, int boxType, int dbSrc) {
        // Only msgId and dbSrc reach queueForSending; dbSrc selects the database whose row is
        // re-queued.
        return queueForSending(context, msgId, dbSrc);
    }

    /** Sends the text again to the address, in the thread. */
    public static boolean resendSms(Context context, Conversation conv, String address, String body, long threadId,
            int boxType, int dbSrc) {
        // threadId goes into sendSms's messageId parameter, simId is -1 and dbSrc becomes subId.
        return sendSms(context, body, address, threadId, -1, dbSrc);
    }

    /**
     * Recipients are split on ';', so "111;222" sends to two numbers. Returns false if send
     * throws; the cache is invalidated only after send returns normally.
     */
    public static boolean sendSms(Context context, String text, String to, long messageId, int simId,
            int subId) {
        MessageSender sender = null;
        String[] dest = TextUtils.split(to, ";");
        sender = new SmsMessageSender(context, dest, text, messageId, simId, subId);
        boolean sendSuccess = true;
        try {
            sender.send(messageId);
            ConversationCache.getInstance().invalidate(context, messageId);
        } catch (Exception e) {
            sendSuccess = false;
        }
        
        return sendSuccess;
    }

    /**
     * Builds a SendReq from the conversation's recipients, the subject, the current time and the
     * slideshow body, stores it in the drafts box of the subId persister, then sends the stored
     * message. Returns false when persisting yields null or throws MmsException, or when send
     * throws.
     */
    public static boolean sendMms(Context context, Conversation conv, SlideshowModel slideshow,
            String subject, long messageId, int simId, int subId) {
        Uri messageUri = null;
        String[] dest = conv.getRecipients().toStringArray(true);

        SendReq req = new SendReq();
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(dest);
        // encodeStrings can return null, in which case no To field is set.
        if (encodedNumbers != null) {
            req.setTo(encodedNumbers);
        }
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }

        // The date field is in seconds, so 5,500 ms becomes 5.
        req.setDate(System.currentTimeMillis() / 1000);

        // Any non-null subject is set again here, so an empty subject is also written even though
        // the check above skipped it.
        if (subject != null) {
            req.setSubject(new EncodedStringValue(subject));
        }

        req.setBody(slideshow.toPduBody(context));

        try {
            // The request is persisted through the persister for subId, and the new drafts row uri
            // is what MmsSender sends.
            messageUri = PduPersister.getPduPersister(subId).persist(req, Mms.Drafts.CONTENT_URI);
            if (messageUri == null) {
                return false;
            }
        } catch (MmsException e) {
            return false;
        }
        
        MessageSender sender = null;
        sender = new MmsSender(context, messageUri, slideshow.getMessageSize(),
                simId, subId);
        boolean sendSuccess = true;

        try {
            sender.send(messageId);
            // This path invalidates the private cache instance, while sendSms uses getInstance.
            ConversationCache.getPrivateInstance().invalidate(context, messageId);
        } catch (Exception e) {
            sendSuccess = false;
        }
        
        return sendSuccess;
    }

    /**
     * Queues a failed message for retrying.
     */
    public static boolean scheduleRetry(Context context, long msgId, long sentTime, int simId,
            int dbSrc) {
        // Change the retry-at time to non-zero.
        ContentValues values = new ContentValues(4);
        // due_time is the current time plus a fixed offset.
        values.put("due_time", System.currentTimeMillis() + 1913787392L);

        // Reset the error type and the retry index.
        values.put("err_type", 0);
        // err_type and retry_index return to 0, and last_try takes the current time.
        values.put("retry_index", 0);
        values.put("last_try", System.currentTimeMillis());

        try {
            // The selection is built by concatenating the long id, so it needs no quoting.
            if (SmsMmsDbManager.update(context, PendingMessages.CONTENT_URI, values,
                    "msg_id=" + msgId, null, dbSrc) == 0) {
                return false;
            } 
        } catch (Exception e) {
            return false;
        }
        
        // Tracking happens only after the pending row was updated.
        PendingTracker.track(msgId, sentTime);

        // Send intent.
        Intent service = new Intent(context, TransactionService.class);
        service.putExtra("dbSrc", dbSrc);
        // The sim extra is added only when dual SIM is on and the extra key is known; dbSrc is
        // always added.
        if (DualSimUtil.isDualSimEnabled() && DualSimUtil.getInstance().getSimExtraKey() != null) {
            service.putExtra(DualSimUtil.getInstance().getSimExtraKey(), simId);
        }
        context.startService(service);

        return true;
    }

    /**
     * Used by moveThreads and the move methods. setMax and incrementProgress track copied rows,
     * and isCancelled is polled before each row. cancel is called on the first thread that fails
     * to move.
     */
    public static interface ProgressCallback {
        /**
         * moveThreads calls this with the one-based index of the thread being moved and the total,
         * for example (2, 3) for the second of three.
         */
        void setProgress(int progress, int max);
        /**
         * moveThread sets this to the SMS plus MMS row count of the current thread.
         */
        void setMax(int value);
        /**
         * moveThread calls this with false before the cleanup after a successful copy and with
         * true once the cleanup finishes.
         */
        void setBusy(boolean busy);
        void incrementProgress();
        /**
         * A true result stops moveSmsRows or moveMmsRows before the next row and makes the copy
         * fail.
         */
        boolean isCancelled();
        void cancel();
    }

    /**
     * Moves each selected thread with moveThread in list order and returns the uriMap entries
     * of the threads moved. Elements of selectedThreads must be Long thread ids that are keys of
     * uriMap. The first failure cancels the callback and stops the loop; threads moved before it
     * stay moved.
     */
    public static ArrayList moveThreads(Context context, HashMap uriMap, boolean privateBox,
            ArrayList selectedThreads, int privateCode, int publicCode,
            ProgressCallback progressCallback) {

        // Collects the uriMap value for each moved thread, in move order.
        ArrayList readConvs = new ArrayList();
        int numThreads = selectedThreads.size();
        // Held true for the whole loop and set back to false after it.
        MmsApp.isSmsUpdating = true;
        int i = 0;

        // Move the selected threads one by one to the other database.
        while (i< numThreads){
            // The total is re-read from the list on each pass.
            progressCallback.setProgress(i + 1, selectedThreads.size());

            // Each element is cast to Long; any other type throws ClassCastException.
            boolean willSet =  moveThread(context, ((Long) selectedThreads.get(i)).longValue(),
                    privateCode, publicCode, progressCallback);
            if(willSet){
                // A key missing from uriMap adds null to the result.
                readConvs.add(uriMap.get(selectedThreads.get(i)));
                if (!privateBox) {
                    // The whole accumulated list is flagged on each pass, so earlier entries are
                    // flagged again; privateBox chooses between flagPublic and flagPrivate.
                    PrivateBoxChecker.flagPublic(readConvs);
                } else {
                    PrivateBoxChecker.flagPrivate(readConvs);
                }
            } else {
                // cancel is called only if the callback is not already cancelled, then the loop
                // stops and the remaining threads are left in place.
                if(!progressCallback.isCancelled()){
                    progressCallback.cancel();
                }
                break;
            }
            i++;
        }

        MmsApp.isSmsUpdating = false;
        try {
            // One change notification covers all moved threads; failures are only logged.
            context.getContentResolver().notifyChange(MmsSms.CONTENT_URI, null);
        } catch (Throwable t) {
            Loger.e("SmsMmsDbUtils", "", t);
        }
        
        return readConvs;

    }

    /**
     * Shared by moveThread and copySmsRow; built once when the class loads.
     */
    public static String[] threadProjection = buildThreadProjection();

    /**
     * Builds the columns that moveThread and copySmsRow read: eight base columns, plus locked on
     * SDK 5 or later, plus the dual-SIM sub id column appended last when dual SIM is on and its
     * name is known. For example, nine columns become ten with the sub id at index 9. The result
     * reflects DualSimUtil's state at class load only.
     */
    private static String[] buildThreadProjection() {
        String[] threadProjection = null;
        if (Build.VERSION.SDK_INT >= 5) {
            threadProjection = new String[] {
                    "_id",
                    "thread_id",
                    "address",
                    "date",
                    "read",
                    "status",
                    "type",
                    "body",
                    "locked",
            };
        } else {
            threadProjection = new String[] {
                    "_id",
                    "thread_id",
                    "address",
                    "date",
                    "read",
                    "status",
                    "type",
                    "body",
            };            
        }
        
        if (DualSimUtil.isDualSimEnabled()) {
            final String SUB_ID_COLUMN = DualSimUtil.getInstance().getSubIdColumn();
            if (SUB_ID_COLUMN != null) {
                // The array grows by one slot and the sub id column name fills the last one.
                String[] temp = new String[threadProjection.length + 1];
                int i;
                for (i = 0; i < threadProjection.length; i++) {
                    temp[i] = threadProjection[i];
                }
                temp[threadProjection.length] = SUB_ID_COLUMN;
                threadProjection = temp;
            }
        }
        return threadProjection;
    }

    /**
     * Copies every SMS and MMS row of threadId from the privateCode database into a matching
     * thread of the publicCode database and, only if all copies succeed, deletes the source
     * thread. Returns false when a query returns null or any copy fails; in that case the target
     * thread is deleted and the source thread is kept. The outer finally sends a change
     * notification on every path.
     */
    public static boolean moveThread(Context context, long threadId,
            int privateCode, int publicCode, ProgressCallback progressCallback) {
        try {
            // Query the SMS and MMS rows of this thread in the source database.
            Cursor smsThread = SmsMmsDbManager.query(context, Sms.CONTENT_URI,
                    threadProjection, "thread_id = " + threadId,
                    null, null, privateCode);
            // Returning here still runs the outer finally, so the notification is sent.
            if (smsThread == null) {
                return false;
            }

            boolean success = false;
            Cursor mmsThread = SmsMmsDbManager.query(context, Mms.CONTENT_URI,
                    new String[] {
                        "_id",
                        "msg_box",
                    },
                    "thread_id = " + threadId, null, null, privateCode);
            if (mmsThread == null) {
                // The inner finally is not yet active, so the SMS cursor is closed by hand before
                // returning.
                smsThread.close();
                return false;
            }

            try {
                // The progress maximum is the combined row count, for example 4 SMS and 2 MMS give
                // 6.
                progressCallback.setMax(smsThread.getCount() + mmsThread.getCount());
                long target;
                // findThreadId runs while holding the lock object SmsMmsDbManager returns for
                // publicCode, and it may create the target thread.
                synchronized (SmsMmsDbManager.getLock(publicCode)) {
                    // Can be -1; moveSmsRows then picks a thread from each row's address, but that
                    // choice is local and does not change this variable.
                    target = findThreadId(context, threadId, privateCode, publicCode);
                }

                // Copy all rows into the target thread; if that fails, drop the target thread.
                if (!moveSmsRows(context, smsThread, threadId, target, privateCode, publicCode,
                        progressCallback)
                        || !moveMmsRows(context, mmsThread, threadId, privateCode, publicCode,
                        progressCallback)) {
                    // The || short-circuits, so MMS rows are not copied once the SMS copy fails.
                    // The thread removed here is the one findThreadId returned.
                    SmsMmsDbManager.delete(context,
                            ContentUris.withAppendedId(Threads.CONTENT_URI, target), null, null,
                            publicCode);
                    return false;
                }
                // FINALLY, delete the thread.
                progressCallback.setBusy(false);

                // The source thread is deleted from the privateCode database only after both copy
                // steps succeed.
                SmsMmsDbManager.delete(context, ContentUris.withAppendedId(Threads.CONTENT_URI, threadId), null, null, privateCode);
                // The old conversation is loaded and marked dirty, and conversation data is
                // flagged overdue.
                Conversation conv = Conversation.load(context, threadId, privateCode, false);
                conv.setDirty(true);
                ConversationHelper.getInstance().setConvsOverdue();

                // The target thread is marked read in the publicCode database.
                ContentValues readContent = new ContentValues();
                readContent.put("read", 1);
                SmsMmsDbManager.update(context,
                        ContentUris.withAppendedId(Threads.CONTENT_URI, target),
                        readContent, null, null, publicCode);

                // The target thread's contact data is refreshed with the address the privateCode
                // refresher holds for the old thread id.
                ContactRefresher cr = ContactRefresher.getInstance(publicCode);
                cr.refreshThread(target, ContactRefresher.getInstance(privateCode).getAddressFor(threadId));

                // A placeholder row is inserted into and removed from the target thread;
                // insertTempMessage logs its own errors.
                insertTempMessage(context, target, publicCode);

                progressCallback.setBusy(true);

                // Sets a static flag on ContactImportTask that other code reads.
                ContactImportTask.needsRefresh = true;

                success = true;
            } finally {
                // Both cursors are closed on success, on failure and when an exception escapes.
                smsThread.close();
                mmsThread.close();
            }
            return success;
        } finally {
            try {
                // Runs on every exit, including the early returns for null cursors.
                context.getContentResolver().notifyChange(MmsSms.CONTENT_URI, null);
            } catch (Throwable t) {
                Loger.e("SmsMmsDbUtils", "", t);
            }
        }
    }

    /**
     * Reads the recipient_ids of the source thread in the privateCode database, maps them through
     * ContactSync to addresses, and gets or creates the thread for that address set in the
     * publicCode database. Returns -1 when the thread row is missing or any Exception is thrown.
     */
    private static long findThreadId(Context context, long threadId, int privateCode, int publicCode) {
        Cursor thread = null;
        try {
            thread = SmsMmsDbManager.query(context, Threads.CONTENT_URI.buildUpon()
                    .appendQueryParameter("simple", "true").build(),
                    new String[] { "recipient_ids" }, "_id = " + threadId,
                    null, null, privateCode);
            if(thread == null || !thread.moveToFirst()) {
                return -1;
            }
            String recipientId = thread.getString(0);

            // A HashSet drops duplicate addresses and does not keep order; null and empty
            // addresses are skipped.
            HashSet<String> contactNums = new HashSet<String>();
            List<ContactSync.Contact> contacts = ContactSync.getInstance(privateCode)
                    .getContacts(recipientId);
            for(ContactSync.Contact contact : contacts) {
                if(contact != null && !TextUtils.isEmpty(contact.address)) {
                    contactNums.add(contact.address);
                }
            }
            long id = Conversation.getOrCreateThreadId(context, contactNums, publicCode);

            return id;
        } catch (Exception e) {
            // No thread could be resolved.
        } finally {
            if (thread != null) {
                thread.close();
            }
        }
        return -1;
    }

    /**
     * Inserts a copy of each row of the SMS cursor into the publicCode database under target. New
     * rows get new ids, and the source rows are not deleted here. Returns false on cancellation, a
     * null insert result or any Exception; rows inserted before that point stay in place.
     */
    private static boolean moveSmsRows(Context context, Cursor smsThread, long threadId,
            long target, int privateCode, int publicCode,
            ProgressCallback progressCallback) {
        // Decided once per call; the sub id column is then read by name for each row.
        boolean hasSubId = DualSimUtil.isDualSimEnabled();

        // Move the messages over.
        int addressIndex = smsThread.getColumnIndex("address");
        // Indexes are looked up once per cursor; locked is read only on SDK 5 or later, the same
        // condition under which threadProjection includes it.
        int dateIndex = smsThread.getColumnIndex("date");
        int seenIndex = smsThread.getColumnIndex("read");
        int statusIndex = smsThread.getColumnIndex("status");
        int typeIndex = smsThread.getColumnIndex("type");
        int bodyIndex = smsThread.getColumnIndex("body");
        int lockedIndex = smsThread.getColumnIndex("locked");

        boolean error = false;
        try {
            if (smsThread.moveToFirst()) {
                do {
                    // Checked before each row, so a cancel leaves the rows already copied.
                    if(progressCallback.isCancelled()){
                        error = true;
                        break;
                    }
                    ContentValues values = new ContentValues();
                    values.put("address", smsThread.getString(addressIndex));
                    values.put("date", Long.valueOf(smsThread.getLong(dateIndex)));
                    values.put("read", Integer.valueOf(smsThread.getInt(seenIndex)));
                    values.put("status", Integer.valueOf(smsThread.getInt(statusIndex)));
                    values.put("type", Integer.valueOf(smsThread.getInt(typeIndex)));
                    values.put("body", smsThread.getString(bodyIndex));
                    if (Build.VERSION.SDK_INT >= 5) {
                        values.put("locked", Integer.valueOf(smsThread.getInt(lockedIndex)));
                    }
                    // With no resolved target, the first row's address picks or creates the
                    // thread, and every later row reuses it. For example, target -1 and address
                    // 555 give some thread id such as 42, and the rows after it also go to 42.
                    if (target <= 0) {
                        target = Conversation.getOrCreateThreadId(context,
                                smsThread.getString(addressIndex), publicCode);
                    }
                    values.put("thread_id", Long.valueOf(target));

                    if (hasSubId) {
                        String SUB_ID_COLUMN = DualSimUtil.getInstance().getSubIdColumn();
                        if (SUB_ID_COLUMN != null) {
                            int column = smsThread.getColumnIndex(SUB_ID_COLUMN);
                            values.put(SUB_ID_COLUMN, Integer.valueOf(smsThread.getInt(column)));
                        }
                    }

                    // A null uri stops the copy at this row.
                    Uri uri = SmsMmsDbManager.insert(context, Sms.CONTENT_URI, values, publicCode);
                    if (uri == null) {
                        error = true;
                        break;
                    }
                    progressCallback.incrementProgress();
                } while (smsThread.moveToNext());
            }
        } catch (Exception e) {
            // Any exception during the copy is logged and reported as failure.
            Loger.e("SmsMmsDbUtils", Loger.getStackTraceString(e));
            error = true;
        }
        return !error;
    }

    /**
     * Loads each MMS from the privateCode persister and stores it through the publicCode one.
     * Column 0 is _id and column 1 is msg_box, as queried in moveThread.
     */
    private static boolean moveMmsRows(Context context, Cursor mmsThread, long threadId,
            int privateCode, int publicCode, ProgressCallback progressCallback) {
        boolean error = false;
        PduPersister privatePersister = PduPersister.getPduPersister(privateCode);
        PduPersister publicPersister = PduPersister.getPduPersister(publicCode);
        try {
            // An empty cursor copies nothing and returns true.
            if(mmsThread.moveToFirst()) {
                do {
                    if(progressCallback.isCancelled()){
                        error = true;
                        break;
                    }

                    Uri mmsUri = ContentUris.withAppendedId(Mms.CONTENT_URI,
                            mmsThread.getLong(0));
                    Uri destUri = null;
                    // Each pdu is loaded from the privateCode persister before the destination box
                    // is chosen.
                    GenericPdu pdu = privatePersister.load(mmsUri);

                    // Pick the destination box from the message box column.
                    int msgBox = mmsThread.getInt(1);
                    // Box 1 maps to inbox, 2 to sent, 3 to drafts and 4 to outbox. Any other value
                    // is logged and leaves destUri null, which is still passed to persist.
                    if(msgBox == 3) {
                        destUri = Uri.withAppendedPath(Mms.CONTENT_URI, "drafts");
                    } else if(msgBox == 1) {
                        destUri = Uri.withAppendedPath(Mms.CONTENT_URI, "inbox");
                    } else if(msgBox == 4) {
                        destUri = Uri.withAppendedPath(Mms.CONTENT_URI, "outbox");
                    } else if(msgBox == 2) {
                        destUri = Uri.withAppendedPath(Mms.CONTENT_URI, "sent");
                    } else {
                        Loger.e("SmsMmsDbUtils", "Unknown mms box");
                    }
                    // A persist that throws or returns null ends the copy with an error.
                    try {
                        // A null result from persist stops the copy at this message.
                        if (publicPersister.persist(pdu, destUri) == null) {
                            error = true;
                            break;
                        } else {
                            // After each stored message both loader caches are cleared.
                            PduLoaderHolder.getInstance(publicCode).clear();
                            PduLoaderHolder.getInstance(privateCode).clear();
                            progressCallback.incrementProgress();
                        }
                    } catch (Throwable t) {
                        Loger.e("SmsMmsDbUtils", "", t);
                        error = true;
                        break;
                    }
                } while(mmsThread.moveToNext());
            }
        } catch (Exception e) {
            // Exceptions outside the per-message persist, such as from load, also log a statistics
            // event.
            StatisticsUploader.logErrorEvent("prvate_move_error", null);
            Loger.e("SmsMmsDbUtils", Loger.getStackTraceString(e));
            error = true;
        }
        return !error;
    }

    /**
     * Copies one SMS row from the privateCode database to the publicCode database and then deletes
     * the source row. Returns the new uri, or null when the row is missing, the insert fails or an
     * Exception is thrown. The source is deleted only after a non-null insert. The sub id column
     * is not copied.
     */
    public static Uri copySmsRow(Context context, long id, int privateCode, int publicCode) {
        Cursor smsRow = SmsMmsDbManager.query(context, ContentUris.withAppendedId(Sms.CONTENT_URI, id),
                threadProjection, null, null, null, privateCode);
        if (smsRow == null) {
            return null;
        }

        Uri newUri = null;
        try {
            // The cursor is closed by the finally block on this return too.
            if (!smsRow.moveToFirst()) {
                return null;
            }

            ContentValues values = new ContentValues();
            String address = smsRow.getString(smsRow.getColumnIndex("address"));
            values.put("address", address);
            values.put("date", Long.valueOf(smsRow.getLong(smsRow.getColumnIndex("date"))));
            values.put("read", Integer.valueOf(smsRow.getInt(smsRow
                    .getColumnIndex("read"))));
            values.put("status",
                    Integer.valueOf(smsRow.getInt(smsRow.getColumnIndex("status"))));
            values.put("type", Integer.valueOf(smsRow.getInt(smsRow.getColumnIndex("type"))));
            values.put("body", smsRow.getString(smsRow.getColumnIndex("body")));
            if (Build.VERSION.SDK_INT >= 5) {
                values.put("locked", Integer.valueOf(smsRow.getInt(smsRow.getColumnIndex("locked"))));
            }
            long threadId = -1;
            // A non-null address picks or creates the thread by that address; without one, the
            // source row's thread is resolved through findThreadId, which can give -1.
            if (address != null) {
                threadId = Conversation.getOrCreateThreadId(context, address, publicCode);
            } else {
                threadId = findThreadId(context, smsRow.getLong(smsRow
                        .getColumnIndex("thread_id")), privateCode, publicCode);
            }
            values.put("thread_id", Long.valueOf(threadId));
            newUri = SmsMmsDbManager.insert(context, Sms.CONTENT_URI, values, publicCode);
            if (newUri == null) {
                return null;
            }
            // The delete result is not checked; the new uri is returned either way.
            SmsMmsDbManager.delete(context, ContentUris.withAppendedId(Sms.CONTENT_URI, id), null, null, privateCode);
        } catch (Exception e) {
            Loger.e("SmsMmsDbUtils", Loger.getStackTraceString(e));
            return null;
        } finally {
            smsRow.close();
        }
        return newUri;
    }

    /**
     * Builds "(name = v0 or name = v1 ...)"; for name "_id" and values [3, 7] it gives "(_id = 3
     * or _id = 7)". Values are concatenated with no quoting or escaping. An empty list returns
     * null.
     */
    public static String buildEqualsOr(String name, ArrayList values) {
        if (values.size() <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(name + " = " + values.get(0));
        // The loop starts at index 1 because the first term has no leading " or ".
        for (Integer i = 1; i < values.size(); i++) {
            sb.append(" or ");
            sb.append(name + " = " + values.get(i));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Counts the rows of Sms.CONTENT_URI in the simId database from the cursor's row count.
     * Returns 0 for a null cursor or any Exception, and closes the cursor on every path.
     */
    public static int countSms(Context context, int simId) {
        String[] projection = { "_id" };

        int msgCount = 0;
        Cursor cursor = null;
        try {
            Uri uri = Sms.CONTENT_URI;
            cursor = SmsMmsDbManager.query(context, uri, projection, null, null, null, simId);
            msgCount = (cursor != null) ? cursor.getCount() : 0;
            return msgCount;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as countSms but over Mms.CONTENT_URI.
     */
    public static int countMms(Context context, int simId) {
        String[] projection = { "_id" };

        int msgCount = 0;
        Cursor cursor = null;
        try {
            Uri uri = Mms.CONTENT_URI;
            cursor = SmsMmsDbManager.query(context, uri, projection, null, null, null, simId);
            msgCount = (cursor != null) ? cursor.getCount() : 0;
            return msgCount;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets the read state of the specified thread.
     */
    public static synchronized int getReadState(Context context, long thread_id, int simId) {
        // Returns UNREAD when the thread's read column is 0, READ for any other value, and UNKNOWN
        // when no row matches. If the query throws, the starting value UNREAD is returned.
        Cursor cursor = null;
        int state = STATE_UNREAD;

        try {
            cursor = SmsMmsDbManager.query(context, SIMPLE_THREADS_URI, readProjection,
                    "_id=" + Long.toString(thread_id),
                    null, null, simId);
            if ((cursor != null) && (cursor.moveToFirst())) {
                int index = cursor.getColumnIndex("read");

                if (cursor.getInt(index) == 0) {
                    state = STATE_UNREAD;
                } else {
                    state = STATE_READ;
                }
            } else {
                state = STATE_UNKNOWN;
            }
        } catch (Throwable t) {
            Loger.e("SmsMmsDbUtils", "", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    /**
     * Dismisses the popups of the given messages and marks the given transactions as read.
     */
    public static void processMessages(Context context, List msgs, List transactionInfos,
            int subId) {
        // Proceeds when either list is non-empty; the helpers skip a list that is null or empty.
        if ((msgs != null && msgs.size() != 0) ||
                (transactionInfos != null && transactionInfos.size() != 0)) {
            processMessageLists(context, msgs, transactionInfos, subId);
        }
    }

    /**
     * Static synchronized, so it shares the class monitor with getReadState. Popups are handled
     * before read marks.
     */
    private static synchronized void processMessageLists(Context context, List msgs,
            List transactionInfos, int subId) {
        dismissPopups(context, msgs, subId);
        markListRead(context, transactionInfos, subId);
    }

    /**
     * Calls SmsPopupHelper.markAsRead for each TransactionInfo with a positive id; entries with id
     * 0 or less are skipped, and a failure on one entry is logged without stopping the others.
     */
    private static void dismissPopups(Context context, List msgs, int subId) {
        if ((msgs == null) || (msgs.size() == 0)) {
            return;
        }

        for (TransactionInfo msg : (List<TransactionInfo>) msgs) {
            try {
                if (msg.id > 0) {
                    SmsPopupHelper.markAsRead(context, msg.id, msg.messageBox,
                            subId);
                }
            } catch (Throwable t) {
                Loger.e("SmsMmsDbUtils", "", t);
            }
        }
    }

    /**
     * For each entry with a positive id and a non-empty contentLocation, sets read=1 on the SMS or
     * MMS row, plus seen=1 where the device has that column, and thread_id when one resolves. For
     * example, contentLocation 555, messageBox 0 and id 9 update sms/9.
     */
    private static void markListRead(Context context, List transactionInfos, int subId) {
        if ((transactionInfos == null) || (transactionInfos.size() == 0)) {
            return;
        }

        for (TransactionInfo trans : (List<TransactionInfo>) transactionInfos) {
            try {
                if (trans.id > 0
                        && trans.contentLocation != null
                        && trans.contentLocation.length() != 0) {
                    long threadId;
                    // Hidden and unknown senders get -1, so their rows keep their thread_id.
                    if (trans.contentLocation.equals(context
                            .getString(R.string.hidden_sender_address))
                            || trans.contentLocation.equals(context
                                    .getString(R.string.unknown_sender))) {
                        threadId = -1;
                    } else {
                        threadId = Conversation.getOrCreateThreadId(context,
                                trans.contentLocation, subId);
                    }

                    // 1 is an MMS, 0 an SMS; other kinds are skipped.
                    Uri msgUri = null;
                    if (1 == trans.messageBox) {
                        msgUri = Uri.withAppendedPath(Mms.CONTENT_URI,
                                String.valueOf(trans.id));
                    } else if (0 == trans.messageBox) {
                        msgUri = Uri.withAppendedPath(Sms.CONTENT_URI,
                                String.valueOf(trans.id));
                    } else {
                        continue;
                    }

                    ContentValues values;
                    if (0 == trans.messageBox && DeviceUtils.hasSeenColumn()) {
                        values = new ContentValues(3);
                        values.put("seen", 1);
                    } else if (1 == trans.messageBox
                            && DeviceUtils.hasMmsSeenColumn()) {
                        values = new ContentValues(3);
                        values.put("seen", 1);
                    } else {
                        values = new ContentValues(2);
                    }

                    values.put("read", 1);
                    if (threadId > 0) {
                        // Writes the thread id into the entry's dueTime field, changing the object
                        // the caller passed in.
                        trans.dueTime = threadId;
                        values.put("thread_id", threadId);
                    }
                    SmsMmsDbManager.update(context, msgUri, values, null,
                            null, subId);
                }
            } catch (Throwable t) {
                Loger.e("SmsMmsDbUtils", "", t);
            }
        }
    }

    /**
     * Prepends the TopThreadHelper exclude clause to the selection with AND. For example, exclude
     * X and selection read=0 give "X AND read=0". No parentheses are added, so SQL precedence
     * applies across the joined text. Queries the simId database.
     */
    public static Cursor queryExcluding(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int simId) {
        String excludeClause = TopThreadHelper.getInstance(context).getExcludeClause();
        if (!TextUtils.isEmpty(excludeClause)) {
            if (!TextUtils.isEmpty(selection)) {
                selection = excludeClause + " AND " + selection;
            } else {
                selection = excludeClause;
            }
        }
        return SmsMmsDbManager.query(context, uri, projection, selection,
                selectionArgs, sortOrder, simId);
    }

    /**
     * Same clause handling as queryExcluding, but queries the content resolver through Query.query
     * with no database code.
     */
    public static Cursor queryExcludingResolver(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String excludeClause = TopThreadHelper.getInstance(context).getExcludeClause();
        if (!TextUtils.isEmpty(excludeClause)) {
            if (!TextUtils.isEmpty(selection)) {
                selection = excludeClause + " AND " + selection;
            } else {
                selection = excludeClause;
            }
        }

        return Query.query(context, context.getContentResolver(), uri, projection,
                selection, selectionArgs, sortOrder);
    }

    /**
     * Returns null without querying when the include clause is empty. Otherwise it queries with
     * the clause ANDed before the selection, and when mapRecipientRows returns a cursor, closes
     * the original and returns the mapped one.
     */
    public static Cursor queryFilteredWithRecipients(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int simId) {
        Cursor cursor = null;

        String includeClause = TopThreadHelper.getInstance(context).getIncludeClause();
        if (!TextUtils.isEmpty(includeClause)) {
            if (!TextUtils.isEmpty(selection)) {
                selection = includeClause + " AND " + selection;
            } else {
                selection = includeClause;
            }
            cursor = SmsMmsDbManager.query(context, uri, projection, selection,
                    selectionArgs, sortOrder, simId);

            // When mapping gives null, the raw query cursor, possibly null, is returned unchanged.
            final Cursor mapped = mapRecipientRows(context, projection, cursor);
            if (mapped != null) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        Loger.e("SmsMmsDbUtils", "", t);
                    }
                    cursor = null;
                }
                cursor = mapped;
            }
        }

        return cursor;
    }

    /**
     * Same as queryFilteredWithRecipients, but queries through the content resolver instead of a
     * database code.
     */
    public static Cursor queryFilteredWithRecipientsResolver(Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        String includeClause = TopThreadHelper.getInstance(context).getIncludeClause();
        if (!TextUtils.isEmpty(includeClause)) {
            if (!TextUtils.isEmpty(selection)) {
                selection = includeClause + " AND " + selection;
            } else {
                selection = includeClause;
            }

            cursor = Query.query(context, context.getContentResolver(), uri, projection,
                    selection, selectionArgs, sortOrder);

            final Cursor mapped = mapRecipientRows(context, projection, cursor);
            if (mapped != null) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable t) {
                        Loger.e("SmsMmsDbUtils", "", t);
                    }
                    cursor = null;
                }
                cursor = mapped;
            }
        }

        return cursor;
    }

    /**
     * Returns null for a null or empty cursor or one without recipient_ids. Otherwise it builds a
     * MatrixCursor holding one row for each pair of a helper address and an equal recipient_ids
     * value, in helper list order. For example, helper [b, a] and rows [a, b, c] give rows b then
     * a, and c is dropped.
     */
    private static Cursor mapRecipientRows(Context context, String[] projection, Cursor cursor) {

        if (cursor != null && cursor.getCount() > 0) {
            int indexIds = cursor.getColumnIndex("recipient_ids");
            if (indexIds >= 0) {

                final List<String> recipientIds = new ArrayList<String>();
                // Reads from the cursor's current position; a freshly returned cursor starts
                // before its first row, so every row is read.
                while (cursor.moveToNext()) {
                    recipientIds.add(cursor.getString(indexIds));
                }

                // Copy the matching rows in the order of the helper's list.
                final List<String> matchedAddress = TopThreadHelper.getInstance(context)
                        .getRecipientAddresses();
                final MatrixCursor c = new MatrixCursor(projection);
                for (int i = 0; i < matchedAddress.size(); i++) {
                    for (int j = 0; j < recipientIds.size(); j++) {
                        if (matchedAddress.get(i).equals(recipientIds.get(j))) {

                            cursor.moveToPosition(j);
                            final MatrixCursor.RowBuilder rb = c.newRow();
                            for (int m = 0; m < projection.length; m++) {
                                // Values are copied by column position as strings, so the cursor's
                                // columns must line up with projection.
                                rb.add(cursor.getString(m));
                            }
                        }
                    }
                }

                return c;
            }
        }

        return null;
    }

    /**
     * Counts inbox rows with type 1 and read 0 in the simId database through a count aggregate.
     * Returns 0 when no row comes back or on any Exception.
     */
    public static int countUnreadInbox(Context context, int simId) {
        String[] projection = {
            "count(_id) AS count",
        };

        String selection = "type = ? AND read = ?";
        String[] selectionArgs = new String[] {
            "1", "0",
        };

        Cursor cursor = null;
        int count = 0;
        try {
            Uri uri = Sms.Inbox.CONTENT_URI;
            cursor = SmsMmsDbManager.query(context, uri, projection, selection,
                    selectionArgs, null, simId);

            if ((cursor != null) && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same count as countUnreadInbox, limited to the thread id given as a string argument.
     */
    public static int countUnreadInThread(Context context, int simId, String threadId) {
        String[] projection = {
            "count(_id) AS count",
        };

        String selection = "type = ? AND read = ? AND thread_id = ?";
        String[] selectionArgs = new String[] {
                "1", "0", threadId,
        };

        Cursor cursor = null;
        int count = 0;
        try {
            Uri uri = Sms.Inbox.CONTENT_URI;
            cursor = SmsMmsDbManager.query(context, uri, projection, selection,
                    selectionArgs, null, simId);

            if ((cursor != null) && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void insertTempMessage(Context context, long threadId, int simId) {
        // Insert a placeholder message into the thread and delete it right away.
        try {
            ContentValues values = new ContentValues();
            values.put("thread_id", threadId);
            values.put("address", "123456");
            values.put("type", "1");
            values.put("read", "1");
            values.put("body", "Temp Message, delete it please");
            values.put("date", System.currentTimeMillis());
            Uri newMessage = SmsMmsDbManager.insert(context, Uri.parse("content://sms"), values, simId);
            if (newMessage != null) {
                SmsMmsDbManager.delete(context, newMessage, null, null, simId);
            }
        } catch (Throwable t){
            Loger.e("SmsMmsDbUtils", "", t);
        }
    }
}
