/*
 * Holds header text as raw bytes together with the MIBenum charset needed to decode them.
 * Constructors and setters copy incoming arrays, and getTextString returns a copy, so callers
 * never share the internal buffer. getString decodes the bytes through CharacterSets and falls
 * back to ISO-8859-1. split, extract and concat build address lists on top of that decoded form.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.coolsms.util.Loger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * An MMS text header value: the text bytes together with the character set they are encoded in.
 */
public class EncodedStringValue implements Cloneable {
    private static final String TAG = "EncodedStringValue";

    private int mCharacterSet;
    private byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue: Text-string is null.");
        }
        mCharacterSet = charset;
        // The array is cloned, so later changes made by the caller do not alter this value.
        mData = data.clone();
    }

    public EncodedStringValue(byte[] data) {
        this(CharacterSets.DEFAULT_CHARSET, data);
    }

    public EncodedStringValue(String data) {
        // Encodes as UTF-8 and records UTF-8 as the charset; a null string throws from getBytes.
        try {
            mData = data.getBytes(CharacterSets.DEFAULT_CHARSET_NAME);
            mCharacterSet = CharacterSets.DEFAULT_CHARSET;
        } catch (UnsupportedEncodingException e) {
            Loger.e(TAG, "Default encoding must be supported.", e);
        }
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public void setCharacterSet(int charset) {
        mCharacterSet = charset;
    }

    public byte[] getTextString() {
        return mData.clone();
    }

    public void setTextString(byte[] textString) {
        if (textString == null) {
            throw new NullPointerException("EncodedStringValue: Text-string is null.");
        }
        mData = textString.clone();
    }

    /** The text decoded with its character set; unknown sets fall back to ISO-8859-1. */
    public String getString() {
        // ANY_CHARSET has no real encoding, so the bytes are decoded with the platform default
        // charset.
        if (mCharacterSet == CharacterSets.ANY_CHARSET) {
            return new String(mData);
        }
        try {
            // For example, charset 0x6A maps to "utf-8". A number missing from the table throws
            // inside getMimeName and drops to ISO-8859-1, which turns each byte into one char.
            return new String(mData, CharacterSets.getMimeName(mCharacterSet));
        } catch (UnsupportedEncodingException e) {
            try {
                return new String(mData, CharacterSets.MIMENAME_ISO_8859_1);
            } catch (UnsupportedEncodingException e2) {
                return new String(mData);
            }
        }
    }

    public void appendTextString(byte[] textString) {
        if (textString == null) {
            throw new NullPointerException("Text-string is null.");
        }
        // mData is null only when the String constructor could not encode; in that case the
        // appended bytes become the whole value.
        if (mData == null) {
            mData = textString.clone();
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(mData, 0, mData.length);
            out.write(textString, 0, textString.length);
            mData = out.toByteArray();
        }
    }

    @Override
    public EncodedStringValue clone() {
        // Goes through the checking constructor, which clones mData, so the copy shares no buffer
        // with this value.
        return new EncodedStringValue(mCharacterSet, mData);
    }

    /** Splits the value at the given pattern, each piece keeping the character set. */
    public EncodedStringValue[] split(String pattern) {
        // The pattern is a regular expression, and String.split drops trailing empty pieces. Each
        // piece is re-encoded in the original charset; if that charset has no name, the piece is
        // stored as UTF-8 with UTF-8 as its charset.
        String[] parts = getString().split(pattern);
        EncodedStringValue[] ret = new EncodedStringValue[parts.length];
        for (int i = 0; i < ret.length; i++) {
            try {
                ret[i] = new EncodedStringValue(mCharacterSet, parts[i].getBytes(CharacterSets.getMimeName(mCharacterSet)));
            } catch (UnsupportedEncodingException e) {
                ret[i] = new EncodedStringValue(parts[i]);
            }
        }
        return ret;
    }

    /** Splits a semicolon separated address list. */
    public static EncodedStringValue[] extract(String src) {
        // Empty pieces are dropped, so "a;;b;" gives two values. A string with no non-empty piece
        // gives null rather than an empty array, and a null src throws.
        String[] values = src.split(";");
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (String value : values) {
            if (value.length() > 0) {
                list.add(new EncodedStringValue(value));
            }
        }
        return list.isEmpty() ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    /** Joins the values with semicolons. */
    public static String concat(EncodedStringValue[] addr) {
        StringBuilder sb = new StringBuilder();
        // Each value is decoded with getString before joining, so "a" and "b" give "a;b"; a null
        // array or element throws.
        for (int i = 0; i < addr.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(addr[i].getString());
        }
        return sb.toString();
    }

    public static EncodedStringValue copy(EncodedStringValue value) {
        // Null-tolerant copy; the constructor clones the bytes.
        return value == null ? null : new EncodedStringValue(value.mCharacterSet, value.mData);
    }

    public static EncodedStringValue[] encodeStrings(String[] array) {
        // Null or empty input gives null, not an empty array; each string is encoded as UTF-8.
        if (array == null || array.length == 0) {
            return null;
        }
        EncodedStringValue[] encoded = new EncodedStringValue[array.length];
        for (int i = 0; i < array.length; i++) {
            encoded[i] = new EncodedStringValue(array[i]);
        }
        return encoded;
    }
}
