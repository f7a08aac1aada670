/*
 * Base type of every MMS PDU. It keeps all header values in one PduHeaders store, which subclasses
 * read and write through typed getters and setters. The public constructor starts with empty
 * headers for building a PDU, and the package constructor wraps headers produced elsewhere. create
 * picks the subclass from the MESSAGE_TYPE octet and hands the body only to the types that carry
 * one.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

/**
 * Base of every MMS PDU: its headers, message type, MMS version and sender.
 * Callers also know it as the parsed push message (MmsPdu).
 */
public class GenericPdu {
    /**
     * Package-visible so that subclasses use it directly. The store is shared by reference with
     * whoever passed it to the package constructor or fetched it through getPduHeaders.
     */
    PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    public PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    public int getMessageType() {
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    /**
     * Declared to throw InvalidHeaderValueException when the header store rejects the octet for
     * MESSAGE_TYPE.
     */
    public void setMessageType(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.MESSAGE_TYPE);
    }

    public int getMmsVersion() {
        return mPduHeaders.getOctet(PduHeaders.MMS_VERSION);
    }

    public void setMmsVersion(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.MMS_VERSION);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.FROM);
    }

    /** Creates the typed PDU for the message type found in the headers; null if unknown. */
    static GenericPdu create(PduHeaders headers, PduBody body) {
        // Only SEND_REQ and RETRIEVE_CONF receive the body; every other type drops it. A type
        // octet matching no case returns null, so callers check for null before using the result.
        switch (headers.getOctet(PduHeaders.MESSAGE_TYPE)) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new SendReq(headers, body);
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return new SendConf(headers);
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return new NotificationInd(headers);
            case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                return new NotifyRespInd(headers);
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new RetrieveConf(headers, body);
            case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                return new AcknowledgeInd(headers);
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return new DeliveryInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                return new ReadRecInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                return new ReadOrigInd(headers);
            default:
                return null;
        }
    }
}
