package com.nordelor.coolsms.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times with SimpleDateFormat patterns, in the default time zone and English digits.
 */
public class DateFormatUtil {

    public static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static String formatNow(String pattern) {
        return format(pattern, System.currentTimeMillis());
    }
}
