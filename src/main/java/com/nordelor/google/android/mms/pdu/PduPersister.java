/*
 * Maps PDU headers to the columns of a message row and copies that row, its address rows and its
 * part rows into and out of the MMS provider for one data source. persist writes the message row
 * first, because the address and part URIs need the new message id; after that come the addresses
 * and then each part, whose binary data is streamed into the part row's URI once that row exists.
 * load reads the row, then the addresses, then the parts for send-req and retrieve-conf, and
 * builds the typed PDU from them. Header-to-column mapping uses parallel arrays that fillValues
 * and load walk index by index.
 */
package com.nordelor.google.android.mms.pdu;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.BaseMmsColumns;
import android.provider.Telephony.Mms.Addr;
import android.provider.Telephony.Mms.Part;
import android.text.TextUtils;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.MmsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stores PDUs in the MMS provider and loads them back: the pdu row, its addresses and its parts.
 * One instance per data source (0 normal store, 1 private box, 2 game); every provider call goes
 * through SmsMmsDbManager, which routes it to that store.
 */
public class PduPersister {
    private static final String TAG = "PduPersister";

    /**
     * Guarded by its own monitor in getPduPersister; entries are never removed, so each data
     * source keeps one persister for the life of the process.
     */
    private static final Map<Integer, PduPersister> INSTANCES = new HashMap<Integer, PduPersister>();

    /**
     * Each array is paired with the column array that follows it: index i of the field array maps
     * to index i of the column array. Both must keep the same length and order, or headers will
     * land in the wrong columns.
     */
    private static final int[] OCTET_FIELDS = {
            PduHeaders.CONTENT_CLASS, PduHeaders.DELIVERY_REPORT, PduHeaders.MESSAGE_TYPE,
            PduHeaders.MMS_VERSION, PduHeaders.PRIORITY, PduHeaders.READ_REPORT,
            PduHeaders.READ_STATUS, PduHeaders.REPORT_ALLOWED, PduHeaders.RETRIEVE_STATUS,
            PduHeaders.STATUS, PduHeaders.RESPONSE_STATUS};
    private static final String[] OCTET_COLUMNS = {
            BaseMmsColumns.CONTENT_CLASS, BaseMmsColumns.DELIVERY_REPORT, BaseMmsColumns.MESSAGE_TYPE,
            BaseMmsColumns.MMS_VERSION, BaseMmsColumns.PRIORITY, BaseMmsColumns.READ_REPORT,
            BaseMmsColumns.READ_STATUS, BaseMmsColumns.REPORT_ALLOWED, BaseMmsColumns.RETRIEVE_STATUS,
            BaseMmsColumns.STATUS, BaseMmsColumns.RESPONSE_STATUS};
    private static final int[] TEXT_FIELDS = {
            PduHeaders.CONTENT_LOCATION, PduHeaders.CONTENT_TYPE, PduHeaders.MESSAGE_CLASS,
            PduHeaders.MESSAGE_ID, PduHeaders.RESPONSE_TEXT, PduHeaders.TRANSACTION_ID};
    private static final String[] TEXT_COLUMNS = {
            BaseMmsColumns.CONTENT_LOCATION, BaseMmsColumns.CONTENT_TYPE, BaseMmsColumns.MESSAGE_CLASS,
            BaseMmsColumns.MESSAGE_ID, BaseMmsColumns.RESPONSE_TEXT, BaseMmsColumns.TRANSACTION_ID};
    /**
     * ENCODED_COLUMNS and CHARSET_COLUMNS also line up index by index, so a subject's charset goes
     * to SUBJECT_CHARSET.
     */
    private static final int[] ENCODED_FIELDS = {PduHeaders.SUBJECT, PduHeaders.RETRIEVE_TEXT};
    private static final String[] ENCODED_COLUMNS = {BaseMmsColumns.SUBJECT, BaseMmsColumns.RETRIEVE_TEXT};
    private static final String[] CHARSET_COLUMNS = {
            BaseMmsColumns.SUBJECT_CHARSET, BaseMmsColumns.RETRIEVE_TEXT_CHARSET};
    private static final int[] LONG_FIELDS = {
            PduHeaders.DATE, PduHeaders.DELIVERY_TIME, PduHeaders.EXPIRY, PduHeaders.MESSAGE_SIZE};
    private static final String[] LONG_COLUMNS = {
            BaseMmsColumns.DATE, BaseMmsColumns.DELIVERY_TIME, BaseMmsColumns.EXPIRY, BaseMmsColumns.MESSAGE_SIZE};
    private static final int[] ADDRESS_FIELDS = {PduHeaders.FROM, PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC};

