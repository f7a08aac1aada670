/*
 * Builds or wraps the m-notifyresp-ind PDU. The public constructor fills the message type, MMS
 * version, transaction id and status in that order; the octet setters among them are declared to
 * throw when the header store rejects a value. The package constructor wraps parsed headers.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * m-notifyresp-ind: tells the MMSC what became of a notification (retrieved, deferred, ...).
 */
public class NotifyRespInd extends GenericPdu {

    public NotifyRespInd(int mmsVersion, byte[] transactionId, int status) throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND);
        setMmsVersion(mmsVersion);
        setTransactionId(transactionId);
        // The status is set last, so a rejected status throws after the other headers are filled,
        // and the constructor then returns no object.
        setStatus(status);
    }

    NotifyRespInd(PduHeaders headers) {
        super(headers);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(PduHeaders.STATUS);
    }

    public void setStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.STATUS);
    }

    public void setReportAllowed(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.REPORT_ALLOWED);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}
