/*
 * Turns one provider row into a message record, through one of two paths: a public constructor
 * that looks columns up by name and tolerates missing ones, or create, which reads fixed indexes
 * from MessageListAdapter.ColumnIndexes. Both paths end in finish, which derives the alias fields
 * (id, messageUri, boxType, simId, contact, timestamp) and the SMS delivery status. For an MMS,
 * finish also queries the part table and the message row to get the attachment kind, text, size
 * and m_type, and then builds the slideshow. Many accessors return the same field under different
 * names, and the checked flag is written by the row view that shows the item.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.google.android.mms.MmsException;

import java.util.regex.Pattern;

/**
 * One SMS or MMS as the lists and the detail screen show it, read from a row of the SMS/MMS
 * provider (or of the interception store, which keeps SMS rows of the same columns).
 * type is "sms" or "mms"; msgType is the box type (1 inbox, 2 sent, 3 draft, 4 outbox,
 * 5 failed, 6 queued).
 */
public class MessageItem extends InterceptedSmsItem implements MessageStatus {

    /**
     * Attachment kinds are set only by loadMmsParts from its counts of media parts, so an SMS
     * always keeps ATTACHMENT_TEXT.
     */
    public static final int ATTACHMENT_TEXT = 0;
    public static final int ATTACHMENT_IMAGE = 1;
    public static final int ATTACHMENT_VIDEO = 2;
    public static final int ATTACHMENT_AUDIO = 3;
    public static final int ATTACHMENT_SLIDESHOW = 4;

    /** MMS m_type of a download notification. */
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;

    /**
     * Used for the MMS queries and for reading the activity's store selector; with a null context
     * no MMS parts are read.
     */
    private final Context context;

    /** "sms" or "mms". */
    public String type;
    /** Same as the protocol of the row: "sms" or "mms". */
    public String protocol;
    public long msgId;
    public long threadId;
    /** Box type; boxType holds the same value. */
    public int msgType;
    public int boxType;
    public int read;
    public int status;
    /**
     * Computed in finish for SMS only; an MMS keeps NONE.
     */
    public Status deliveryStatus = Status.NONE;
    public boolean locked;
    public boolean lockable = true;
    public int errorType;
    public int flags;
    public int chatType;
    /**
     * Store selector passed to every query below; taken from ComposeMessageActivity.mDbSrc when
     * the context is that activity, otherwise 0. mDbSrc mirrors it.
     */
    public int dbSrc;
    public int mDbSrc;
    /**
     * Filled only from a "sub_id" column in the name-based constructor; finish copies it into
     * simId and mSimId.
     */
    public int subscription = -1;
    public int mSimId = -1;
    public String subject;
    /** Display name of the address; the address itself when none is known. */
    public String contact;
    /** Date in milliseconds, as the list compares it. */
    public long timestamp;
    /**
     * Set only by create.
     */
    public Pattern highlight;
    public String textContentType = "text/plain";
    public Uri messageUri;
    public Uri mMessageUri;
    /**
     * Read from the cursor in the index-based path, then overwritten by m_type when loadMmsParts
     * finds the message row; 130 marks a download notification.
     */
    public int mmsMessageType;
    public int messageSize;
    public String expiryText = "";
    public int attachmentType = ATTACHMENT_TEXT;
    public SlideshowModel slideshow;
    /** The MMS to send again (a failed MMS), null for SMS. */
    public Uri mmsPdu;
    public boolean checked;

    private CharSequence cachedFormattedMessage;
    private Object mediaListener;
    private MessageListItem listItem;

    /**
     * A row whose columns are found by name: "_id", "thread_id", "address", "body", "date",
     * "read", "type" (box type, or "sms"/"mms" in the interception store), "status", "locked",
     * "sub"/"m_size"/"m_type" for MMS.
     */
    public MessageItem(Context context, String type, Cursor cursor) {
        this.context = context;
        // Any type other than "mms", null included, becomes "sms".
        this.type = "mms".equals(type) ? "mms" : "sms";
        this.protocol = this.type;
        // Missing or NULL columns fall back to the defaults: read 1, status -1 (which finish turns
        // into Status.NONE), locked false.
        msgId = getLong(cursor, "_id", 0);
        threadId = getLong(cursor, "thread_id", 0);
        address = getString(cursor, "address");
        body = getString(cursor, "body");
        date = getLong(cursor, "date", 0);
        read = (int) getLong(cursor, "read", 1);
        status = (int) getLong(cursor, "status", -1);
        locked = getLong(cursor, "locked", 0) != 0;
        // An MMS "msg_box" column wins over "type". In the interception store "type" holds "sms"
        // or "mms", so parseInt throws and the box falls back to 1 (inbox); a null value also
        // throws. With neither column, msgType stays 0.
        int boxColumn = cursor.getColumnIndex("msg_box");
        if (boxColumn >= 0) {
            msgType = cursor.getInt(boxColumn);
        } else {
            int typeColumn = cursor.getColumnIndex("type");
            if (typeColumn >= 0) {
                try {
                    msgType = Integer.parseInt(cursor.getString(typeColumn));
                } catch (NumberFormatException e) {
                    msgType = 1;
                }
            }
        }
        int simColumn = cursor.getColumnIndex("sub_id");
        if (simColumn >= 0) {
            subscription = cursor.getInt(simColumn);
        }
        // Must run last, since it derives fields from the values read above.
        finish();
    }

