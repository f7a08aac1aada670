package com.nordelor.coolsms.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.nordelor.coolsms.app.AppBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The canonical-address table of one data source (the ids in threads.recipient_ids) kept in
 * memory, and a lookup of contacts by name.
 */
public class ContactSync {

    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

    /** An address with the name it is known by. */
    public static class Entry {
        public long id;
        public String address;
        public String name;
    }

    /** An address of the canonical-address table. */
    public static class Contact extends Entry {
    }

    private static final Map<Integer, ContactSync> sInstances = new HashMap<Integer, ContactSync>();

    private final int dbSrc;
    private final Map<Long, String> addresses = new HashMap<Long, String>();
    private boolean synced;

    private ContactSync(int dbSrc) {
        this.dbSrc = dbSrc;
    }

    public static ContactSync getInstance(int dbSrc) {
        synchronized (sInstances) {
            ContactSync s = sInstances.get(dbSrc);
            if (s == null) {
                s = new ContactSync(dbSrc);
                sInstances.put(dbSrc, s);
            }
            return s;
        }
    }

    private static Context context() {
        return AppBaseApplication.getInstance();
    }

    /** Reads the canonical-address table again. */
    public synchronized void sync() {
        addresses.clear();
        Cursor c = SmsMmsDbManager.query(context(), CANONICAL_ADDRESSES_URI, new String[] { "_id", "address" },
                null, null, null, dbSrc);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    addresses.put(c.getLong(0), c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        synced = true;
    }

    /** The address of a canonical-address id, or null. A missing id makes the table be read again. */
    public synchronized String getAddress(long id) {
        String a = addresses.get(id);
        if (a == null) {
            sync();
            a = addresses.get(id);
        }
        return a;
    }

    /** The addresses of a space-separated list of canonical-address ids. */
    public List<Contact> getContacts(String recipientIds) {
        List<Contact> list = new ArrayList<Contact>();
        if (TextUtils.isEmpty(recipientIds)) {
            return list;
        }
        for (String s : recipientIds.trim().split(" ")) {
            try {
                long id = Long.parseLong(s);
                String address = getAddress(id);
                if (address != null) {
                    Contact c = new Contact();
                    c.id = id;
                    c.address = address;
                    list.add(c);
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return list;
    }

    /** Phone numbers of the contacts whose name matches. */
    public List<Entry> query(String name) {
        List<Entry> list = new ArrayList<Entry>();
        if (TextUtils.isEmpty(name)) {
            return list;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(name));
        Cursor c = context().getContentResolver().query(uri, new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Entry e = new Entry();
                    e.id = c.getLong(0);
                    e.address = c.getString(1);
                    e.name = c.getString(2);
                    list.add(e);
                }
            } finally {
                c.close();
            }
        }
        return list;
    }
}
