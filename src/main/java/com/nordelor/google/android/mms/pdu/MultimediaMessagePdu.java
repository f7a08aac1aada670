/*
 * PDU made of headers plus a multipart body. Subject, recipients, priority and date are kept in
 * the shared header store, while the body is held in a separate field. The body stays null when
 * the object is built with the no-argument or headers-only constructor, until setBody is called.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * A PDU that carries a multipart body: subject, recipients, priority and date.
 */
public class MultimediaMessagePdu extends GenericPdu {
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
        super();
    }

    public MultimediaMessagePdu(PduHeaders header, PduBody body) {
        super(header);
        mMessageBody = body;
    }

    MultimediaMessagePdu(PduHeaders header) {
        super(header);
    }

    public PduBody getBody() {
        return mMessageBody;
    }

    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.SUBJECT);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    /**
     * Recipients are added one at a time through the header store's append call; this class has no
     * setter that replaces the whole list.
     */
    public void addTo(EncodedStringValue value) {
        mPduHeaders.appendEncodedStringValue(value, PduHeaders.TO);
    }

    public int getPriority() {
        return mPduHeaders.getOctet(PduHeaders.PRIORITY);
    }

    public void setPriority(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.PRIORITY);
    }

    /** Date in seconds. */
    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    /** Date in seconds. */
    public void setDate(long value) {
        // Callers holding milliseconds convert first, e.g. 5000 ms is stored as 5.
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }
}
