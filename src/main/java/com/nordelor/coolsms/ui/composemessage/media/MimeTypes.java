/*
 * Maps a file path's extension to a MIME type, checking a small built-in table first and then the
 * platform's MimeTypeMap.
 */
package com.nordelor.coolsms.ui.composemessage.media;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

public class MimeTypes {

    /**
     * Filled on the first lookup and kept for the life of the process.
     */
    private static HashMap typeMap = null;

    public static String getMimeType(String path) {
        String extension = null;
        if (path != null) {
            // With no dot, lastIndexOf returns -1 and substring(0) keeps the whole lowercased path
            // as the extension; "photo.JPG" gives "jpg".
            int i = path.lastIndexOf(".");
            String type = null;
            extension = path.substring(i + 1).toLowerCase();
            type = lookupMimeType(extension);
            // Used only for extensions the small table does not cover.
            if (type == null) {
                MimeTypeMap typeMapping = MimeTypeMap.getSingleton();
                type = typeMapping.getMimeTypeFromExtension(extension);
            }
            return type;
        }
        return null;
    }

    private static String lookupMimeType(String extension) {
        String type = null;
        initTypeMap();
        // The table is built before this check, and an empty extension returns null without a
        // lookup.
        if (extension == null || extension.length() <= 0) {
            return type;
        } else {
            type = (String) typeMap.get(extension);
            return type;
        }
    }

    private static void initTypeMap() {
        if (typeMap == null) {
            // 初始化
            typeMap = new HashMap();
            typeMap.put("amr", "audio/amr");
            typeMap.put("ogg", "audio/ogg");
            typeMap.put("jps", "image/jps");
        }
    }

}
