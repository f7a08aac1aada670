package com.nordelor.coolsms.ui.uiutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the store may keep and share: the cached first pages of the store lists (filled by
 * TaskDispatcher), whether files may be cached or downloaded to external storage, and the share
 * sheet for store items.
 */
public class DownloadSwitch {

    private static final HashMap<String, ArrayList> caches = new HashMap<String, ArrayList>();

    /** The cached list under key ("themeRootListCache", "stickerRootListCache"), or null. */
    public static synchronized ArrayList getCache(String key) {
        return caches.get(key);
    }

    public static synchronized void putCache(String key, ArrayList list) {
        caches.put(key, list);
    }

    private static boolean storageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded store data may be kept on external storage. */
    public static boolean isCacheEnabled() {
        return storageWritable();
    }

    /** Downloaded images may be written to external storage. */
    public static boolean isDownloadEnabled() {
        return storageWritable();
    }

    /** Opens the share sheet with a link; market:// links become web links. */
    public static void share(Activity activity, String text) {
        if (text != null) {
            text = text.replace("market://details?", "https://play.google.com/store/apps/details?");
        }
        shareText(activity, text);
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            // no app can share text
        }
    }
}
