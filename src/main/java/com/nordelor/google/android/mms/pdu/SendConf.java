/*
 * Holds the reply headers to a send request: message id, response status and transaction id, each
 * read and written by code in the shared header set.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * m-send-conf: the MMSC's answer to an m-send-req.
 */
public class SendConf extends GenericPdu {

    public SendConf() throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_CONF);
    }

    /**
     * Wraps existing headers; no message type is set here.
     */
    SendConf(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    /**
     * setOctet can throw InvalidHeaderValueException, which callers must handle.
     */
    public void setResponseStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.RESPONSE_STATUS);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}
