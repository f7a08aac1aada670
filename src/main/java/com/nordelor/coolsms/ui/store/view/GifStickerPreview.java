/*
 * Shows an animated GIF in a floating window just above an anchor view, with an arrow pointing
 * down at the anchor. Each showPreview overload works the same way. It measures the anchor on
 * screen and picks a horizontal offset by orientation. It then loads a GifDrawable from a content
 * Uri, a file or a raw resource, sets it on the GifImageView, places the arrow and shows the
 * inflated layout at that spot. The field initializers run after super(context) and before
 * initView, so screen width and orientation are read once, when the preview is constructed.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.DensityUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifStickerPreview extends FloatWindow {

	private GifImageView gifView;
	/**
	 * Read once, so a later rotation or display change is not reflected in the right-edge test of
	 * setArrowPosition.
	 */
	private int screenWidth = screenWidth();
	/**
	 * 135dp converted to pixels; it serves both as the popup width in the right-edge test and,
	 * through offsetY, as the vertical lift above the anchor.
	 */
	private final int popupWidth = DensityUtil.dip2px(getContext(), 135.0F);
	/**
	 * Captured at construction, so every showPreview call uses the orientation the preview was
	 * created in.
	 */
	private int orientation = context.getResources().getConfiguration().orientation;
	private final int offsetY = popupWidth;
	private ProgressBar progressBar;
	private View layoutView;
	private RelativeLayout.LayoutParams arrowParams;

	public GifStickerPreview(Context context) {
		super(context);
		initView();
	}

	/**
	 * 显示gif预览
	 * 
	 * @param uri
	 * @param anchor
	 */
	public void showPreview(Uri uri, View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int width = anchor.getWidth();
		int cropW = 0;
		int l = 0;
		// Portrait example: an anchor 100px wide at x=20 gives cropW=20 and l=0, which selects the
		// left-aligned arrow in setArrowPosition; in landscape the same anchor gives cropW=16 and
		// l=36.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			cropW = width / 5;
			l = location[0] - cropW;
		} else {
			cropW = width / 6;
			l = location[0] + cropW;
		}

		// The popup top sits offsetY pixels above the anchor top; with a 405px offset and an
		// anchor at y=500, t=95.
		int t = location[1] - offsetY;

		// loadGif returns null on any failure, and setGif then sets a null drawable, so the window
		// still opens but shows no animation.
		GifDrawable gifDrawable = loadGif(uri);

		setGif(gifDrawable);
		setArrowPosition(l, cropW, width);
		show(layoutView, l, t);
	}

	/**
	 * 显示gif预览
	 * 
	 * @param file
	 * @param anchor
	 */
	public void showPreview(File file, View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int width = anchor.getWidth();
		int cropW = 0;
		int l = 0;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			cropW = width / 5;
			l = location[0] - cropW;
		} else {
			cropW = width / 6;
			l = location[0] + cropW;
		}

		int t = location[1] - offsetY;

		// Placement is identical to the Uri overload; only the GIF source differs.
		GifDrawable gifDrawable = loadGif(file);

		setGif(gifDrawable);
		setArrowPosition(l, cropW, width);
		show(layoutView, l, t);
	}

	/**
	 * 显示gif预览
	 * 
	 * @param res
	 * @param id
	 * @param anchor
	 */
	public void showPreview(Resources res, int id, View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int width = anchor.getWidth();
		int cropW = 0;
		int l = 0;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			cropW = width / 5;
			l = location[0] - cropW;
		} else {
			cropW = width / 6;
			l = location[0] + cropW;
		}

		int t = location[1] - offsetY;

		// Loads the GIF from a raw resource id through the given Resources; failures yield null as
		// in the other overloads.
		GifDrawable gifDrawable = loadGif(res, id);

		setGif(gifDrawable);
		setArrowPosition(l, cropW, width);
		show(layoutView, l, t);
	}

	/**
	 * Places the arrow below the content view using the same l and cropW as the window. A window
	 * at or past the left edge gets the arrow at cropW from the content's left side. A window
	 * reaching the right edge gets it at cropW from the right side. Otherwise it is centered.
	 * Example: screenWidth 1080, popupWidth 405, l=700 gives 1110 >= 1080, so the right rule
	 * applies.
	 */
	private void setArrowPosition(int l, int cropW, int w) {

		// Fresh params on each call, so alignment rules added for an earlier anchor (say
		// ALIGN_LEFT) do not carry into the next placement.
		arrowParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowParams.addRule(RelativeLayout.BELOW, R.id.content);
		arrowParams.topMargin = 9;
		
		// 边框
		if (l <= 0) {
			// left
			arrowParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.content);
			arrowParams.leftMargin = cropW;
		} else if (l + popupWidth + 5 >= screenWidth) {
			// right
			arrowParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.content);
			arrowParams.rightMargin = cropW;
		} else {
			// center
			int centerHorizontal = RelativeLayout.CENTER_HORIZONTAL;
			arrowParams.addRule(centerHorizontal, RelativeLayout.TRUE);

		}
		layoutView.findViewById(R.id.arrow).setLayoutParams(arrowParams);

	}
	
	public void setGif(GifDrawable gifDrawable){
		gifView.setImageDrawable(gifDrawable);
	}

	/**
	 * Opens the Uri through the ContentResolver and decodes it. Returns null when opening fails,
	 * decoding throws or memory runs out.
	 */
	public GifDrawable loadGif(Uri uri) {

		GifDrawable gifDrawable = null;
		InputStream is = null;
		try {
			ContentResolver cr = getContext().getContentResolver();
			is = cr.openInputStream(uri);

			gifDrawable = new GifDrawable(is);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		} finally {
			// On success the drawable keeps reading frames from the stream, so only close on failure.
			if (gifDrawable == null && is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return gifDrawable;
	}

	/**
	 * Returns null instead of throwing when the file can't be decoded or memory runs out.
	 */
	public GifDrawable loadGif(File file) {
		GifDrawable gifDrawable = null;
		try {
			gifDrawable = new GifDrawable(file);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		return gifDrawable;
	}

	/**
	 * Same null-on-failure rule as the other loaders, for a raw resource.
	 */
	public GifDrawable loadGif(Resources res, int id) {
		GifDrawable gifDrawable = null;
		try {
			gifDrawable = new GifDrawable(res, id);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		return gifDrawable;
	}

	/**
	 * The null check makes this run only once, so the view references stay tied to a single
	 * inflated layout.
	 */
	private void initView() {
		if(layoutView == null){
			layoutView = LayoutInflater.from(getContext()).inflate(R.layout.gif_sticker_preiview_layout,
					null);
			progressBar = (ProgressBar) layoutView.findViewById(R.id.progress);
			gifView = (GifImageView) layoutView.findViewById(R.id.gifview);
		}

	}

	/**
	 * Width in pixels of the default display at the moment of the call.
	 */
	private int screenWidth() {
		WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

}
