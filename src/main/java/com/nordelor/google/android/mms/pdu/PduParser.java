package com.nordelor.google.android.mms.pdu;

/**
 * Decodes a binary MMS PDU (a WAP push body or an MMSC response) into its typed PDU object.
 */
public class PduParser {
    private final byte[] mData;

    public PduParser(byte[] data) {
        mData = data;
    }

    /** The typed PDU, or null when the data is not a valid PDU. */
    public GenericPdu parse() {
        return mData == null ? null : PlatformPdu.parse(mData);
    }
}
