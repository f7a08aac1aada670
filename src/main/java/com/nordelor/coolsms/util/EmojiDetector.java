package com.nordelor.coolsms.util;

import android.text.SpannableStringBuilder;

/**
 * Finds emoji (pictographic code points outside the GSM and basic ranges) in text.
 */
public class EmojiDetector {

    private static final EmojiDetector sInstance = new EmojiDetector();

    public static EmojiDetector getInstance() {
        return sInstance;
    }

    public static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2B00 && cp <= 0x2BFF) || cp == 0x00A9
                || cp == 0x00AE || (cp >= 0xFE00 && cp <= 0xFE0F) || cp == 0x200D;
    }

    public boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            if (isEmoji(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Last step of the smiley conversion. The system font draws emoji itself, so the text is
     * returned as it is, with the spans already set on it.
     */
    public CharSequence process(SpannableStringBuilder builder, int emojiSize) {
        return builder;
    }
}
