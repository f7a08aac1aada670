/*
 * Holds static configuration for the app: server URLs, theme category identifiers, paging and
 * display defaults, and the version code and name. The uid and svn numbers are read from raw
 * resources, parsed as integers and cached after the first success. A failed read returns a fixed
 * fallback without caching it, so the next call tries again. isSpecialUid compares the uid against
 * three fixed values.
 */
package com.nordelor.coolsms.settings;

import android.content.res.Resources;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;

import java.io.InputStream;

public class AppConfig {
    public static final String PACKAGE_NAME = com.nordelor.coolsms.AppConstants.basePackage;
    public static String checkUpdateUrl = "http://api.example:8888/versions/check?";

    public static String themeInterfaceUrl = "http://cdn.example:8080/CountryInterface/Interface3.aspx?";

    public static String hotThemeDownloadUrl = "http://cdn.example:8080/CountryInterface/hotthemedownload";

    public static String hotThemeTypeId = "348";
    public static String newThemeTypeId = "347";
    public static String featuredThemeTypeId = "349";

    public static String bannerUrl = "http://cdn.example:8080/CountryInterface/downBanner";

    public static String stickerBannerUrl = "http://cdn.example:8080/CountryInterface/stickerbanner";

    public static String themeCategoryId = "18";

    /** Where EmojiPluginDownloader fetches the emoji plug-in (the second one in China). */
    public static String emojiPluginUrl = "http://downloads.example/soft/sms/plugin/emoji/emoji.plugin";
    public static String emojiPluginChinaUrl = "http://cn.downloads.example/soft/sms/plugin/emoji/emoji.plugin";

    public static int modeOne = 1;
    public static int modeTwo = 2;

    public static int pageSize = 262;
    public static String hexColor = "0x0106";

    public static int maxRetries = 4;

    public static int maxThreads = 4;

    public static int fontSize = 14;

    public static int iconSize = 11;

    public static int layoutMode = 1;

    public static int sortMode = 1;

    public static int pageLimit = 6;

    public static int displayMode = 1;

    /**
     * Fixed at 20; getAppVersionCodeString returns the same number as text.
     */
    public static int getAppVersionCode() {
        return 20;
    }

    public static String getAppVersionCodeString() {
        return String.valueOf(getAppVersionCode());
    }

    public static String getAppVersionName() {
        return "1.09";
    }

    /**
     * -1 marks the uid as not yet read.
     */
    private static int cachedUid = -1;
    public static String getUidString() {
        return Integer.toString(getUid());
    }
    public static int getUid() {
        if (cachedUid == -1) {
            try {
                Resources res = MmsApp.getMmsApp().getResources();
                InputStream inputStream = res.openRawResource(R.raw.uid);

                // The buffer is sized by available() and filled by one read, so the resource must
                // be small and hold just an integer with no surrounding whitespace; a trailing
                // newline makes parseInt throw and the fallback is used.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                String filename = new String(buffer);
                cachedUid = Integer.parseInt(filename);
            } catch (Exception ex) {
                // Returning here leaves cachedUid at -1, so each later call reads the resource
                // again.
                return 101;
            }
        }
        return cachedUid;
    }

    private static int cachedSvn = -1;
    public static String getSvnString() {
        return Integer.toString(getSvn());
    }
    public static int getSvn() {
        if (cachedSvn == -1) {
            try {
                Resources res = MmsApp.getMmsApp().getResources();
                InputStream inputStream = res.openRawResource(R.raw.svn);

                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                String filename = new String(buffer);
                cachedSvn = Integer.parseInt(filename);
            } catch (Exception ex) {
                // As with the uid, the 0 fallback is not cached.
                return 0;
            }
        }
        return cachedSvn;
    }

    /**
     * getUid may run up to three times, but after a successful read each call is served from the
     * cache; when the resource can't be read, the fallback 101 counts as special.
     */
    public static boolean isSpecialUid(){
        return AppConfig.getUid() == 101 || AppConfig.getUid() == 300 || AppConfig.getUid() == 280;
    }
}
