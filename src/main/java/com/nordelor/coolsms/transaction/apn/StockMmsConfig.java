package com.nordelor.coolsms.transaction.apn;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.nordelor.coolsms.MmsApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP settings of the phone's stock messaging app (its res/xml/mms_config.xml), read once;
 * defaults apply when that app is not there.
 */
public class StockMmsConfig {
    private static final String STOCK_PACKAGE = "com.android.mms";
    private static StockMmsConfig instance;

    private final Map<String, String> values = new HashMap<String, String>();

    private StockMmsConfig(Context context) {
        try {
            Context stock = context.createPackageContext(STOCK_PACKAGE, 0);
            Resources res = stock.getResources();
            int id = res.getIdentifier("mms_config", "xml", STOCK_PACKAGE);
            if (id != 0) {
                XmlResourceParser parser = res.getXml(id);
                try {
                    int event;
                    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                            String name = parser.getAttributeValue(null, "name");
                            if (name != null && parser.next() == XmlPullParser.TEXT) {
                                values.put(name, parser.getText());
                            }
                        }
                    }
                } finally {
                    parser.close();
                }
            }
        } catch (Exception e) {
            // no stock app: defaults
        }
    }

    public static synchronized StockMmsConfig getInstance() {
        if (instance == null) {
            instance = new StockMmsConfig(MmsApp.getApplication());
        }
        return instance;
    }

    private String get(String name, String defaultValue) {
        String v = values.get(name);
        return v != null ? v : defaultValue;
    }

    public String getUserAgent() {
        return get("userAgent", "Android-Mms/2.0");
    }

    public String getUaProfHeader() {
        return get("uaProfTagName", "x-wap-profile");
    }

    public String getUaProfUrl() {
        return get("uaProfUrl", null);
    }

    public String getLine1Node() {
        return get("httpParams", null);
    }

    public String getLine1Key() {
        return get("httpParamsLine1Key", null);
    }
}
