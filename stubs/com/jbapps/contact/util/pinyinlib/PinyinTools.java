/*
 * Stand-in for the contacts library's pinyin tools (outside code): spells Chinese names in
 * pinyin for sorting and search, handing on to the served pinyin4j converter. Other characters
 * stay as they are.
 */
package com.jbapps.contact.util.pinyinlib;

import android.content.Context;

import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.data.Recipient;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class PinyinTools {

    private static final String FIRST_LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** The letters of the index ruler: "#" for anything else, then A to Z. */
    public static String getSupportFirstLetters(Context context) {
        return FIRST_LETTERS;
    }

    /** The pinyin of a Chinese character, or null for any other character. */
    private static String spell(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return all != null && all.length > 0 ? all[0] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text with each Chinese character replaced by its pinyin. */
    public static String converterToSpell(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String py = spell(c);
            sb.append(py != null ? py : String.valueOf(c));
        }
        return sb.toString();
    }

    /** The first letter of each Chinese character's pinyin; other characters as they are. */
    public static String converterToFirstSpell(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String py = spell(c);
            sb.append(py != null && py.length() > 0 ? py.charAt(0) : c);
        }
        return sb.toString();
    }

    /** Sets the recipient's pinyin from its name. */
    public static void converterToSpell(Context context, Recipient recipient) {
        if (recipient != null) {
            recipient.setPinyin(converterToSpell(context, recipient.getName()));
        }
    }

    /** Sets the contact's pinyin and first letters from its name. */
    public static void converterToSpell(Context context, ContactDataItem item) {
        if (item != null && item.getName() != null) {
            item.setPinyin(converterToSpell(context, item.getName()));
            item.setFirstLetters(converterToFirstSpell(context, item.getName()));
        }
    }
}
