/*
 * A click listener opens a slide's media in any app that handles its content type, keeping the
 * context and part it was built with.
 */
package com.nordelor.coolsms.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.nordelor.coolsms.media.MediaModel;

/**
 * Image helpers of the slideshow views.
 */
public class ImageUtil {

    /** Opens the image of a slide in the viewer app. */
    public static class ImageClickListener implements View.OnClickListener {
        private final Context context;
        private final MediaModel part;

        public ImageClickListener(Context context, MediaModel part) {
            this.context = context;
            this.part = part;
        }

        @Override
        public void onClick(View v) {
            // A missing part or URI makes the click do nothing.
            if (part == null || part.getUri() == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(part.getUri(), part.getContentType());
            // The read grant lets the viewer app open the part's URI; the new-task flag is needed
            // when the context is not an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Loger.w("ImageUtil", "no viewer for " + part.getContentType());
            }
        }
    }
}
