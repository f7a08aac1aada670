/*
 * Wraps the m-notification-ind push. Content location, expiry, size, class, subject and
 * transaction id live in the shared header store, while the extra bytes live in a field of this
 * object outside the headers. The public constructor stamps only the message type; parsed
 * notifications arrive through the package constructor with their headers.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * m-notification-ind: the WAP push that announces an MMS waiting at the MMSC.
 */
public class NotificationInd extends GenericPdu {
    /**
     * Starts as an empty array, and setExtra turns null into an empty array, so getExtra never
     * returns null. The array is stored and returned as is, without copying.
     */
    private byte[] mExtra = new byte[0];

    public NotificationInd() throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
    }

    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    public int getContentClass() {
        return mPduHeaders.getOctet(PduHeaders.CONTENT_CLASS);
    }

    public byte[] getContentLocation() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_LOCATION);
    }

    public void setContentLocation(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.CONTENT_LOCATION);
    }

    /** Expiry in seconds. */
    public long getExpiry() {
        return mPduHeaders.getLongInteger(PduHeaders.EXPIRY);
    }

    public void setExpiry(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.EXPIRY);
    }

    public byte[] getMessageClass() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_CLASS);
    }

    public long getMessageSize() {
        // The size is the raw long from the header store; no unit conversion happens here.
        return mPduHeaders.getLongInteger(PduHeaders.MESSAGE_SIZE);
    }

    public void setMessageSize(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.MESSAGE_SIZE);
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.SUBJECT);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }

    /** Extra bytes that some operators append to the content location; empty when none came. */
    public byte[] getExtra() {
        return mExtra;
    }

    public void setExtra(byte[] extra) {
        mExtra = extra == null ? new byte[0] : extra;
    }

    /**
     * Raw octet from the headers; this class has no setter for it, so on a fresh object it comes
     * only from the header store.
     */
    public int getDeliveryReport() {
        return mPduHeaders.getOctet(PduHeaders.DELIVERY_REPORT);
    }
}
