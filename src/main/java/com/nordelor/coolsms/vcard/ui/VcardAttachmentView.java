/*
 * A LinearLayout that fulfils the MediaView2 contract for vCard attachments. Every media, text and
 * visibility method has an empty body, so calls made through MediaView2 leave the view exactly as
 * inflated. Its only work is finding the name TextView once inflation finishes.
 */
package com.nordelor.coolsms.vcard.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.MediaView2;

import java.util.Map;

public class VcardAttachmentView extends LinearLayout implements MediaView2{

    private TextView nameView;

    public VcardAttachmentView(Context context){
        super(context);
    }

    public VcardAttachmentView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The lookup runs before super.onFinishInflate and yields null if the inflated layout has
        // no child with the id name.
        nameView = (TextView) findViewById(R.id.name);

        super.onFinishInflate();
    }

    public void setFile(Uri uri, String name, Map mmsInfo){
    	
    }
    
	@Override
	public void setImage(String path, Bitmap bitmap) {
		
	}

	@Override
	public void setImage(String path, Bitmap bitmap, Map mmsInfo) {
		
	}

	@Override
	public void setImageVisibility(boolean visible) {
		
	}

	public void setVideo(String name, Uri uri) {
		
	}

	@Override
	public void setVideoThumbnail(String name, Bitmap bitmap) {
		
	}

	@Override
	public void setVideo(String name, Uri uri, Map mmsInfo) {
		
	}

	@Override
	public void setVideoVisibility(boolean visible) {
		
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
	public void seekVideo(int seekTo) {
		
	}

	@Override
	public void setAudio(Uri audio, String name, Map mmsInfo) {
		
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
	public void seekAudio(int seekTo) {
		
	}

	@Override
	public void setText(String name, String text) {
		
	}

	@Override
	public void setTextVisibility(boolean visible) {
		
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void setImageSize(Map mmsInfo) {
		
	}

	/**
	 * This boolean overload is separate from View.setVisibility(int), and its empty body leaves
	 * the view's visibility unchanged.
	 */
	public void setVisibility(boolean visible) {
		
	}

	@Override
	public void setMmsLoadingImage(int drawableid, int gravity) {
		
	}

	@Override
	public void setImageRegionFit(String fit) {
		
	}

}
