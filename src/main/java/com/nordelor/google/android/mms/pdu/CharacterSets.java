/*
 * Two-way table between IANA MIBenum numbers and MIME charset names, filled once in a static block
 * so that each number and name stay paired. getMimeName maps a number to its name and
 * getMibEnumValue does the reverse, ignoring case. Both throw UnsupportedEncodingException for
 * entries missing from the table.
 */
package com.nordelor.google.android.mms.pdu;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * IANA MIBenum numbers of the character sets an MMS may carry, and their Java names.
 */
public class CharacterSets {
    public static final int ANY_CHARSET = 0x00;
    public static final int US_ASCII = 0x03;
    public static final int ISO_8859_1 = 0x04;
    public static final int SHIFT_JIS = 0x11;
    public static final int UTF_8 = 0x6A;
    public static final int BIG5 = 0x07EA;
    public static final int UCS2 = 0x03E8;
    public static final int UTF_16 = 0x03F7;
    public static final int GB_2312 = 0x07E9;
    public static final int GBK = 0x71;
    /**
     * UTF-8 is the default: EncodedStringValue uses it when text arrives as a Java String or
     * without a charset.
     */
    public static final int DEFAULT_CHARSET = UTF_8;
    public static final String MIMENAME_ANY_CHARSET = "*";
    public static final String MIMENAME_ISO_8859_1 = "iso-8859-1";
    public static final String MIMENAME_UTF_8 = "utf-8";
    public static final String DEFAULT_CHARSET_NAME = MIMENAME_UTF_8;

    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
    private static final Map<String, Integer> NUMBERS = new HashMap<String, Integer>();

    static {
        put(ANY_CHARSET, MIMENAME_ANY_CHARSET);
        put(US_ASCII, "us-ascii");
        put(ISO_8859_1, MIMENAME_ISO_8859_1);
        put(SHIFT_JIS, "shift_JIS");
        put(UTF_8, MIMENAME_UTF_8);
        put(BIG5, "big5");
        put(UCS2, "iso-10646-ucs-2");
        put(UTF_16, "utf-16");
        put(GB_2312, "gb2312");
        put(GBK, "gbk");
    }

    /**
     * Names are stored lower-cased for the reverse lookup, so "Shift_JIS" and "SHIFT_JIS" both
     * find 0x11, while NAMES keeps the spelling that getMimeName returns.
     */
    private static void put(int number, String name) {
        NAMES.put(number, name);
        NUMBERS.put(name.toLowerCase(), number);
    }

    private CharacterSets() {
    }

    /** The MIME name of a MIBenum number. */
    public static String getMimeName(int mibEnumValue) throws UnsupportedEncodingException {
        String name = NAMES.get(mibEnumValue);
        if (name == null) {
            throw new UnsupportedEncodingException("Unknown charset " + mibEnumValue);
        }
        return name;
    }

    /** The MIBenum number of a MIME name. */
    public static int getMibEnumValue(String mimeName) throws UnsupportedEncodingException {
        // A null name returns -1 instead of throwing; -1 is not in the table, so it marks a
        // missing name.
        if (mimeName == null) {
            return -1;
        }
        Integer number = NUMBERS.get(mimeName.toLowerCase());
        if (number == null) {
            throw new UnsupportedEncodingException("Unknown charset " + mimeName);
        }
        return number;
    }
}
