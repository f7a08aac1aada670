/*
 * Host stand-in (not part of the app): lists the stand-ins of the platform's Telephony, Contacts
 * and call log providers that Robolectric lacks (see HostSmsProvider, HostMmsProvider,
 * HostMmsSmsProvider, HostContactsProvider, HostCallLogProvider) and puts test data into them through the
 * ContentResolver, as the platform's own apps would. Registration with Robolectric lives in test
 * code: src/test/java/com/nordelor/host/HostSetup.java.
 */
package com.nordelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class HostProviders {
    /** Authorities served by the stand-ins, index for index with {@link #PROVIDERS}. */
    public static final String[] AUTHORITIES = {HostSmsProvider.AUTHORITY, HostMmsProvider.AUTHORITY,
            HostMmsSmsProvider.AUTHORITY, HostContactsProvider.AUTHORITY, HostContactsProvider.LEGACY_AUTHORITY,
            HostCallLogProvider.AUTHORITY};

    @SuppressWarnings("unchecked")
    public static final Class<? extends ContentProvider>[] PROVIDERS = new Class[] {HostSmsProvider.class,
            HostMmsProvider.class, HostMmsSmsProvider.class, HostContactsProvider.class, HostContactsProvider.class,
            HostCallLogProvider.class};

    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri CONTACTS = Uri.parse("content://com.android.contacts");

    private HostProviders() {
    }

    /** Stores one SMS (type 1 inbox, 2 sent, ...) and returns its URI; the thread follows the address. */
    public static Uri addSms(Context context, String address, String body, int type, long date, boolean read) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("type", type);
        v.put("date", date);
        v.put("read", read ? 1 : 0);
        v.put("seen", read ? 1 : 0);
        return context.getContentResolver().insert(SMS, v);
    }

    /**
     * Stores a thread with one address: the bodies alternate received (unread) and sent, one
     * minute apart and ending now. Returns the thread id.
     */
    public static long addThread(Context context, String address, String... bodies) {
        long now = System.currentTimeMillis();
        Uri last = null;
        for (int i = 0; i < bodies.length; i++) {
            boolean received = i % 2 == 0;
            last = addSms(context, address, bodies[i], received ? 1 : 2,
                    now - (bodies.length - 1 - i) * 60000L, !received);
        }
        if (last == null) {
            return threadIdFor(context, address);
        }
        Cursor c = context.getContentResolver().query(last, new String[] {"thread_id"}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Stores a call (type 1 incoming, 2 outgoing, 3 missed) with a number at a time; returns its URI. */
    public static Uri addCall(Context context, String number, int type, long date) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("type", type);
        v.put("date", date);
        return context.getContentResolver().insert(HostCallLogProvider.CALLS_URI, v);
    }

    /** The thread id of an address, created if there is none (content://mms-sms/threadID). */
    public static long threadIdFor(Context context, String address) {
        Uri uri = Uri.parse("content://mms-sms/threadID").buildUpon().appendQueryParameter("recipient", address).build();
        Cursor c = context.getContentResolver().query(uri, new String[] {"_id"}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Stores a contact with a name and a mobile number; returns the contact id. */
    public static long addContact(Context context, String name, String number) {
        ContentValues raw = new ContentValues();
        raw.putNull("account_name");
        raw.putNull("account_type");
        Uri rawUri = context.getContentResolver().insert(Uri.withAppendedPath(CONTACTS, "raw_contacts"), raw);
        long rawId = ContentUris.parseId(rawUri);
        Uri data = Uri.withAppendedPath(CONTACTS, "data");
        ContentValues n = new ContentValues();
        n.put("raw_contact_id", rawId);
        n.put("mimetype", HostContactsProvider.NAME_TYPE);
        n.put("data1", name);
        context.getContentResolver().insert(data, n);
        if (number != null) {
            ContentValues p = new ContentValues();
            p.put("raw_contact_id", rawId);
            p.put("mimetype", HostContactsProvider.PHONE_TYPE);
            p.put("data1", number);
            p.put("data2", 2);
            context.getContentResolver().insert(data, p);
        }
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(
                Uri.withAppendedPath(CONTACTS, "raw_contacts"), rawId), new String[] {"contact_id"}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
