/*
 * Lays out one MMS slide as a vertical column of four children in fixed order: page number,
 * picture, a tappable play row, and text. All but the page number start hidden, and each appears
 * once its content is set. A presenter calls reset and then the MediaView2 setters for one slide,
 * so a reused view carries nothing over from the last one. Video and audio share the one play row
 * and the mediaUri and mediaType fields, so whichever is set last is what a tap plays. Playing
 * hands the media to another app through an ACTION_VIEW intent.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * One slide of an MMS in a list: page number, picture, the play row of its audio or video, and
 * its text.
 */
public class SlideView extends LinearLayout implements MediaView2 {

    private final TextView pageView;
    private final ImageView imageView;
    private final TextView mediaView;
    private final TextView textView;
    /**
     * Target and MIME type of the play row; while mediaUri is null, play does nothing.
     */
    private Uri mediaUri;
    private String mediaType;
    private boolean inINewRead;

    public SlideView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 8 dp in pixels, truncated: at density 2.0 the padding is 16 px, at 1.5 it is 12 px.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        pageView = new TextView(context);
        pageView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        imageView = new ImageView(context);
        // Lets the image view resize its height to the bitmap's aspect ratio within the full
        // width.
        imageView.setAdjustViewBounds(true);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mediaView = new TextView(context);
        mediaView.setVisibility(GONE);
        mediaView.setPadding(0, pad, 0, pad);
        mediaView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row has no player of its own; a tap hands mediaUri to another app.
                play();
            }
        });
        addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setVisibility(GONE);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIsInINewRead(boolean inINewRead) {
        this.inINewRead = inINewRead;
    }

    public void setTextSelectable(boolean selectable) {
        textView.setTextIsSelectable(selectable);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
        pageView.setTextColor(color);
        mediaView.setTextColor(color);
    }

    /** Fixes the regions to the sizes the SMIL layout gives (0 keeps the view's own size). */
    public void enableMMSConformanceMode(int textWidth, int textHeight, int imageWidth, int imageHeight) {
        // Both sides must be positive: a width of 320 with height 0 leaves the image view's layout
        // as it was. The new params replace the MATCH_PARENT and WRAP_CONTENT ones set in the
        // constructor.
        if (imageWidth > 0 && imageHeight > 0) {
            imageView.setLayoutParams(new LayoutParams(imageWidth, imageHeight));
        }
        if (textWidth > 0 && textHeight > 0) {
            textView.setLayoutParams(new LayoutParams(textWidth, textHeight));
        }
    }

    public void setViewPageNum(int page) {
        pageView.setText(String.valueOf(page));
    }

    public void setImgClickShowListener(OnClickListener listener) {
        imageView.setOnClickListener(listener);
        // A null listener also makes the picture non-clickable.
        imageView.setClickable(listener != null);
    }

    /** Releases the picture. */
    public void recycle() {
        Drawable d = imageView.getDrawable();
        // The view lets go of the drawable before its bitmap is recycled, so it never draws a
        // recycled bitmap.
        imageView.setImageDrawable(null);
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            ((BitmapDrawable) d).getBitmap().recycle();
        }
    }

    private void play() {
        if (mediaUri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(mediaUri, mediaType);
        // Lets the receiving app read a content URI that this app holds a grant for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // no player for this type
        }
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // A null bitmap hides the picture row.
        setImageVisibility(bitmap != null);
    }

    @Override
    public void setImage(String name, Bitmap bitmap, Map extras) {
        setImage(name, bitmap);
    }

    @Override
    public void setImageSize(Map extras) {
    }

    @Override
    public void setImageRegionFit(String fit) {
        // Only "fill" stretches the picture to the region; any other value, null included, scales
        // it whole and centered.
        imageView.setScaleType("fill".equals(fit) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageVisibility(boolean visible) {
        imageView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setVideo(String name, Uri video, Map extras) {
        mediaUri = video;
        mediaType = "video/*";
        // The play row reads as a play sign followed by the name, or the sign alone when there is
        // no name.
        mediaView.setText(TextUtils.isEmpty(name) ? "\u25B6" : "\u25B6 " + name);
        setVideoVisibility(true);
    }

    @Override
    public void setVideoThumbnail(String name, Bitmap bitmap) {
        setImage(name, bitmap);
    }

    @Override
    public void setVideoVisibility(boolean visible) {
        mediaView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void startVideo() {
        play();
    }

    @Override
    public void stopVideo() {
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void seekVideo(int seekTo) {
    }

    @Override
    public void setAudio(Uri audio, String name, Map extras) {
        mediaUri = audio;
        mediaType = "audio/*";
        mediaView.setText(TextUtils.isEmpty(name) ? "\u266B" : "\u266B " + name);
        mediaView.setVisibility(VISIBLE);
    }

    @Override
    public void startAudio() {
        play();
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void pauseAudio() {
    }

    @Override
    public void seekAudio(int seekTo) {
    }

    @Override
    public void setText(String name, String text) {
        textView.setText(text);
        // Null or empty text hides the text row.
        setTextVisibility(!TextUtils.isEmpty(text));
    }

    @Override
    public void setTextVisibility(boolean visible) {
        textView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setMmsLoadingImage(int first, int second) {
    }

    @Override
    public void reset() {
        imageView.setImageDrawable(null);
        imageView.setVisibility(GONE);
        mediaView.setVisibility(GONE);
        textView.setText(null);
        textView.setVisibility(GONE);
        // With no target, startVideo and startAudio do nothing until setVideo or setAudio runs
        // again; the page number and text colors are kept.
        mediaUri = null;
        mediaType = null;
    }
}