    private final int mDbSrc;

    private PduPersister(int dbSrc) {
        mDbSrc = dbSrc;
    }

    /** The persister of a data source. */
    public static PduPersister getPduPersister(int dbSrc) {
        synchronized (INSTANCES) {
            PduPersister p = INSTANCES.get(dbSrc);
            if (p == null) {
                p = new PduPersister(dbSrc);
                INSTANCES.put(dbSrc, p);
            }
            return p;
        }
    }

    /** A subject as UTF-8 bytes. */
    public static byte[] getUtf8Bytes(String data) {
        if (data == null) {
            return null;
        }
        try {
            // Returns an empty array rather than null when the encoding is unavailable; only a
            // null input gives null.
            return data.getBytes(CharacterSets.MIMENAME_UTF_8);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /** A subject as the platform stores it: ISO-8859-1 bytes. */
    public static byte[] getBytes(String data) {
        if (data == null) {
            return null;
        }
        try {
            // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so getBytes and
            // toIsoString are exact inverses. This is what lets raw header bytes be stored in text
            // columns and be recovered unchanged.
            return data.getBytes(CharacterSets.MIMENAME_ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    public static String toIsoString(byte[] bytes) {
        try {
            return new String(bytes, CharacterSets.MIMENAME_ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public int getDbSrc() {
        return mDbSrc;
    }

    private static Context context() {
        return MmsApp.getApplication();
    }

    /** The message box number a folder URI stands for (inbox 1, sent 2, drafts 3, outbox 4). */
    public static int getMessageBox(Uri uri) {
        String s = uri.toString();
        if (s.contains("/inbox")) {
            return BaseMmsColumns.MESSAGE_BOX_INBOX;
        } else if (s.contains("/sent")) {
            return BaseMmsColumns.MESSAGE_BOX_SENT;
        } else if (s.contains("/draft")) {
            return BaseMmsColumns.MESSAGE_BOX_DRAFTS;
        } else if (s.contains("/outbox")) {
            return BaseMmsColumns.MESSAGE_BOX_OUTBOX;
        }
        return -1;
    }

    /** Loads a stored PDU with its addresses and parts. */
    public GenericPdu load(Uri uri) throws MmsException {
        Context context = context();
        Cursor c = SmsMmsDbManager.query(context, uri, null, null, null, null, mDbSrc);
        PduHeaders headers = new PduHeaders();
        long msgId;
        try {
            // The URI must select exactly one row; zero or several rows both count as a bad URI.
            if (c == null || c.getCount() != 1 || !c.moveToFirst()) {
                throw new MmsException("Bad uri: " + uri);
            }
            msgId = c.getLong(c.getColumnIndexOrThrow(BaseMmsColumns._ID));
            for (int i = 0; i < OCTET_FIELDS.length; i++) {
                int col = c.getColumnIndex(OCTET_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    // Written straight into the map, bypassing setOctet's check on negative
                    // values.
                    headers.getHeaderMap().put(OCTET_FIELDS[i], c.getInt(col));
                }
            }
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                int col = c.getColumnIndex(TEXT_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    headers.setTextString(getBytes(c.getString(col)), TEXT_FIELDS[i]);
                }
            }
            for (int i = 0; i < ENCODED_FIELDS.length; i++) {
                int col = c.getColumnIndex(ENCODED_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    int csCol = c.getColumnIndex(CHARSET_COLUMNS[i]);
                    // When the charset column is missing or null, the value is decoded as UTF-8.
                    int cs = csCol >= 0 && !c.isNull(csCol) ? c.getInt(csCol) : CharacterSets.UTF_8;
                    headers.setEncodedStringValue(new EncodedStringValue(cs, getBytes(c.getString(col))),
                            ENCODED_FIELDS[i]);
                }
            }
            for (int i = 0; i < LONG_FIELDS.length; i++) {
                int col = c.getColumnIndex(LONG_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    headers.setLongInteger(c.getLong(col), LONG_FIELDS[i]);
                }
            }
        } finally {
            // The cursor is closed before the address and part queries, so only one of these
            // cursors is open at a time.
            if (c != null) {
                c.close();
            }
        }
        loadAddresses(context, msgId, headers);
        int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        PduBody body = null;
        // Other message types are built with a null body. A missing MESSAGE_TYPE reads as 0 and
        // also gets no body.
        if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ || type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            body = loadParts(context, msgId);
        }
        GenericPdu pdu = GenericPdu.create(headers, body);
        if (pdu == null) {
            throw new MmsException("Unrecognized PDU type: " + type);
        }
        return pdu;
    }

    private void loadAddresses(Context context, long msgId, PduHeaders headers) {
        Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
        Cursor c = SmsMmsDbManager.query(context, uri,
                new String[] {Addr.ADDRESS, Addr.CHARSET, Addr.TYPE}, null, null, null, mDbSrc);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                // Columns are read by position 0, 1 and 2, which follows the order of the
                // projection above; changing that order breaks these reads.
                String address = c.getString(0);
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                EncodedStringValue value = new EncodedStringValue(c.getInt(1), getBytes(address));
                int type = c.getInt(2);
                // FROM keeps only the last non-empty row seen, while TO, CC and BCC accumulate in
                // cursor order. Rows of any other type are dropped.
                if (type == PduHeaders.FROM) {
                    headers.setEncodedStringValue(value, type);
                } else if (type == PduHeaders.TO || type == PduHeaders.CC || type == PduHeaders.BCC) {
                    headers.appendEncodedStringValue(value, type);
                }
            }
        } finally {
            c.close();
        }
    }

    private PduBody loadParts(Context context, long msgId) throws MmsException {
        Uri uri = Uri.parse("content://mms/" + msgId + "/part");
        // Sorting by part _id returns the parts in the order they were inserted, which persist
        // follows for body order.
        Cursor c = SmsMmsDbManager.query(context, uri, null, null, null, Part._ID, mDbSrc);
        PduBody body = new PduBody();
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                PduPart part = new PduPart();
                part.setSubId(mDbSrc);
                long partId = c.getLong(c.getColumnIndexOrThrow(Part._ID));
                String type = string(c, Part.CONTENT_TYPE);
                if (type == null) {
                    // A part without a content type aborts the whole load with an exception rather
                    // than being skipped.
                    throw new MmsException("Content-Type must be set.");
                }
                part.setContentType(getBytes(type));
                int csCol = c.getColumnIndex(Part.CHARSET);
                if (csCol >= 0 && !c.isNull(csCol)) {
                    part.setCharset(c.getInt(csCol));
                }
                String v = string(c, Part.CONTENT_DISPOSITION);
                if (v != null) {
                    part.setContentDisposition(getBytes(v));
                }
                v = string(c, Part.CONTENT_ID);
                if (v != null) {
                    part.setContentId(getBytes(v));
                }
                v = string(c, Part.CONTENT_LOCATION);
                if (v != null) {
                    part.setContentLocation(getBytes(v));
                }
                v = string(c, Part.FILENAME);
                if (v != null) {
                    part.setFilename(getBytes(v));
                }
                v = string(c, Part.NAME);
                if (v != null) {
                    part.setName(getBytes(v));
                }
                // Every part gets a URI to its own row; non-text parts carry only this URI, and
                // their bytes are read through it later.
                Uri partUri = Uri.parse("content://mms/part/" + partId);
                part.setDataUri(partUri);
                // The three text types keep their content in the TEXT column rather than in a
                // stream, so the data is rebuilt here. The charset is then forced to UTF-8,
                // overriding the charset column read above.
                if ("text/plain".equals(type) || "application/smil".equals(type) || "text/html".equals(type)) {
                    String text = string(c, Part.TEXT);
                    byte[] data = new EncodedStringValue(text != null ? text : "").getTextString();
                    part.setData(data);
                    part.setCharset(CharacterSets.UTF_8);
                }
                body.addPart(part);
            }
        } finally {
            c.close();
        }
        return body;
    }

    private static String string(Cursor c, String column) {
        int col = c.getColumnIndex(column);
        return col >= 0 && !c.isNull(col) ? c.getString(col) : null;
    }

    /** Stores a PDU in the folder the URI names and returns the new message's URI. */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        if (uri == null) {
            throw new MmsException("Uri may not be null.");
        }
        int msgBox = getMessageBox(uri);
        if (msgBox < 0) {
            throw new MmsException("Bad destination, must be one of content://mms/inbox, sent, drafts, outbox.");
        }
        Context context = context();
        PduHeaders headers = pdu.getPduHeaders();
        ContentValues values = new ContentValues();
        fillValues(headers, values);
        values.put(BaseMmsColumns.MESSAGE_BOX, msgBox);
        if (!values.containsKey(BaseMmsColumns.DATE)) {
            // A PDU without DATE is stamped with the current time in seconds, e.g.
            // 1,700,000,000,123 ms becomes 1,700,000,000.
            values.put(BaseMmsColumns.DATE, System.currentTimeMillis() / 1000L);
        }
        // Inbox messages start unread (0); every other folder stores them as read (1).
        values.put(BaseMmsColumns.READ, msgBox == BaseMmsColumns.MESSAGE_BOX_INBOX ? 0 : 1);
        long threadId = threadIdFor(context, headers, msgBox);
        // A thread id of 0 means no recipients were found, and THREAD_ID is then left out of the
        // row.
        if (threadId > 0) {
            values.put(BaseMmsColumns.THREAD_ID, threadId);
        }
        Uri res = SmsMmsDbManager.insert(context, uri, values, mDbSrc);
        if (res == null) {
            throw new MmsException("persist() failed: return null.");
        }
        // The message row must exist before its address and part rows, because their URIs embed
        // this id.
        long msgId = ContentUris.parseId(res);
        persistAddresses(context, msgId, headers);
        if (pdu instanceof MultimediaMessagePdu) {
            PduBody body = ((MultimediaMessagePdu) pdu).getBody();
            if (body != null) {
                for (int i = 0; i < body.getPartsNum(); i++) {
                    persistPart(body.getPart(i), msgId);
                }
            }
        }
        return ContentUris.withAppendedId(uri, msgId);
    }

    private static void fillValues(PduHeaders headers, ContentValues values) {
        Map<Integer, Object> map = headers.getHeaderMap();
        for (int i = 0; i < OCTET_FIELDS.length; i++) {
            // Only values of the expected Java type are copied; a field holding another kind is
            // skipped silently.
            if (map.get(OCTET_FIELDS[i]) instanceof Integer) {
                values.put(OCTET_COLUMNS[i], (Integer) map.get(OCTET_FIELDS[i]));
            }
        }
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            byte[] text = headers.getTextString(TEXT_FIELDS[i]);
            if (text != null) {
                values.put(TEXT_COLUMNS[i], toIsoString(text));
            }
        }
        for (int i = 0; i < ENCODED_FIELDS.length; i++) {
            EncodedStringValue v = headers.getEncodedStringValue(ENCODED_FIELDS[i]);
            if (v != null) {
                values.put(ENCODED_COLUMNS[i], toIsoString(v.getTextString()));
                // The charset is stored next to the text, so load can rebuild the same
                // EncodedStringValue.
                values.put(CHARSET_COLUMNS[i], v.getCharacterSet());
            }
        }
        for (int i = 0; i < LONG_FIELDS.length; i++) {
            if (map.get(LONG_FIELDS[i]) instanceof Long) {
                values.put(LONG_COLUMNS[i], (Long) map.get(LONG_FIELDS[i]));
            }
        }
    }

