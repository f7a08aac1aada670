/*
 * Holds one received SMS or MMS for the popup and the notifications: sender, text, time, store and
 * SIM. Three constructors fill it, from SMS parts, from a stored MMS row, or from a Bundle.
 * toBundle writes those same keys so createIntent can pass the item to the popup activity. Row id
 * and thread id are filled lazily: getMessageId and getThreadId run a synchronized store lookup
 * until both are known, and setUri resets the thread id so the next call reads it again.
 */
package com.nordelor.coolsms.smspopup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.util.Loger;

/**
 * A received SMS or MMS as the popup window and the notifications show it: sender, text, time,
 * and where it is stored. Built from the PDUs of a received SMS, from a stored MMS, or from the
 * Bundle that toBundle made (the popup's intents carry messages that way).
 */
public class MessageItem implements PopupMessage {

    private static final String TAG = "PopupMessageItem";

    public static final String EXTRA_MESSAGE_LIST = "popup_message_list";
    public static final String EXTRA_REPLY_TEXT = "popup_reply_text";
    public static final String EXTRA_SUB_ID = "popup_sub_id";
    /**
     * Boolean extra that createIntent adds next to the message keys.
     */
    public static final String EXTRA_KEYGUARD = "popup_keyguard";

    /** Message types. */
    public static final int TYPE_SMS = 0;
    public static final int TYPE_MMS = 1;

    /**
     * toBundle and the Bundle constructor must use the same keys, or a field comes back as its
     * default.
     */
    private static final String KEY_ID = "popup_msg_id";
    private static final String KEY_THREAD_ID = "popup_thread_id";
    private static final String KEY_ADDRESS = "popup_address";
    private static final String KEY_BODY = "popup_body";
    private static final String KEY_TIMESTAMP = "popup_timestamp";
    private static final String KEY_URI = "popup_uri";
    private static final String KEY_TYPE = "popup_type";
    private static final String KEY_DB_SRC = "popup_db_src";
    private static final String KEY_SIM_ID = "popup_sim_id";
    private static final String KEY_CLASS = "popup_class";
    private static final String KEY_READ = "popup_read";
    private static final String KEY_FROM_LIST = "popup_from_list";

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    private final Context context;
    private int type = TYPE_SMS;
    private String address;
    private String body;
    private long timestamp;
    private Uri uri;
    private long messageId;
    private long threadId;
    private int dbSrc;
    /**
     * -1 means unknown; the Bundle constructor falls back to the same value.
     */
    private int simId = -1;
    private SmsMessage.MessageClass messageClass = SmsMessage.MessageClass.UNKNOWN;
    /**
     * Three states: null until setRead decides. toBundle writes the key only when it is set, so a
     * rebuilt item keeps null too.
     */
    private Boolean readMark;
    private boolean fromList;
    /**
     * Only markBlocked sets this, and toBundle does not carry it, so an item rebuilt from a Bundle
     * is not silent.
     */
    private boolean blocked;

    /** A received SMS: its parts, the time it came, its row (or null) and where it belongs. */
    public MessageItem(Context context, SmsMessage[] messages, long timestamp, Uri uri, boolean isPrivate,
            int simId) {
        this.context = context;
        this.timestamp = timestamp;
        this.uri = uri;
        // isPrivate picks store 1 (private box), otherwise store 0.
        this.dbSrc = isPrivate ? 1 : 0;
        this.simId = simId;
        if (messages != null && messages.length > 0) {
            SmsMessage first = messages[0];
            // Sender and message class come from the first part only; the text joins all parts in
            // order.
            address = first.getDisplayOriginatingAddress();
            messageClass = first.getMessageClass();
            StringBuilder sb = new StringBuilder();
            for (SmsMessage m : messages) {
                if (m != null && m.getDisplayMessageBody() != null) {
                    sb.append(m.getDisplayMessageBody());
                }
            }
            // Form feeds become newlines; for example, parts "Hi\f" and "there" give "Hi\nthere".
            body = sb.toString().replace('\f', '\n');
        }
        if (uri != null) {
            // A uri whose last segment is not a number gives id 0, which leaves finding the row to
            // lookUp.
            messageId = parseId(uri);
        }
    }

