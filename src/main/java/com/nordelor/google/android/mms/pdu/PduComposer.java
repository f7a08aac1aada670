package com.nordelor.google.android.mms.pdu;

import android.content.Context;

/**
 * Encodes an outgoing PDU (m-send-req, m-notifyresp-ind, m-acknowledge-ind, m-read-rec-ind)
 * into its binary form.
 */
public class PduComposer {
    private final Context mContext;
    private final GenericPdu mPdu;

    public PduComposer(Context context, GenericPdu pdu) {
        mContext = context;
        mPdu = pdu;
    }

    /** The encoded bytes, or null when the PDU cannot be encoded. */
    public byte[] make() {
        return PlatformPdu.make(mContext, mPdu);
    }
}
