package com.nordelor.android.mms.util;

import android.content.Context;

/**
 * The application's thumbnail loader (MmsApp.getThumbnailManager()); the loading itself is
 * {@link com.nordelor.android.util.loader.ThumbnailManager}.
 */
public class ThumbnailManager extends com.nordelor.android.util.loader.ThumbnailManager {
    public ThumbnailManager(Context context) {
        super(context);
    }
}
