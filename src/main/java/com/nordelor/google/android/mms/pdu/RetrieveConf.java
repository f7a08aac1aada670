/*
 * Read-only view of a downloaded message's headers; the message parts come from the
 * MultimediaMessagePdu base. The public constructor only sets the message type and no setter is
 * offered, so other values arrive through the package-private constructor.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * m-retrieve-conf: a downloaded MMS.
 */
public class RetrieveConf extends MultimediaMessagePdu {

    public RetrieveConf() throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
    }

    /**
     * Takes headers and body as they are, without setting a message type.
     */
    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public EncodedStringValue[] getCc() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.CC);
    }

    public byte[] getContentType() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_TYPE);
    }

    public int getDeliveryReport() {
        return mPduHeaders.getOctet(PduHeaders.DELIVERY_REPORT);
    }

    public byte[] getMessageClass() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public int getReadReport() {
        return mPduHeaders.getOctet(PduHeaders.READ_REPORT);
    }

    public int getRetrieveStatus() {
        return mPduHeaders.getOctet(PduHeaders.RETRIEVE_STATUS);
    }

    /**
     * Unlike the byte-array getters, the retrieve text keeps its charset as an EncodedStringValue.
     */
    public EncodedStringValue getRetrieveText() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.RETRIEVE_TEXT);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }
}