    /** A row of content://sms; the boolean says the row comes from the normal store. */
    public MessageItem(Context context, Cursor cursor, boolean sms) {
        // Reads the row exactly like the name-based constructor with type "sms".
        this(context, "sms", cursor);
    }

    /**
     * A row of the conversation's message cursor, its columns at the given indexes.
     */
    public static MessageItem create(Context context, String type, Cursor cursor,
            MessageListAdapter.ColumnIndexes columns, Pattern highlight) throws MmsException {
        // Delegates to the index-based constructor, then attaches the search highlight.
        MessageItem item = new MessageItem(context, columns, type, cursor);
        item.highlight = highlight;
        return item;
    }

    private MessageItem(Context context, MessageListAdapter.ColumnIndexes columns, String type,
            Cursor cursor) {
        this.context = context;
        this.type = "mms".equals(type) ? "mms" : "sms";
        this.protocol = this.type;
        msgId = cursor.getLong(columns.idColumn);
        threadId = cursor.getLong(columns.threadIdColumn);
        // SMS read address, body, box type, status and date; MMS read subject, msg_box and m_type
        // instead, so an MMS leaves address null and body null until loadMmsParts fills it from a
        // text part.
        if (isSms()) {
            address = cursor.getString(columns.addressColumn);
            body = cursor.getString(columns.bodyColumn);
            msgType = cursor.getInt(columns.typeColumn);
            status = cursor.getInt(columns.statusColumn);
            date = cursor.getLong(columns.dateColumn);
        } else {
            subject = cursor.getString(columns.subjectColumn);
            msgType = cursor.getInt(columns.msgBoxColumn);
            mmsMessageType = cursor.getInt(columns.messageTypeColumn);
            // MMS dates are stored in seconds.
            date = cursor.getLong(columns.dateColumn) * 1000L;
        }
        // Read, locked and error type are read for both protocols.
        read = cursor.getInt(columns.readColumn);
        locked = cursor.getInt(columns.lockedColumn) != 0;
        errorType = cursor.getInt(columns.errorTypeColumn);
        finish();
    }

    private void finish() {
        // The interception-store id mirrors msgId, so restore code given this item sees the
        // provider id.
        id = msgId;
        mMessageUri = messageUri = Uri.parse((isMms() ? "content://mms/" : "content://sms/") + msgId);
        boxType = msgType;
        if (context instanceof ComposeMessageActivity) {
            dbSrc = ((ComposeMessageActivity) context).mDbSrc;
        }
        mDbSrc = dbSrc;
        mSimId = simId = subscription;
        // Starts as the raw address; nothing here looks up a display name.
        contact = address;
        if (isSms()) {
            // Status thresholds: -1 gives NONE, 64 and above FAILED, 32 to 63 PENDING, and
            // anything else, 0 included, RECEIVED. For example, 32 is pending and 0 is delivered.
            if (status == -1) {
                deliveryStatus = Status.NONE;
            } else if (status >= 64) {
                deliveryStatus = Status.FAILED;
            } else if (status >= 32) {
                deliveryStatus = Status.PENDING;
            } else {
                deliveryStatus = Status.RECEIVED;
            }
        } else {
            loadMmsParts();
            // Failed (5) and outbox (4) MMS keep their own URI as the message to send again.
            if (msgType == 5 || msgType == 4) {
                mmsPdu = messageUri;
            }
        }
        // Set after the MMS seconds-to-milliseconds conversion, so both protocols compare in
        // milliseconds.
        timestamp = date;
    }

