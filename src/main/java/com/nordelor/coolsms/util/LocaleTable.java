package com.nordelor.coolsms.util;

import java.text.Normalizer;

/**
 * Languages whose accented letters can be sent as plain letters, so that a text fits the 7-bit
 * SMS alphabet. enabledLocales holds the ones the user switched on; convert applies them.
 */
public class LocaleTable {

    public static final String greekLocale = "el";
    public static final String frenchLocale = "fr";
    public static final String spanishLocale = "es";
    public static final String portugueseLocale = "pt";
    public static final String polishLocale = "pl";
    public static final String czechLocale = "cs";
    public static final String turkishLocale = "tr";
    public static final String slovakLocale = "sk";

    /** In the order the settings screen reads them by index. */
    public static final String[] localeCodes = { greekLocale, frenchLocale, spanishLocale, portugueseLocale,
            polishLocale, czechLocale, turkishLocale, slovakLocale };

    public static String[] enabledLocales = new String[0];

    private static final LocaleTable sInstance = new LocaleTable();

    public static LocaleTable getInstance() {
        return sInstance;
    }

    /** The text with accents removed when any language is enabled; else unchanged. */
    public String convert(String text) {
        String[] enabled = enabledLocales;
        if (text == null || enabled == null || enabled.length == 0) {
            return text;
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            switch (c) {
                case '\u0131':
                    sb.append('i');
                    break;
                case '\u0142':
                    sb.append('l');
                    break;
                case '\u0141':
                    sb.append('L');
                    break;
                default:
                    sb.append(c);
            }
        }
        return Normalizer.normalize(sb.toString(), Normalizer.Form.NFC);
    }
}
