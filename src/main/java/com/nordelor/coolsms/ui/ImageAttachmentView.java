/*
 * Shows an image attachment with a size caption. setImage() draws the bitmap or a placeholder.
 * setImageSize() and the extras overload of setImage() fill the caption from the "filesize" entry.
 * reset() clears the image. The other MediaView2 methods are empty.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;

import java.util.Map;

public class ImageAttachmentView extends LinearLayout implements MediaView2 {

    private TextView fileSizeView;

    private ImageView imageContentView;

    public ImageAttachmentView(Context context) {
        super(context);
    }

    public ImageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The setters below use these two views without null checks, so they are valid only after
     * inflation.
     */
    @Override
    protected void onFinishInflate() {

        imageContentView = (ImageView)findViewById(R.id.image_content);
        fileSizeView = (TextView)findViewById(R.id.file_size);
    }

    /**
     * Draws the image first and then the size caption. extras must be non-null, and its "filesize"
     * value must be a String or null.
     */
    @Override
    public void setImage(String name, Bitmap bitmap, Map<?, ?> extras) {
        setImage(name, bitmap);

        String strSize = (String)extras.get("filesize");
        fileSizeView.setText(strSize);
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {
        // A null bitmap is replaced by the missing-thumbnail resource, which is decoded again on
        // each such call.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
        }
        imageContentView.setImageBitmap(bitmap);
    }
    
    @Override
    public void setImageSize(Map<?, ?> extras) {
        String strSize = (String)extras.get("filesize");
        fileSizeView.setText(strSize);
    }

    @Override
    public void reset() {
        imageContentView.setImageDrawable(null);
    }

    @Override
    public void setImageRegionFit(String fit) {
    }

    @Override
    public void setImageVisibility(boolean visible) {
    }

    @Override
    public void setText(String name, String text) {
    }

    @Override
    public void setTextVisibility(boolean visible) {
    }

    @Override
    public void setVideo(String name, Uri uri, Map<?, ?> extras) {
    }

    public void setVideo(String name, Uri uri) {
    }

    @Override
    public void setVideoVisibility(boolean visible) {
    }

    /**
     * Maps true to VISIBLE and false to GONE, so a hidden view takes no layout space.
     */
    public void setVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        setVisibility(visibility);
    }

    @Override
    public void startVideo() {
    }

    @Override
    public void stopVideo() {
    }
    @Override
    public void pauseVideo() {
    }
    
    @Override
    public void seekVideo(int time) {
    }
    
    @Override
    public void startAudio() {
    }

    @Override
    public void stopAudio() {
    }
    
    @Override
    public void pauseAudio() {
    }
    
    @Override
    public void seekAudio(int time) {
    }
    
    @Override
    public void setAudio(Uri uri, String name, Map<?, ?> extras) {
    }
    
    @Override
    public void setVideoThumbnail(String name, Bitmap bitmap) {
    }
	public void setFile(Uri uri, String name, Map<?, ?> extras) {
	}
	@Override
	public void setMmsLoadingImage(int i,int j) {
	}
}
