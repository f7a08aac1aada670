/*
 * Reads a contact's name and phone numbers from the legacy Contacts provider into a
 * ContactDataItem. loadContact queries the person row by id for its name, then calls
 * loadPhoneNumbers, which queries the phones table filtered by that same id. Each query's cursor
 * is closed in finally.
 */
package com.nordelor.coolsms.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactLookup {

    /**
     * Load a contact and its numbers
     */
    public static ContactDataItem loadContact(Context ctx, long id, boolean requireUnitedStatesNumber) {
        // The item carries the id from the start, so an id with no person row still yields an item
        // with that id and no name.
        ContactDataItem item = new ContactDataItem(id);
        Uri contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
        String[] cols = new String[] {
                Contacts.People.NAME
        };
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(contactUri, cols, null, null, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                item.setName(cursor.getString(0));
            }
            // Numbers are loaded even when no person row matched; loadPhoneNumbers handles its own
            // failures, so only the name query can make this method return null.
            List numbers = loadPhoneNumbers(ctx, id, requireUnitedStatesNumber);
            item.addPhone(numbers);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Load a contact's phone numbers
     */
    public static List loadPhoneNumbers(Context ctx, long contactId, boolean requireUnitedStatesNumber) {
        String[] cols = new String[] { Contacts.Phones.NUMBER, Contacts.Phones.TYPE };
        String whereClause = Contacts.Phones.PERSON_ID + " = ?";
        String[] args = new String[] { String.valueOf(contactId) };
        List list = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(Contacts.Phones.CONTENT_URI, cols, whereClause, args, null);
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                int type = ContactDataItem.PhoneNumber.getType(cursor.getInt(1));
                // With the flag set, only rows whose mapped type is 0 are kept.
                if (requireUnitedStatesNumber && type != 0) {
                    continue;
                }
                ContactDataItem.PhoneNumber p = new ContactDataItem.PhoneNumber();
                p.number = number;
                p.type = type;
                // Inserting at index 0 reverses cursor order: rows A, B, C come back as C, B, A.
                list.add(0, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards what was read so far, so callers get an empty list, never a
            // partial one or null.
            list.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

}/* endof class ContactLookup */
