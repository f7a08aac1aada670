/*
 * Shows a remote image in an ImageView through the app's ImageLoader, with placeholder and error
 * resources and optional height fitting. The URL setters store a URL and, when it has a host, load
 * it through loadImage, which also runs again on every layout pass. loadImage skips a URL that is
 * already requested, cancels an older request and asks the loader for a bitmap, scaled to the
 * view's current size when autoCompression is on. A loaded bitmap goes to showBitmap, which lets
 * an ImageLoadedListener take over, or else sets a ScaledBitmapDrawable and, when the height is
 * wrap_content, resizes the view to the image's aspect ratio.
 */
package com.nordelor.coolsms.ui.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.nordelor.coolsms.ui.ScaledBitmapDrawable;
import com.nordelor.coolsms.ui.imageload.ImageLoader.ImageContainer;
import com.nordelor.coolsms.ui.imageload.ImageLoader.ImageListener;

public class KPNetworkShapeImageView extends ImageView {
	private String imageUrl;
	private ImageLoader imageLoader;
	/**
	 * Handle of the current request; it is canceled and replaced whenever the URL changes, and
	 * cleared on detach.
	 */
	private ImageContainer imageContainer;
	private int errorImageResId;
	private int defaultImageResId;
	private boolean shouldCache;
	private boolean cacheInMemory;
	/**
	 * When true, the view's current width and height are sent as the maximum size and also become
	 * part of the loader's cache key; when false, the size sent is 0 by 0.
	 */
	private boolean autoCompression = true;
	private ImageLoadedListener loadedListener;
	/**
	 * 0 means not yet worked out, 1 means the height is wrap_content inside a RelativeLayout,
	 * LinearLayout or FrameLayout, and -1 means any other case.
	 */
	private int layoutMode = 0;

	public interface ImageLoadedListener {
		/**
		 * Returning true means the listener showed the bitmap itself, so the view skips its own
		 * drawable and resizing.
		 */
		public boolean onImageLoaded(Bitmap bitmap);
	}

	public KPNetworkShapeImageView(Context context) {
		this(context, null);
	}

