/*
 * An "image" item that, after reading its URI info, decodes only the picture's header to learn its
 * width and height.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image of a slide.
 */
public class ImagePart extends MessagePart {

    public ImagePart(Context context, Uri uri, int partId) {
        this(context, null, null, uri, partId);
    }

    public ImagePart(Context context, String tag, String src, Uri uri, int partId) {
        super(context, "image", tag, src, uri, partId);
        initFromUri();
        readBounds();
    }

    private void readBounds() {
        InputStream in = null;
        try {
            in = openInputStream();
            if (in != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes bounds only, so no pixel memory is taken even for a large photo.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                // When the stream cannot be decoded, BitmapFactory sets outWidth and outHeight to
                // -1 and those are kept; a null stream leaves both at 0.
                width = options.outWidth;
                height = options.outHeight;
            }
        } catch (IOException e) {
            // size unknown
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
