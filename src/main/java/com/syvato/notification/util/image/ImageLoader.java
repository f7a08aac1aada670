/*
 * Loads an image URL into a Bitmap on a new thread per call and reports the result through a
 * callback. The callbacks of a started load run on that worker thread, not on the caller's thread.
 * A null context or an empty URL calls onFail at once on the caller's thread, and a null callback
 * simply drops the result.
 */
package com.syvato.notification.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evrotia.commerce.ad.manager.AdImageManager;
import com.evrotia.commerce.utils.ImageUtils;
import com.evrotia.commerce.utils.NetworkUtils;

public class ImageLoader
{
	public static interface ImageLoadCallback
	{
		public void onSuccess(final String imageUrl, final Bitmap bitmap);
		public void onFail(final String imageUrl, final String errorMessage);
	}
	
	public static void load(final Context context, final String imageUrl, final ImageLoadCallback callback)
	{
		if (context != null && !TextUtils.isEmpty(imageUrl))
		{
			Thread loadImageThread = new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					// Passes the URL together with a path computed from it by the ad image
					// manager.
					Bitmap bitmap = ImageUtils.loadImage(context, imageUrl, AdImageManager.getAdImagePath(imageUrl));
					
					if (callback != null)
					{
						if (bitmap != null)
						{
							callback.onSuccess(imageUrl, bitmap);
						}
						else
						{
							// A null bitmap is reported with a message that tells whether the
							// network was down at that moment.
							if (NetworkUtils.isNetworkOK(context))
							{
								callback.onFail(imageUrl, "Async load image fail: bitmap=" + bitmap + ".");
							}
							else
							{
								callback.onFail(imageUrl, "Async load image fail: network is unavailable.");
							}
						}
					}
				}
			});
			
			loadImageThread.start();
		}
		else
		{
			if (callback != null)
			{
				callback.onFail(imageUrl, "Async load image fail: context=" + context + ", imageUrl=" + imageUrl + ".");
			}
		}
	}
}
