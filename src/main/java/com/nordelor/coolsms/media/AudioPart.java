/*
 * An "audio" item that stores its name in extras.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.net.Uri;

/**
 * The sound of a slide.
 */
public class AudioPart extends MediaModel {

    public AudioPart(Context context, Uri uri, int partId) {
        this(context, null, null, uri, partId);
    }

    public AudioPart(Context context, String tag, String src, Uri uri, int partId) {
        super(context, "audio", tag, src, uri, partId);
        // Runs first so getName sees the name read from the URI instead of falling back to src.
        initFromUri();
        extras.put("filename", getName());
    }
}
