/*
 * Opens a recipient's contact URI with ACTION_VIEW and does nothing when no activity handles it.
 */
package com.nordelor.coolsms.contact;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nordelor.coolsms.data.Recipient;

/**
 * Starts the activity that views a contact.
 */
public class ContactIntentLauncher {
    public static void openContact(Context context, Recipient recipient) {
        Uri uri = recipient.getUri();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setFlags replaces rather than adds, so this is the only flag the intent carries.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
