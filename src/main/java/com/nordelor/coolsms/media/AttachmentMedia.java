/*
 * A "file" item whose name and size, read from its URI, go into extras for display.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.net.Uri;

/**
 * Any other file attached to a slide.
 */
public class AttachmentMedia extends MediaModel {

    public AttachmentMedia(Context context, Uri uri, int partId) {
        this(context, null, null, uri, partId);
    }

    public AttachmentMedia(Context context, String tag, String src, Uri uri, int partId) {
        super(context, "file", tag, src, uri, partId);
        initFromUri();
        extras.put("filename", getName());
        // Whole kilobytes by integer division: 1500 bytes shows "1 K", anything under 1024 shows
        // "0 K".
        extras.put("filesize", getSize() / 1024 + " K");
    }
}
