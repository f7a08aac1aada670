package com.nordelor.coolsms.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nordelor.coolsms.util.Loger;

/**
 * URIs and projection of the Contacts provider that the contact caches read, and loading of one
 * contact with its phone numbers.
 */
public class ContactLoader {

    private static final String TAG = "ContactLoader";

    /** Phone rows: one per number, with the contact they belong to. */
    public static final Uri CONTACT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /** Columns read by position: 0 contact id, 1 name, 2 phone type, 3 number. */
    public static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    public static final Uri DATA_URI = ContactsContract.Data.CONTENT_URI;
    public static final Uri dataUri = DATA_URI;
    public static final Uri groupsUri = ContactsContract.Groups.CONTENT_URI;
    public static final Uri phonesUri = CONTACT_URI;
    public static final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;

    /**
     * The contact with its phone numbers, or null when it has none or the query fails. With
     * mobileOnly, only mobile numbers are kept.
     */
    public static ContactDataItem loadContact(Context context, long contactId, boolean mobileOnly) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CONTACT_URI, PROJECTION,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { String.valueOf(contactId) }, null);
            if (c == null) {
                return null;
            }
            ContactDataItem item = null;
            while (c.moveToNext()) {
                int type = c.getInt(2);
                if (mobileOnly && type != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    continue;
                }
                if (item == null) {
                    item = new ContactDataItem(contactId);
                    item.setName(c.getString(1));
                }
                item.addPhone(new ContactDataItem.PhoneNumber(c.getString(3), ContactDataItem.PhoneNumber.getType(type)));
            }
            return item;
        } catch (Exception e) {
            Loger.w(TAG, "loadContact " + contactId, e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static ContactDataItem load(Context context, long contactId, boolean mobileOnly) {
        return loadContact(context, contactId, mobileOnly);
    }
}