    /** A message as toBundle wrote it. */
    public MessageItem(Context context, Bundle b) {
        this.context = context;
        // A null Bundle leaves every field at its default: SMS type, no address, id 0, SIM -1.
        if (b == null) {
            return;
        }
        messageId = b.getLong(KEY_ID, 0);
        threadId = b.getLong(KEY_THREAD_ID, 0);
        address = b.getString(KEY_ADDRESS);
        body = b.getString(KEY_BODY);
        timestamp = b.getLong(KEY_TIMESTAMP, 0);
        String u = b.getString(KEY_URI);
        uri = u == null ? null : Uri.parse(u);
        type = b.getInt(KEY_TYPE, TYPE_SMS);
        dbSrc = b.getInt(KEY_DB_SRC, 0);
        simId = b.getInt(KEY_SIM_ID, -1);
        String cls = b.getString(KEY_CLASS);
        if (cls != null) {
            try {
                // An unknown class name falls back to UNKNOWN instead of failing the whole
                // rebuild.
                messageClass = SmsMessage.MessageClass.valueOf(cls);
            } catch (IllegalArgumentException e) {
                messageClass = SmsMessage.MessageClass.UNKNOWN;
            }
        }
        // readMark is set only when the key is present, so an undecided mark stays null.
        if (b.containsKey(KEY_READ)) {
            readMark = b.getBoolean(KEY_READ);
        }
        fromList = b.getBoolean(KEY_FROM_LIST, false);
    }

