/*
 * Wraps the header set of a read report about an earlier sent message, giving typed access by
 * header code: date, read status and recipients can only be read, while the message id can also be
 * set.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * m-read-orig-ind: the read report of a sent MMS, forwarded by the MMSC.
 */
public class ReadOrigInd extends GenericPdu {

    public ReadOrigInd() throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_ORIG_IND);
    }

    /**
     * Used with headers that already exist; unlike the public constructor it sets no message type.
     */
    ReadOrigInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    public int getReadStatus() {
        return mPduHeaders.getOctet(PduHeaders.READ_STATUS);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }
}