    private long threadIdFor(Context context, PduHeaders headers, int msgBox) {
        HashSet recipients = new HashSet<String>();
        // Incoming messages are threaded by the sender, all others by the TO recipients only; CC
        // and BCC do not affect the thread.
        if (msgBox == BaseMmsColumns.MESSAGE_BOX_INBOX) {
            EncodedStringValue from = headers.getEncodedStringValue(PduHeaders.FROM);
            if (from != null) {
                recipients.add(from.getString());
            }
        } else {
            EncodedStringValue[] to = headers.getEncodedStringValues(PduHeaders.TO);
            if (to != null) {
                for (EncodedStringValue v : to) {
                    recipients.add(v.getString());
                }
            }
        }
        if (recipients.isEmpty()) {
            return 0;
        }
        return Telephony.Threads.getOrCreateThreadId(context, recipients, mDbSrc);
    }

    private void persistAddresses(Context context, long msgId, PduHeaders headers) {
        Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
        for (int field : ADDRESS_FIELDS) {
            EncodedStringValue[] values = headers.getEncodedStringValues(field);
            if (values == null) {
                continue;
            }
            for (EncodedStringValue v : values) {
                // One row per address, with the header field number as its type, e.g. two TO
                // values give two rows of type 0x97. The insert results are not checked.
                ContentValues cv = new ContentValues(3);
                cv.put(Addr.ADDRESS, toIsoString(v.getTextString()));
                cv.put(Addr.CHARSET, v.getCharacterSet());
                cv.put(Addr.TYPE, field);
                SmsMmsDbManager.insert(context, uri, cv, mDbSrc);
            }
        }
    }

