/*
 * Declares the calls a presenter makes on a slide view: setting and showing image, video, audio
 * and text parts, and starting, pausing, stopping or seeking playback. MessageListItem implements
 * it and acts only on still pictures (setImage and setVideoThumbnail) and on reset; its other
 * methods do nothing.
 */
package com.nordelor.coolsms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * A view that shows one MMS slide: image, video, audio and text parts, driven by the presenters.
 */
public interface MediaView2 extends Resettable {

    void setImage(String name, Bitmap bitmap);

    /**
     * MessageListItem ignores the extras map and forwards to the two-argument form.
     */
    void setImage(String name, Bitmap bitmap, Map<?, ?> extras);

    void setImageSize(Map<?, ?> extras);

    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void setVideo(String name, Uri video, Map<?, ?> extras);

    void setVideoThumbnail(String name, Bitmap bitmap);

    void setVideoVisibility(boolean visible);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void seekVideo(int seekTo);

    void setAudio(Uri audio, String name, Map<?, ?> extras);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setMmsLoadingImage(int first, int second);
}
