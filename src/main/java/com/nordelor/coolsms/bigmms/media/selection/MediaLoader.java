/*
 * A CursorLoader that queries MediaStore's external video table when given MEDIA_TYPE_VIDEO and
 * the external image table for any other value, sorted by modification date with the newest first.
 * SelectionManager reads the columns of both projections by name.
 */
package com.nordelor.coolsms.bigmms.media.selection;

import android.content.Context;
import android.content.CursorLoader;
import android.provider.MediaStore;

/**
 * Loads the device's images (media type 110) or videos (120) from MediaStore, newest first.
 */
public class MediaLoader extends CursorLoader {

    public static final int MEDIA_TYPE_VIDEO = 120;

    private static final String[] PROJECTION = new String[] {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE };

    /**
     * Same as PROJECTION plus DURATION, which SelectionManager.setVideoCursor copies into
     * FileInfo.duration.
     */
    private static final String[] VIDEO_PROJECTION = new String[] {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DURATION };

    public MediaLoader(Context context, int mediaType) {
        super(context);
        if (mediaType == MEDIA_TYPE_VIDEO) {
            setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            setProjection(VIDEO_PROJECTION);
        } else {
            setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            setProjection(PROJECTION);
        }
        // This newest-first order is why SelectionManager's folder groups come out ordered by
        // their newest file.
        setSortOrder(MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
    }
}
