package com.nordelor.coolsms.contact;

import android.content.Context;

import com.nordelor.coolsms.data.ContactSync;
import com.nordelor.coolsms.data.Recipient;

/**
 * Brings the in-memory contact data of a data source in line with the stores: the source's
 * canonical addresses are read again and the recipients reload their contacts.
 */
public class ContactMerger {

    public static void merge(Context context, int dbSrc) {
        ContactSync.getInstance(dbSrc).sync();
        Recipient.invalidateAll();
    }
}
