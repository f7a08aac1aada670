/*
 * Shows a video attachment as a rounded-corner thumbnail with file size and file name texts. Of
 * the MediaView2 methods, only the video setters, setVideoThumbnail and setImageSize change the
 * view; the rest have empty bodies. Thumbnails come from the frame at time zero through
 * MediaMetadataRetriever, with a bundled missing-thumbnail drawable as the fallback. The child
 * views are looked up in onFinishInflate, so the setters work only after the view is inflated from
 * a layout holding those ids.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.BitmapUtil;

import java.lang.reflect.Method;
import java.util.Map;

public class VideoAttachmentView extends LinearLayout implements MediaView2{

	private ImageView thumbnailView;
	private TextView fileSizeView;
	private TextView fileNameView;
	/**
	 * Kept for createVideoThumbnail, which needs a Context to open the video Uri.
	 */
	private Context context;
	
	@Override
	protected void onFinishInflate() {
		// The child lookups happen only here, so these fields stay null for a view built in code
		// without inflation.
		thumbnailView = (ImageView)findViewById(R.id.video_thumbnail);
		fileSizeView = (TextView)findViewById(R.id.file_size);
		fileNameView = (TextView)findViewById(R.id.file_name);
	}
	
	public VideoAttachmentView(Context context) {
		super(context);
		this.context = context;
	}
	
	public VideoAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void setImage(String contentType, Bitmap bitmap) {
		
	}

	@Override
	public void setImage(String name, Bitmap bitmap, Map extraInfo) {
		
	}

	@Override
	public void setImageVisibility(boolean visible) {
		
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
	public void setAudio(Uri audio, String name, Map extraInfo) {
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

	public void setVideo(String name, Uri video) {
		// Falls back to the bundled drawable when no frame can be read, then rounds the corners
		// with radius 20 before display.
		Bitmap bitmap = createVideoThumbnail(context, video);
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
		}
		bitmap = BitmapUtil.roundCorners(bitmap, 20);
		thumbnailView.setImageBitmap(bitmap);
	}

	@Override
	public void setVideoVisibility(boolean visible) {
	}

	@Override
	public void setText(String text, String contentType) {
	}

	@Override
	public void setTextVisibility(boolean visible) {
	}

	@Override
	public void reset() {
	}
	
	/** 
	* 使用反射获取bitmap
	* @param retriever
	* @return the bitmap or null
	*/
	public static Bitmap getFrameAtTime(MediaMetadataRetriever retriever) {
		Bitmap bitmap = null;
		try {
			Class eMediaMetadataRetriever = Class
	                   .forName("android.media.MediaMetadataRetriever");
			// Finds the getFrameAtTime(long, int) overload by reflection and invokes it with time
			// 0 and option 0. Any failure, such as a missing method or a non-Bitmap result, is
			// swallowed and leaves the result null.
			Method getFrameAtTime = eMediaMetadataRetriever.getMethod("getFrameAtTime", 
					new Class[] {long.class, int.class});
			
			Object obj = getFrameAtTime.invoke(retriever, 0, 0);
			bitmap = (Bitmap) obj;
		} catch (Exception e) {
		}
		
		return bitmap;
	}
	
	/**
	 * 通过视频Uri获取bitmap
	 * @param context
	 * @param uri
	 * @return
	 */
	public static Bitmap createVideoThumbnail(Context context, Uri uri) {
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    // A RuntimeException from setDataSource, such as for an unreadable Uri, or a
	    // NoSuchMethodError leaves the result null. The finally block releases the retriever on
	    // every path and ignores errors from release.
	    try {
	        retriever.setDataSource(context,uri);
	        bitmap = getFrameAtTime(retriever);
	    } catch (RuntimeException ex) {
	        // Assume this is a corrupt video file.
	    	
	    } catch (NoSuchMethodError e) {
	    	
	    } finally {
	        try {
	            retriever.release();
	        } catch (RuntimeException | java.io.IOException ex) {
	            // Ignore failures while cleaning up.
	        }
	    }
	    return bitmap;
	}

	public void setFile(Uri fileUri, String filename, Map extras) {
	}

	@Override
	public void setImageRegionFit(String fit) {
	}

	@Override
	public void setVideo(String name, Uri video, Map extras) {
		// Extracts the thumbnail first, then copies the filesize and filename values from extras;
		// extras must be non-null, and each value is cast to String.
		setVideo(name, video);
		fileSizeView.setText((String)extras.get("filesize"));
		fileNameView.setText((String)extras.get("filename"));
	}

	@Override
	public void setVideoThumbnail(String name, Bitmap bitmap) {
		// Applies the same fallback and rounding as setVideo, but to a bitmap the caller already
		// has, so no retriever runs.
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
		}
		bitmap = BitmapUtil.roundCorners(bitmap, 20);
		thumbnailView.setImageBitmap(bitmap);		
	}

	@Override
	public void setImageSize(Map extras) {
		// Fills only the size and name texts, from the same extras keys setVideo uses; the
		// thumbnail is left as it is.
		fileSizeView.setText((String)extras.get("filesize"));
		fileNameView.setText((String)extras.get("filename"));
	}

	@Override
	public void setMmsLoadingImage(int total, int current) {
		
	}

	public void setVisibility(boolean visiable) {
		
	}
}