	public KPNetworkShapeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KPNetworkShapeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A URL with a host is loaded one message later, through a Handler on the calling thread's
	 * looper, with the memory-backed loader; an empty or host-less URL is stored without loading,
	 * any running request is canceled and the default image, else the error image, is shown.
	 */
	public void setImageUrl(final String url) {
		if (!TextUtils.isEmpty(url) && Uri.parse(url).getHost() != null) {
			Handler handler = new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					setImageUrl(
							url,
							ImageLoaderManager.getInstance(getContext())
									.getImageLoader(ImageLoaderManager.CacheType.GOSMS_MAIN),
							true,
							true);
				}
			});
		} else {
			imageUrl = url;
			imageLoader = ImageLoaderManager.getInstance(getContext()).getImageLoader(
					ImageLoaderManager.CacheType.GOSMS_MAIN);
			cacheInMemory = true;
			shouldCache = true;
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			if (defaultImageResId != 0) {
				setImageResource(defaultImageResId);
			} else if (errorImageResId != 0) {
				setImageResource(errorImageResId);
			}
		}
	}

	/**
	 * Works like setImageUrl(String), but uses the disk-backed THEME_STORE loader.
	 */
	public void setThemeImageUrl(final String url) {
		if (!TextUtils.isEmpty(url) && Uri.parse(url).getHost() != null) {
			Handler handler = new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					setImageUrl(
							url,
							ImageLoaderManager.getInstance(getContext())
									.getImageLoader(ImageLoaderManager.CacheType.THEME_STORE),
							true,
							true);
				}
			});
		} else {
			imageUrl = url;
			imageLoader = ImageLoaderManager.getInstance(getContext()).getImageLoader(
					ImageLoaderManager.CacheType.THEME_STORE);
			cacheInMemory = true;
			shouldCache = true;
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			if (defaultImageResId != 0) {
				setImageResource(defaultImageResId);
			} else if (errorImageResId != 0) {
				setImageResource(errorImageResId);
			}
		}
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		setImageUrl(url, imageLoader, true, true);
	}

	/**
	 * Loads at once rather than posting; loadImage returns early if the current container already
	 * holds this URL.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, boolean cacheInMemory, boolean shouldCache) {
		imageUrl = url;
		this.imageLoader = imageLoader;
		this.cacheInMemory = cacheInMemory;
		this.shouldCache = shouldCache;
		loadImage(false);
	}

	/**
	 * This also overwrites the error image, so call setErrorImageResId afterwards to keep a
	 * separate one.
	 */
	public void setDefaultImageResId(int resId) {
		defaultImageResId = resId;
		errorImageResId = resId;
	}

	public void setErrorImageResId(int resId) {
		errorImageResId = resId;
	}

	/**
	 * The size is passed on, but the loader finds the key recorded by its last get for this URL,
	 * so the result is the path of that saved cached bitmap, or null when it is not cached.
	 */
	public String getCacheBitmapFileName(String url) {
		return imageLoader.getCacheBitmapFileName(url, getWidth(), getHeight());
	}

	public Bitmap getCacheBitmap(String url) {
		return imageLoader.getCachedBitmap(url);
	}

	private void loadImage(final boolean isInLayoutMode) {
		// With no usable URL or no loader, any request is dropped and only the default image, if
		// one is set, is shown.
		if (TextUtils.isEmpty(imageUrl) || imageLoader == null || Uri.parse(imageUrl).getHost() == null) {
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			showDefaultImage();
			return;
		}

		// The pre-existing content of this view didn't match the current URL.
		// Cancel the pre-existing request.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			// Returning here keeps repeated onLayout calls from issuing new requests for the same
			// image.
			if (imageContainer.getRequestUrl().equals(imageUrl)) {
				// This URL has already been requested.
				return;
			} else {
				imageContainer.cancelRequest();
				showDefaultImage();
			}
		}

		if (autoCompression) {
			// On a cache miss the loader calls onResponse at once with a null bitmap, so the
			// placeholder shows before the network reply arrives.
			imageContainer = imageLoader.get(imageUrl, new ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (errorImageResId != 0) {
						setImageResource(errorImageResId);
					}
				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					Bitmap bitmap = response.getBitmap();
					if (bitmap != null) {
						showBitmap(bitmap);
					} else if (defaultImageResId != 0) {
						setImageResource(defaultImageResId);
					} else if (errorImageResId != 0) {
						setImageResource(errorImageResId);
					}
				}
			}, getWidth(), getHeight(), cacheInMemory, shouldCache);
		} else {
			// The two-flag get sends 0 by 0 as the size, so Volley decodes the image without
			// scaling it down.
			imageContainer = imageLoader.get(imageUrl, new ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (errorImageResId != 0) {
						setImageResource(errorImageResId);
					}
				}

				@Override
				public void onResponse(final ImageContainer response, boolean isImmediate) {
					if (isImmediate && isInLayoutMode) {
						// An immediate response inside onLayout is handled later,
						// after the layout pass.
						post(new Runnable() {
							@Override
							public void run() {
								onResponse(response, false);
							}
						});
						return;
					}

					Bitmap bitmap = response.getBitmap();
					if (bitmap != null) {
						showBitmap(bitmap);
					} else if (defaultImageResId != 0) {
						setImageResource(defaultImageResId);
					} else if (errorImageResId != 0) {
						setImageResource(errorImageResId);
					}
				}

			}, cacheInMemory, shouldCache);
		}

	}

	private void showBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// the listener may handle the bitmap itself
			boolean mustUseCustomDrawable = ( loadedListener != null ? !loadedListener.onImageLoaded(bitmap) : true );
			if (mustUseCustomDrawable) {
				ScaledBitmapDrawable scaledBitmapDrawable = new ScaledBitmapDrawable(getResources(), bitmap);
				setImageDrawable(scaledBitmapDrawable);
				adjustHeightToImage();
			}
		} else if (defaultImageResId != 0) {
			setImageResource(defaultImageResId);
		}
	}

	private void showDefaultImage() {
		if (defaultImageResId != 0) {
			setImageResource(defaultImageResId);
		}
	}

	public void setAutoCompression(boolean autoCompression) {
		this.autoCompression = autoCompression;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout pass retries the load, which picks up a URL stored without loading and the
		// view's laid-out size; loadImage ignores the call when the same URL is already requested.
		loadImage(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (imageContainer != null) {
			// If the view was bound to an image request, cancel it.
			imageContainer.cancelRequest();
			// Clearing the container lets the next layout after reattaching request the image
			// again.
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate(); // invalidate the wholing view.
	}

	/**
	 * Sets listener to be called on load
	 * useful for manually animated the loading of images.
	 * Return "false" if you don't handle it by yourself.
	 *
	 * @param listener
	 */
	public void setImageLoadedListener(ImageLoadedListener listener) {
		loadedListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A bitmap set through setImageBitmap triggers resizing; showBitmap uses
		// setImageDrawable and triggers the resize itself.
		adjustHeightToImage();
	}

	/**
	 * It runs only while layoutMode is 0 and always sets it to 1 or -1, so a later change of
	 * parent or layout params is not picked up.
	 */
	private void updateLayoutMode() {
		ViewParent parent = getParent();
		layoutMode = -1;
		if (parent != null) {
			if (parent instanceof RelativeLayout) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
					layoutMode = 1;
				}
			} else if (parent instanceof LinearLayout) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
				if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
					layoutMode = 1;
				}
			} else if (parent instanceof FrameLayout) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
				if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
					layoutMode = 1;
				}
			}
		}
	}

	/**
	 * Make sure the bounds of the imageview is proportional to the bounds of the image.
	 */
	private void adjustHeightToImage() {
		if (layoutMode == 0) { // Layout mode not determined yet.
			updateLayoutMode();
		}

		if (layoutMode == 1) { // Height is wrap_content in a Relative, Linear or Frame layout.
			// Posting waits until the view has been laid out, so getWidth and getHeight hold its
			// real size.
			post(new Runnable() {
				@Override
				public void run() {
					Drawable drawable = getDrawable();
					if (drawable != null) {
						int w = drawable.getIntrinsicWidth();
						int h = drawable.getIntrinsicHeight();

						int width = getWidth();
						int height = getHeight();

						// A zero size would give a meaningless ratio or a division by zero, so the
						// view is left as it is.
						if (width == 0 || w == 0 || height == 0 || h == 0) {
							return;
						}

						// The width is kept and the height follows the image's aspect ratio: a 400
						// by 300 drawable in a view 200 pixels wide gives 300 * 200 / 400 = 150.
						int computedHeight = (int) (h * width * 1.0 / w);
						ViewParent parent = getParent();
						if (parent != null) {
							if (parent instanceof RelativeLayout) {
								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
								lp.height = computedHeight;
								lp.width = width;
								setLayoutParams(lp);
							} else if (parent instanceof LinearLayout) {
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
								lp.height = computedHeight;
								lp.width = width;
								setLayoutParams(lp);
							} else if (parent instanceof FrameLayout) {
								FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
								lp.height = computedHeight;
								lp.width = width;
								setLayoutParams(lp);
							}
						}
					}
				}
			});
		}

	}

	/**
	 * Returns false when no loaded bitmap is held and a default or error resource is set, since
	 * the drawable would then be a placeholder; otherwise it reports whether any drawable is set.
	 */
	public boolean hasContainImage() {
		boolean hasImage = true;
		if (imageContainer == null || imageContainer.getBitmap() == null) {
			if (errorImageResId > 0 || defaultImageResId > 0) {
				hasImage = false;
			} else if (getDrawable() == null) {
				hasImage = false;
			}
		} else if (getDrawable() == null) {
			hasImage = false;
		}
		return hasImage;
	}
}
