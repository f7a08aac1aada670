/*
 * Builds or wraps the m-acknowledge-ind PDU. The public constructor stamps the message type, MMS
 * version and transaction id into fresh headers, while the package constructor wraps headers
 * parsed elsewhere. The report-allowed flag and transaction id are read from and written to the
 * shared header store.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * m-acknowledge-ind: acknowledges a retrieved MMS to the MMSC.
 */
public class AcknowledgeInd extends GenericPdu {

    public AcknowledgeInd(int mmsVersion, byte[] transactionId) throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND);
        setMmsVersion(mmsVersion);
        setTransactionId(transactionId);
    }

    AcknowledgeInd(PduHeaders headers) {
        super(headers);
    }

    public void setReportAllowed(int value) throws InvalidHeaderValueException {
        // Declared to throw InvalidHeaderValueException when the header store rejects the octet
        // for REPORT_ALLOWED.
        mPduHeaders.setOctet(value, PduHeaders.REPORT_ALLOWED);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}
