/*
 * Holds the headers of one part of a message body together with its content, which is either an
 * in-memory byte array or a URI. The sub id records which store that URI belongs to, so the data
 * can later be read from the right place. Only the byte array is defensively copied; every other
 * byte[] header is kept by reference.
 */
package com.nordelor.google.android.mms.pdu;

import android.net.Uri;

/**
 * One part of a multipart MMS body: its headers and either its data or a URI to it.
 * The data source (0 normal store, 1 private box, 2 game) says which store the URI lives in.
 */
public class PduPart {
    public static final int P_CHARSET = 0x81;
    public static final int P_NAME = 0x85;
    public static final int P_FILENAME = 0x86;
    public static final int P_CONTENT_LOCATION = 0x8E;
    public static final int P_CONTENT_ID = 0xC0;
    public static final int P_DISPOSITION_ATTACHMENT = 0x81;
    public static final String P_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String P_BINARY = "binary";

    /**
     * When both mData and mDataUri are set, the persister uses mData and reads from the URI only
     * when mData is null.
     */
    private byte[] mData;
    private Uri mDataUri;
    /**
     * 0 means no charset was set; persistPart then omits the charset column and decodes text as
     * UTF-8.
     */
    private int mCharset;
    private byte[] mContentId;
    private byte[] mContentLocation;
    private byte[] mContentDisposition;
    private byte[] mContentType;
    private byte[] mContentTransferEncoding;
    private byte[] mName;
    private byte[] mFilename;
    /**
     * Defaults to 0; loadParts and persistPart set it to the persister's data source alongside the
     * data URI.
     */
    private int mSubId;

    public PduPart() {
    }

    public void setData(byte[] data) {
        // Cloned on both set and get, so neither the caller's array nor the returned array can
        // change the stored data.
        mData = data == null ? null : data.clone();
    }

    public byte[] getData() {
        return mData == null ? null : mData.clone();
    }

    public int getDataLength() {
        // Reports 0 both for absent data and for an empty array; a part whose data lives only at a
        // URI also reports 0.
        return mData == null ? 0 : mData.length;
    }

    public void setDataUri(Uri uri) {
        mDataUri = uri;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setContentId(byte[] contentId) {
        mContentId = contentId;
    }

    public byte[] getContentId() {
        return mContentId;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public int getCharset() {
        return mCharset;
    }

    public void setContentLocation(byte[] contentLocation) {
        mContentLocation = contentLocation;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentDisposition(byte[] contentDisposition) {
        mContentDisposition = contentDisposition;
    }

    public byte[] getContentDisposition() {
        return mContentDisposition;
    }

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentTransferEncoding(byte[] contentTransferEncoding) {
        mContentTransferEncoding = contentTransferEncoding;
    }

    public byte[] getContentTransferEncoding() {
        return mContentTransferEncoding;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public byte[] getName() {
        return mName;
    }

    public void setFilename(byte[] fileName) {
        mFilename = fileName;
    }

    public byte[] getFilename() {
        return mFilename;
    }

    /** The data source of the store the data URI belongs to. */
    public int getSubId() {
        return mSubId;
    }

    public void setSubId(int subId) {
        mSubId = subId;
    }

    /** A location for the part: content location, else name, else filename, else content id. */
    public String generateLocation() {
        // The code checks name first, then filename, then content location; only when all three
        // are null does it fall back to "cid:" plus the content id, or a bare "cid:" when that is
        // null too. For example, name null and filename "a.jpg" gives "a.jpg".
        byte[] location = mName;
        if (location == null) {
            location = mFilename;
        }
        if (location == null) {
            location = mContentLocation;
        }
        if (location == null) {
            return mContentId == null ? "cid:" : "cid:" + new String(mContentId);
        }
        return new String(location);
    }
}