    /** A stored MMS (see DraftStore.loadMessage). */
    MessageItem(Context context, long messageId, long threadId, String address, String subject, long timestamp,
            int dbSrc) {
        this.context = context;
        this.type = TYPE_MMS;
        this.messageId = messageId;
        this.threadId = threadId;
        this.address = address;
        this.body = subject;
        this.timestamp = timestamp;
        this.dbSrc = dbSrc;
        // Mode 1 of DraftStore.loadMessage passes id 0, so that item has no uri, and lookUp never
        // finds it because it searches by sender only for SMS.
        if (messageId > 0) {
            uri = ContentUris.withAppendedId(MMS_URI, messageId);
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        // Goes through the getters, so writing the Bundle may query the store first to fill in the
        // ids.
        b.putLong(KEY_ID, getMessageId());
        b.putLong(KEY_THREAD_ID, getThreadId());
        b.putString(KEY_ADDRESS, address);
        b.putString(KEY_BODY, body);
        b.putLong(KEY_TIMESTAMP, timestamp);
        b.putString(KEY_URI, uri == null ? null : uri.toString());
        b.putInt(KEY_TYPE, type);
        b.putInt(KEY_DB_SRC, dbSrc);
        b.putInt(KEY_SIM_ID, simId);
        // Stored by enum name and read back with valueOf.
        b.putString(KEY_CLASS, messageClass == null ? null : messageClass.name());
        if (readMark != null) {
            b.putBoolean(KEY_READ, readMark.booleanValue());
        }
        b.putBoolean(KEY_FROM_LIST, fromList);
        return b;
    }

    @Override
    public Intent createIntent(boolean keyguard) {
        Intent intent = new Intent(context, SmsPopupActivity.class);
        intent.putExtras(toBundle());
        intent.putExtra(EXTRA_KEYGUARD, keyguard);
        // NEW_TASK lets a Context that is not an activity start the popup; CLEAR_TOP closes
        // activities stacked above an existing popup in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Returns 0 instead of throwing when the last path segment is not a number.
     */
    private static long parseId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Looks the message up in its store when its row is not known yet: an SMS by sender and text,
     * newest first. Sets the id and thread id when found.
     */
    private synchronized void lookUp() {
        // The query is skipped only when both ids are known; an id with no thread id still reads
        // the row again.
        if (messageId > 0 && threadId > 0) {
            return;
        }
        Cursor c = null;
        try {
            if (messageId > 0) {
                // With a known id, the row is read directly to learn its thread.
                Uri row = ContentUris.withAppendedId(type == TYPE_MMS ? MMS_URI : SMS_URI, messageId);
                c = SmsMmsDbManager.query(context, row, new String[] { "_id", "thread_id" }, null, null, null,
                        dbSrc);
            } else if (type == TYPE_SMS && address != null) {
                // With no id, an SMS is matched by exact sender and text in the inbox, and a null
                // text is matched as "". Ordering by _id DESC takes the newer of two identical
                // texts. An MMS with no id is not looked up at all.
                c = SmsMmsDbManager.query(context, SMS_INBOX_URI, new String[] { "_id", "thread_id" },
                        "address = ? AND body = ?", new String[] { address, body == null ? "" : body }, "_id DESC",
                        dbSrc);
            }
            if (c != null && c.moveToFirst()) {
                messageId = c.getLong(0);
                threadId = c.getLong(1);
                // Only a missing uri is rebuilt from the found id; a uri that was already set
                // stays.
                if (uri == null) {
                    uri = ContentUris.withAppendedId(type == TYPE_MMS ? MMS_URI : SMS_URI, messageId);
                }
            }
        } catch (Exception e) {
            // A failed query leaves the ids at 0, so the next getter call tries again.
            Loger.w(TAG, "lookUp", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Id of the message's row, 0 while it is not stored. */
    public long getMessageId() {
        lookUp();
        return messageId;
    }

    @Override
    public long getId() {
        return getMessageId();
    }

    @Override
    public long getThreadId() {
        lookUp();
        return threadId;
    }

    /**
     * Resets threadId to 0 so the next getThreadId reads the new row's thread;
     * DraftStore.isInDatabase calls this with the inbox row it matched.
     */
    public void setUri(Uri uri) {
        synchronized (this) {
            this.uri = uri;
            // A null uri clears only the uri and keeps both ids.
            if (uri != null) {
                messageId = parseId(uri);
                threadId = 0;
            }
        }
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return address;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getTime() {
        return timestamp;
    }

    /** 0 SMS, 1 MMS. */
    @Override
    public int getType() {
        return type;
    }

    public int getMessageType() {
        return type;
    }

    public int getSmsType() {
        return type;
    }

    public SmsMessage.MessageClass getMessageClass() {
        return messageClass;
    }

    /** Data source: 0 normal store, 1 private box. */
    public int getSubId() {
        // The same store number answers getSubId and getBoxType; DraftStore.isInDatabase passes it
        // as the store to query.
        return dbSrc;
    }

    @Override
    public int getBoxType() {
        return dbSrc;
    }

    public boolean isPrivate() {
        return dbSrc == 1;
    }

    /** SIM the message came in on, -1 when unknown. */
    public int getSimId() {
        return simId;
    }

    private Recipient recipient() {
        // An empty address gives no recipient, so getName falls back to the address and
        // getContactPhoto to null.
        return TextUtils.isEmpty(address) ? null : Recipient.of(address, true);
    }

    @Override
    public String getName() {
        Recipient r = recipient();
        return r == null ? address : r.getName();
    }

    /** The contact name, or the address; from the widget the raw address is kept. */
    public String getDisplayName(boolean fromWidget) {
        if (fromWidget) {
            return address;
        }
        return getName();
    }

    public Drawable getContactPhoto() {
        Recipient r = recipient();
        return r == null ? null : r.getPhotoDrawable();
    }

    /** Whether the popup marked the message read (null: not yet decided). */
    public Boolean getReadMark() {
        return readMark;
    }

    public boolean isRead() {
        // An undecided mark counts as unread.
        return readMark != null && readMark.booleanValue();
    }

    public void setRead(boolean read) {
        readMark = Boolean.valueOf(read);
    }

    public void setFromList(boolean fromList) {
        this.fromList = fromList;
    }

    public boolean isFromList() {
        return fromList;
    }

    @Override
    public boolean isHidden() {
        return TextUtils.isEmpty(address);
    }

    @Override
    public boolean isSilent() {
        return blocked;
    }

    /** The sender is blocked: the message is marked read and is not announced. */
    public void markBlocked() {
        // The flag is set before the update, so isSilent is true even when no row is found.
        blocked = true;
        // This may query the store first; an id of 0 means there is no row to mark.
        long id = getMessageId();
        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            values.put("seen", 1);
            // Sets read and seen to 1 on the row in the item's own store, SMS or MMS by type.
            SmsMmsDbManager.update(context, ContentUris.withAppendedId(type == TYPE_MMS ? MMS_URI : SMS_URI, id),
                    values, null, null, dbSrc);
        }
    }

    /**
     * No SMS is handled here: one of a blocked sender reaches SmsReceiverService as intercepted
     * (DraftStore) and is moved to the interception store there.
     */
    public boolean handleDirect() {
        return false;
    }

    /** A message with neither sender nor text (a data or status message) is dropped. */
    public boolean handleFallback() {
        // For example, no address and empty text gives true; text with no address gives false.
        return TextUtils.isEmpty(address) && TextUtils.isEmpty(body);
    }

    @Override
    public String toString() {
        // Reads the fields directly, so printing never triggers lookUp.
        return "MessageItem[type=" + type + ", id=" + messageId + ", src=" + dbSrc + "]";
    }
}
