/*
 * Parses the system APN XML once and caches the list for the rest of the process, so later calls
 * return the same list. Only apn elements that have an mmsc and a type naming mms or a wildcard,
 * or no type at all, are kept, each with its proxy and port as an ApnSetting.
 */
package com.nordelor.coolsms.transaction.apn;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the MMS-capable entries of the system APN list (etc/apns-conf.xml).
 */
final class ApnConfReader {
    /** One MMS APN of the list. */
    static final class Entry {
        String carrier;
        String apn;
        String numeric;
        ApnSetting setting;
    }

    /**
     * Cached after the first call even if it is empty or only partly read; the synchronized read
     * guards it.
     */
    private static List<Entry> entries;

    private ApnConfReader() {
    }

    static synchronized List<Entry> read() {
        if (entries != null) {
            return entries;
        }
        // Assigned before reading, so a missing or broken file is not read again.
        entries = new ArrayList<Entry>();
        File file = new File(Environment.getRootDirectory(), "etc/apns-conf.xml");
        if (!file.exists()) {
            return entries;
        }
        Reader reader = null;
        try {
            reader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only start tags named apn are read; the data comes from their attributes, not
                // from child content.
                if (event != XmlPullParser.START_TAG || !"apn".equals(parser.getName())) {
                    continue;
                }
                String type = parser.getAttributeValue(null, "type");
                String mmsc = parser.getAttributeValue(null, "mmsc");
                // With an mmsc, type "default,supl" is skipped while "default,mms" or no type is
                // kept; an empty mmsc is always skipped.
                if (TextUtils.isEmpty(mmsc) || (type != null && !type.contains("mms") && !type.contains("*"))) {
                    continue;
                }
                Entry e = new Entry();
                e.carrier = parser.getAttributeValue(null, "carrier");
                e.apn = parser.getAttributeValue(null, "apn");
                // mcc and mnc are joined as text, so 310 and 260 give 310260.
                e.numeric = parser.getAttributeValue(null, "mcc") + parser.getAttributeValue(null, "mnc");
                e.setting = new ApnSetting(mmsc, parser.getAttributeValue(null, "mmsproxy"),
                        parser.getAttributeValue(null, "mmsport"));
                entries.add(e);
            }
        } catch (Exception e) {
            // unreadable list: what was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return entries;
    }
}
