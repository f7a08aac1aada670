package com.nordelor.coolsms.util;

import android.text.Spannable;
import android.text.util.Linkify;

/**
 * Link spans over message text: numbers, addresses and URLs become clickable.
 */
public class SpanUtil {

    /** Adds link spans of the Linkify mask (15 = all kinds) to the text. */
    public static boolean addLinks(Spannable text, int mask) {
        if (text == null) {
            return false;
        }
        return Linkify.addLinks(text, mask);
    }

    /** The message list's styling of a body: its links. */
    public static boolean applyStyle(Spannable text, int mask) {
        return addLinks(text, mask);
    }
}
