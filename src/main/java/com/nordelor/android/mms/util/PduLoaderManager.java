package com.nordelor.android.mms.util;

import android.content.Context;
import android.net.Uri;

import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.google.android.mms.cache.PduLoaderHolder;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.MmsException;

/**
 * The application's PDU loader (MmsApp.getPduLoaderManager()): loads stored PDUs through the
 * persister of the message's data source and keeps them in that source's PduLoaderHolder.
 */
public class PduLoaderManager {
    private final Context mContext;

    public PduLoaderManager(Context context) {
        mContext = context;
    }

    /** The PDU of a stored message, from the cache when it is there. */
    public GenericPdu getPdu(Uri uri) throws MmsException {
        int dbSrc = SmsMmsDbManager.getUriSource(uri);
        PduLoaderHolder holder = PduLoaderHolder.getInstance(dbSrc);
        GenericPdu pdu = (GenericPdu) holder.get(uri);
        if (pdu == null) {
            pdu = PduPersister.getPduPersister(dbSrc).load(uri);
            holder.put(uri, pdu);
        }
        return pdu;
    }

    public void removePdu(Uri uri) {
        if (uri != null) {
            PduLoaderHolder.getInstance(SmsMmsDbManager.getUriSource(uri)).purge(uri);
        }
    }

    public void clear() {
        for (int dbSrc = 0; dbSrc <= 2; dbSrc++) {
            PduLoaderHolder.getInstance(dbSrc).clear();
        }
    }
}
