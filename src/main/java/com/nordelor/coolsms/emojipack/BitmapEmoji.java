/*
 * Emoji whose image lives in the assets of another installed package: resourcePath names that
 * package and the inherited assetPath names the file inside its assets. The image is decoded on
 * first request, cached in the inherited bitmap field and reused until it is recycled or replaced.
 */
package com.nordelor.coolsms.emojipack;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.emoji.Emoji;
import com.nordelor.coolsms.ui.ScaledBitmapDrawable;
import com.nordelor.coolsms.util.BitmapUtil;

import java.io.InputStream;

public class BitmapEmoji extends Emoji{
	private String resourcePath;
	
	public BitmapEmoji(){
		super();
	}
	
	public String getResourcePath() {
		return resourcePath;
	}
	
	
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	
	/**
	 * Recycles the cached image before taking the new one, so a bitmap that was passed in earlier
	 * must not be drawn afterwards.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (this.bitmap != null && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		this.bitmap = bitmap;
	}
	
	@Override
	public Drawable getDrawable(int width, int height) {
		return new ScaledBitmapDrawable(loadThumbBitmap(width, height));
	}
	
	@Override
	public Bitmap loadThumbBitmap(int width, int height) {
		// Loads only when nothing usable is cached; a failure to find the package, open the asset
		// or decode it is swallowed and leaves the field unchanged.
		if (bitmap == null || bitmap.isRecycled()) {
			if (assetPath == null) {
				return null;
			}
			Context ctx = MmsApp.getApplication();
			try {
				// 从资源包所在应用的assets中读取图片
				Resources resources = ctx.getPackageManager()
					.getResourcesForApplication(resourcePath);
				AssetManager assets = resources.getAssets();
				InputStream inStream = assets.open(assetPath);
				try {
					bitmap = BitmapUtil.decodeStream(inStream);
				} finally {
					inStream.close();
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}
}
