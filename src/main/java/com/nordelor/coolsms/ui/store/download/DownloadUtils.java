package com.nordelor.coolsms.ui.store.download;

import android.net.Uri;

/**
 * Reads the chunk size (in KB) that a download URL names in its "size" query parameter.
 */
public class DownloadUtils {

    /** True when the URL carries a positive numeric "size" parameter. */
    public static boolean isValid(String url) {
        return parse(url) > 0;
    }

    /** The "size" parameter of the URL, or 0 when there is none. */
    public static int parse(String url) {
        if (url == null) {
            return 0;
        }
        try {
            String size = Uri.parse(url).getQueryParameter("size");
            return size == null ? 0 : Integer.parseInt(size);
        } catch (Exception e) {
            return 0;
        }
    }
}
