/*
 * Shows an attachment as a file row with a file name, a size text and a fixed icon, all filled in
 * by setAudio() from the extras map. Every other MediaView2 method here is empty, including
 * setFile(), so image, text, video and playback calls leave the view unchanged.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;

import java.util.Map;

public class FileAttachmentView extends LinearLayout implements MediaView2 {

    private TextView fileNameView;
    private TextView fileSizeView;
    private ImageView fileIconView;

    public FileAttachmentView(Context context) {
        super(context);
    }

    public FileAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the three child views; setAudio() uses them without null checks, so it is valid
     * only after inflation.
     */
    @Override
    protected void onFinishInflate() {
        fileNameView = (TextView)findViewById(R.id.file_name);
        fileSizeView = (TextView)findViewById(R.id.file_size);
        fileIconView = (ImageView)findViewById(R.id.file_view);
    }

    public void setFile(Uri uri, String name, Map<?, ?> extras) {
    }

    /**
     * Reads the "filename" and "filesize" entries as Strings. extras must be non-null; a missing
     * key shows empty text, and a non-String value throws ClassCastException. The icon is the
     * vCard drawable whatever the file type.
     */
    @Override
    public void setAudio(Uri uri, String name, Map<?, ?> extras) {
        String path = (String)extras.get("filename");
        fileNameView.setText(path);
        String strSize = (String)extras.get("filesize");
        fileSizeView.setText(strSize);

        fileIconView.setImageResource(R.drawable.ic_mms_vcard);
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {
    }

    @Override
    public void setImage(String name, Bitmap bitmap, Map<?, ?> extras) {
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
    public void setVideoThumbnail(String name, Bitmap bitmap) {
    }

    @Override
    public void setVideoVisibility(boolean visible) {
    }
    @Override
    public void setMmsLoadingImage(int i,int j){}

    /**
     * This boolean overload does nothing; visibility is changed only through the inherited
     * setVisibility(int).
     */
    public void setVisibility(boolean visible) {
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
    public void setImageSize(Map<?, ?> extras) {
    }

    @Override
    public void reset() {
    }
}
