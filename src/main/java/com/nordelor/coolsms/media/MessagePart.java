/*
 * Adds width and height to a media item and starts or cancels thumbnail loads. Images get their
 * size from their subclass, videos from createVideo's metadata read, and other items keep 0 until
 * setSize. One LoadFuture is kept so a later cancel can stop the most recent load.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.nordelor.android.util.loader.LoadFuture;
import com.nordelor.android.util.loader.PresentationParams;
import com.nordelor.android.util.loader.ThumbnailManager;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.source.DataSource;

import java.io.IOException;

/**
 * A media item that takes room on the slide (image, video, text): it has a width and a height,
 * and images and videos load a thumbnail.
 */
public class MessagePart extends MediaModel {
    protected int width;
    protected int height;
    /**
     * Only the last started load; starting another replaces this handle without cancelling the
     * earlier one.
     */
    private LoadFuture thumbnailLoad;

    public MessagePart(Context context, String type, String tag, String src, Uri uri, int partId) {
        super(context, type, tag, src, uri, partId);
    }

    public MessagePart(Context context, String type, String tag, String src, DataSource dataSource,
            int partId) throws IOException {
        super(context, type, tag, src, dataSource, partId);
    }

    public MessagePart(Context context, String type, String contentType, String src, byte[] data, int partId) {
        super(context, type, contentType, src, data, partId);
    }

    /** A video item read from its URI. */
    public static MessagePart createVideo(Context context, Uri uri, int partId) {
        MessagePart part = new MessagePart(context, "video", null, null, uri, partId);
        // Fills name, size and type before the metadata read, so they are set even when metadata
        // cannot be read.
        part.initFromUri();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // A missing value gives 0; a non-numeric one throws and is caught, so width may
            // already be set while height stays 0.
            part.width = w == null ? 0 : Integer.parseInt(w);
            part.height = h == null ? 0 : Integer.parseInt(h);
        } catch (Exception e) {
            // size unknown
        } finally {
            try {
                // Released in finally so the retriever is freed even after a failed read.
                retriever.release();
            } catch (Exception e) {
                // ignored
            }
        }
        return part;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Starts loading the thumbnail; the result goes to the callback. */
    public LoadFuture loadThumbnail(PresentationParams<ThumbnailManager.LoadedImage> callback) {
        // The result reaches the callback; the returned future is only for cancelling.
        thumbnailLoad = MmsApp.getMmsApp().getThumbnailManager().getThumbnail(uri, isVideo(), callback);
        return thumbnailLoad;
    }

    public void cancelThumbnailLoading() {
        if (thumbnailLoad != null) {
            thumbnailLoad.cancel();
            // Cleared so a second cancel does nothing.
            thumbnailLoad = null;
        }
    }
}