    /** Reads size, text and attachment kind from the MMS part table, and the slideshow. */
    private void loadMmsParts() {
        // Without a context the attachment stays text, the size stays 0 and the slideshow stays
        // null.
        if (context == null) {
            return;
        }
        int images = 0;
        int videos = 0;
        int audios = 0;
        Cursor parts = null;
        try {
            parts = com.nordelor.coolsms.data.SmsMmsDbManager.query(context,
                    Uri.parse("content://mms/" + msgId + "/part"),
                    new String[] { "ct", "text" }, null, null, null, dbSrc);
            // Counts the media parts by content type. Only the first text part is taken, and only
            // when the row gave no body.
            while (parts != null && parts.moveToNext()) {
                String ct = parts.getString(0);
                if (ct == null) {
                    continue;
                }
                if (ct.startsWith("image/")) {
                    images++;
                } else if (ct.startsWith("video/")) {
                    videos++;
                } else if (ct.startsWith("audio/")) {
                    audios++;
                } else if (ct.startsWith("text/") && body == null) {
                    body = parts.getString(1);
                    textContentType = ct;
                }
            }
        } catch (RuntimeException e) {
            // no part table: a notification or a message being downloaded
        } finally {
            if (parts != null) {
                parts.close();
            }
        }
        // For example, one image and one audio part make 2, which gives SLIDESHOW; one image alone
        // gives IMAGE; no media leaves TEXT.
        int media = images + videos + audios;
        if (media > 1) {
            attachmentType = ATTACHMENT_SLIDESHOW;
        } else if (images == 1) {
            attachmentType = ATTACHMENT_IMAGE;
        } else if (videos == 1) {
            attachmentType = ATTACHMENT_VIDEO;
        } else if (audios == 1) {
            attachmentType = ATTACHMENT_AUDIO;
        }
        Cursor size = null;
        try {
            // A second query on the message row itself for the size and the real m_type.
            size = com.nordelor.coolsms.data.SmsMmsDbManager.query(context, messageUri,
                    new String[] { "m_size", "m_type" }, null, null, null, dbSrc);
            if (size != null && size.moveToFirst()) {
                messageSize = size.getInt(0);
                mmsMessageType = size.getInt(1);
            }
        } catch (RuntimeException e) {
            // size stays 0
        } finally {
            if (size != null) {
                size.close();
            }
        }
        // Notifications have no parts to show yet; any failure while building leaves the slideshow
        // null.
        if (mmsMessageType != MESSAGE_TYPE_NOTIFICATION_IND) {
            try {
                slideshow = SlideshowModel.create(context, messageUri, dbSrc);
            } catch (Exception e) {
                slideshow = null;
            }
        }
    }

    /**
     * A missing column (index -1) or an SQL NULL yields the default.
     */
    private static long getLong(Cursor c, String column, long def) {
        int i = c.getColumnIndex(column);
        return i >= 0 && !c.isNull(i) ? c.getLong(i) : def;
    }

    /**
     * A missing column yields null.
     */
    private static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i >= 0 ? c.getString(i) : null;
    }

    public boolean isSms() {
        return "sms".equals(type);
    }

    public boolean isMms() {
        return "mms".equals(type);
    }

    /**
     * Same result as isMms.
     */
    public boolean isMmsItem() {
        return isMms();
    }

    public boolean isMmsMessage() {
        return isMms();
    }

    /**
     * True for every SMS, and for an MMS only when it has no image, video or audio part.
     */
    public boolean isTextMessage() {
        return isSms() || attachmentType == ATTACHMENT_TEXT;
    }

    public boolean hasAttachment() {
        return isMms() && attachmentType != ATTACHMENT_TEXT;
    }

    /**
     * Sent (2), outbox (4), failed (5) and queued (6) count as outgoing.
     */
    public boolean isOutgoingMessage() {
        return msgType == 2 || msgType == 4 || msgType == 5 || msgType == 6;
    }

    public boolean isOutgoing() {
        return isOutgoingMessage();
    }

    /** Waiting in the outbox or the send queue. */
    public boolean isSending() {
        // A failed message in the outbox is reported as failed, not as sending.
        return !isFailedMessage() && (msgType == 4 || msgType == 6);
    }

    public boolean isFailedMessage() {
        // Failed by box type, by an SMS delivery report, or by an MMS error type at or above the
        // generic permanent level.
        return msgType == 5 || deliveryStatus == Status.FAILED
                || isMms() && errorType >= android.provider.Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT;
    }

    public boolean isFailed() {
        return isFailedMessage();
    }

    /**
     * Same test as isFailedMessage.
     */
    public boolean canRetry() {
        return isFailedMessage();
    }

    public boolean canResend() {
        return isFailedMessage();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Same field as isLocked.
     */
    public boolean isLockedItem() {
        return locked;
    }

    /** Picked in the list's selection mode (the batch actions collect these rows). */
    public boolean isSelectable() {
        return checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return checked;
    }

    /**
     * Written by the row's check box listener and by MessageListItem.selectItemCheckBox.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getMessageId() {
        return msgId;
    }

    /**
     * 0 for SMS, and for an MMS whose row query failed.
     */
    public int getMessageSize() {
        return messageSize;
    }

    /**
     * Null for SMS, notifications, or when building failed.
     */
    public SlideshowModel getSlideshow() {
        return slideshow;
    }

    public CharSequence getCachedFormattedMessage() {
        return cachedFormattedMessage;
    }

    /**
     * Held for the caller to reuse; nothing in this class clears it.
     */
    public void setCachedFormattedMessage(CharSequence formatted) {
        cachedFormattedMessage = formatted;
    }

    public void setMediaListener(Object listener) {
        mediaListener = listener;
    }

    public void setListItem(MessageListItem item) {
        listItem = item;
    }
}