    /** Stores one part of a message and returns the part's URI. */
    public Uri persistPart(PduPart part, long msgId) throws MmsException {
        Context context = context();
        Uri uri = Uri.parse("content://mms/" + msgId + "/part");
        ContentValues values = new ContentValues(8);
        int charset = part.getCharset();
        // A charset of 0 is treated as unset and no column is written.
        if (charset != 0) {
            values.put(Part.CHARSET, charset);
        }
        if (part.getContentType() == null) {
            throw new MmsException("MIME type of the part must be set.");
        }
        String contentType = toIsoString(part.getContentType());
        values.put(Part.CONTENT_TYPE, contentType);
        if (part.getFilename() != null) {
            values.put(Part.FILENAME, new String(part.getFilename()));
        }
        if (part.getName() != null) {
            values.put(Part.NAME, new String(part.getName()));
        }
        if (part.getContentDisposition() != null) {
            values.put(Part.CONTENT_DISPOSITION, toIsoString(part.getContentDisposition()));
        }
        if (part.getContentId() != null) {
            values.put(Part.CONTENT_ID, toIsoString(part.getContentId()));
        }
        if (part.getContentLocation() != null) {
            values.put(Part.CONTENT_LOCATION, toIsoString(part.getContentLocation()));
        }
        boolean isText = "text/plain".equals(contentType) || "application/smil".equals(contentType)
                || "text/html".equals(contentType);
        byte[] data = part.getData();
        // Text stored only at a URI is read through the part's own sub id, which may name a
        // different store from this persister.
        if (data == null && part.getDataUri() != null && isText) {
            data = readAll(context, part.getDataUri(), part.getSubId());
        }
        if (isText) {
            // readAll gives null when the source is missing or unreadable, and the TEXT column
            // then stores an empty string. An unset charset decodes as UTF-8.
            String text = data == null ? "" : new EncodedStringValue(charset == 0
                    ? CharacterSets.UTF_8 : charset, data).getString();
            values.put(Part.TEXT, text);
        }
        // The row is inserted before any binary data is written, because the output stream is
        // opened on the URI this insert returns.
        Uri res = SmsMmsDbManager.insert(context, uri, values, mDbSrc);
        if (res == null) {
            throw new MmsException("Failed to persist part, return null.");
        }
        if (!isText) {
            OutputStream os = null;
            InputStream is = null;
            try {
                os = SmsMmsDbManager.openOutputStream(context, res, mDbSrc);
                if (os == null) {
                    throw new MmsException("Failed to open the part's output stream: " + res);
                }
                // In-memory data takes priority; otherwise the source URI is copied across in 8 KB
                // chunks without loading it whole.
                if (data != null) {
                    os.write(data);
                } else if (part.getDataUri() != null) {
                    is = SmsMmsDbManager.openInputStream(context, part.getDataUri(), part.getSubId());
                    if (is == null) {
                        throw new MmsException("Failed to read the part's data: " + part.getDataUri());
                    }
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {
                Loger.e(TAG, "Failed to write part data: " + res, e);
                // A write failure is rethrown as MmsException after the part row has already been
                // inserted.
                throw new MmsException(e);
            } finally {
                close(os);
                close(is);
            }
        }
        // From here on the part refers to the stored copy in this persister's store, not to the
        // source it came from.
        part.setDataUri(res);
        part.setSubId(mDbSrc);
        return res;
    }

    private static byte[] readAll(Context context, Uri uri, int dbSrc) {
        InputStream is = null;
        try {
            is = SmsMmsDbManager.openInputStream(context, uri, dbSrc);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Loger.e(TAG, "Failed to read " + uri, e);
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * Close errors are swallowed, so closing both streams in the finally block cannot hide an
     * earlier exception.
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

    /** Writes the changeable headers of a send request back to its stored row and addresses. */
    public void updateHeaders(Uri uri, SendReq sendReq) {
        Context context = context();
        ContentValues values = new ContentValues();
        fillValues(sendReq.getPduHeaders(), values);
        // The message type is dropped from the update so that it can never be changed in the
        // stored row.
        values.remove(BaseMmsColumns.MESSAGE_TYPE);
        // fillValues leaves out absent fields, so without these explicit nulls a removed subject
        // would keep its old value.
        if (sendReq.getSubject() == null) {
            values.putNull(BaseMmsColumns.SUBJECT);
            values.putNull(BaseMmsColumns.SUBJECT_CHARSET);
        }
        long msgId = ContentUris.parseId(uri);
        Uri addrUri = Uri.parse("content://mms/" + msgId + "/addr");
        // Addresses are replaced wholesale: every old row is deleted and then the current headers
        // are inserted again.
        SmsMmsDbManager.delete(context, addrUri, null, null, mDbSrc);
        persistAddresses(context, msgId, sendReq.getPduHeaders());
        // The thread is recomputed from the TO recipients, the same way as for any non-inbox
        // folder.
        long threadId = threadIdFor(context, sendReq.getPduHeaders(), BaseMmsColumns.MESSAGE_BOX_OUTBOX);
        if (threadId > 0) {
            values.put(BaseMmsColumns.THREAD_ID, threadId);
        }
        SmsMmsDbManager.update(context, uri, values, null, null, mDbSrc);
    }

    /** Moves a stored message to the folder the second URI names; returns its new URI. */
    public Uri move(Uri from, Uri to) throws MmsException {
        long msgId = ContentUris.parseId(from);
        // Rejects a URI whose last path segment gives no id, before any row is touched.
        if (msgId == -1L) {
            throw new MmsException("Error! ID of the message: -1.");
        }
        int msgBox = getMessageBox(to);
        if (msgBox < 0) {
            throw new MmsException("Bad destination, must be one of content://mms/inbox, sent, drafts, outbox.");
        }
        ContentValues values = new ContentValues(1);
        values.put(BaseMmsColumns.MESSAGE_BOX, msgBox);
        // Only MESSAGE_BOX changes; the row, its id and its parts stay the same, so the new URI is
        // just the target folder plus the old id.
        SmsMmsDbManager.update(context(), from, values, null, null, mDbSrc);
        return ContentUris.withAppendedId(to, msgId);
    }

    /** Deletes the stored message. */
    public void delete(Uri uri) {
        SmsMmsDbManager.delete(context(), uri, null, null, mDbSrc);
    }
}
