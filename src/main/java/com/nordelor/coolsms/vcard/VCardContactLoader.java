/*
 * Exports device contacts into a .vcf file in the app cache, and parses vCard files back into
 * ContactDataItem objects. Export looks up each contact id's lookup key in the contacts provider,
 * asks the provider for a single or multi vCard stream, and copies that stream into a cache file
 * whose file URI is returned. Import reads the file as UTF-8 and first joins folded lines. It then
 * walks the property lines between BEGIN:VCARD and END, collecting FN, N and TEL values. The class
 * keeps no per-call state and is reached through one shared instance.
 */
package com.nordelor.coolsms.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.util.Loger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns device contacts into a vCard file to attach, and reads the contacts of a vCard file.
 */
public class VCardContactLoader {
    private static final String TAG = "VCardContactLoader";
    /**
     * Eager singleton; apart from this constant and TAG there are no fields, so one instance
     * serves every caller.
     */
    private static final VCardContactLoader INSTANCE = new VCardContactLoader();

    private VCardContactLoader() {
    }

    public static VCardContactLoader getInstance() {
        return INSTANCE;
    }

    /** A vCard file of one contact; null when the contact cannot be exported. */
    public Uri load(Context context, long contactId, String displayName) {
        // Wraps the id in a one-element array so a single contact takes the same lookup and copy
        // path; one resulting key selects the single-contact vCard URI.
        return load(context, new long[] {contactId}, displayName);
    }

    /** A vCard file of the contacts; null when they cannot be exported. */
    public Uri load(Context context, long[] contactIds, String displayName) {
        List<String> keys = new ArrayList<String>();
        // An id is skipped silently when its cursor is null, its row is missing or its lookup key
        // is null, so the file can cover fewer contacts than asked for; null comes back only when
        // no key remains.
        for (long id : contactIds) {
            Cursor c = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)),
                    new String[] {ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
            if (c == null) {
                continue;
            }
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    keys.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        // One key uses CONTENT_VCARD_URI directly; several are joined with ':' and URI-encoded for
        // CONTENT_MULTI_VCARD_URI, e.g. keys "a1" and "b2" become the path segment "a1%3Ab2".
        Uri vcardUri = keys.size() == 1
                ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, keys.get(0))
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                        Uri.encode(TextUtils.join(":", keys)));
        File dir = new File(context.getCacheDir(), "vcard");
        // The mkdirs result is ignored; if the folder cannot be made, opening the output stream
        // throws an IOException, which is logged below and yields null.
        dir.mkdirs();
        // Every character that is not a letter, digit, dot, underscore or hyphen becomes '_', so
        // "Ann Lee/Work" gives "Ann_Lee_Work.vcf". A null or empty name gives "contact.vcf". A
        // later export with the same name overwrites the earlier file.
        String name = TextUtils.isEmpty(displayName) ? "contact" : displayName.replaceAll("[^\\p{L}\\p{N}._-]", "_");
        File file = new File(dir, name + ".vcf");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(vcardUri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Loger.e(TAG, "vCard export failed", e);
            return null;
        } finally {
            // Both streams are closed quietly on every path, including the early null return and
            // the IOException path.
            close(in);
            close(out);
        }
    }

    /** The contacts (name and numbers) of a vCard file. */
    public List<ContactDataItem> loadContacts(Context context, String filePath, int dbSrc) {
        List<ContactDataItem> contacts = new ArrayList<ContactDataItem>();
        // A null path gives an empty list, not null. A read error also gives an empty list,
        // because parsing starts only after the whole file has been read.
        if (filePath == null) {
            return contacts;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                // folded lines continue with a space or tab
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
            ContactDataItem current = null;
            String structuredName = null;
            for (String l : lines) {
                // Lines without a colon are ignored. The key is everything before the first colon,
                // upper-cased, so parameters such as ";TYPE=CELL" stay in the key while the value
                // may itself contain colons.
                int colon = l.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = l.substring(0, colon).toUpperCase();
                String value = l.substring(colon + 1).trim();
                if (key.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                    current = new ContactDataItem();
                    structuredName = null;
                } else if (current == null) {
                    continue;
                } else if (key.equals("END")) {
                    // FN takes precedence: the name built from N is used only when the item still
                    // has no name at the card's end.
                    if (current.getName() == null && structuredName != null) {
                        current.setName(structuredName);
                    }
                    contacts.add(current);
                    current = null;
                } else if (key.equals("FN") || key.startsWith("FN;")) {
                    current.setName(value);
                } else if (key.equals("N") || key.startsWith("N;")) {
                    // Non-empty components are joined in reverse order with spaces, and split
                    // drops trailing empty pieces, so "Lee;Ann;;;" gives "Ann Lee". If every
                    // component is empty, the result is null.
                    String[] parts = value.split(";");
                    StringBuilder sb = new StringBuilder();
                    for (int i = parts.length - 1; i >= 0; i--) {
                        if (parts[i].length() > 0) {
                            if (sb.length() > 0) {
                                sb.append(' ');
                            }
                            sb.append(parts[i]);
                        }
                    }
                    structuredName = sb.length() > 0 ? sb.toString() : null;
                } else if (key.equals("TEL") || key.startsWith("TEL;")) {
                    // The whole key is passed so that its parameters decide the phone type; the
                    // number is stored exactly as written.
                    current.addPhone(new ContactDataItem.PhoneNumber(value, phoneType(key)));
                }
            }
        } catch (IOException e) {
            Loger.e(TAG, "cannot read " + filePath, e);
        } finally {
            close(reader);
        }
        return contacts;
    }

    /**
     * Matches by substring of the upper-cased key, tested in the order CELL, HOME, WORK, so
     * "TEL;TYPE=WORK,CELL" becomes mobile; a key with none of these gives TYPE_OTHER.
     */
    private static int phoneType(String key) {
        if (key.contains("CELL")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (key.contains("HOME")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (key.contains("WORK")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    /**
     * Close failures are swallowed so that cleanup in a finally block cannot replace the method's
     * return value.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
