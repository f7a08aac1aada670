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

/**
 * ImageView that loads a URL through ImageLoader and falls back to default or error resources. It
 * cancels the request in flight on change or detach. When its height is wrap_content, it resizes
 * itself to the image's aspect ratio.
 */
public class KPNetworkImageView extends ImageView {
    /**
     * The URL of the network image to load
     */
    private String imageUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int defaultImageResId;

    /**
     * Resource ID of the image to be used if the network response failed.
     */
    private int errorImageResId;

    /**
     * Local copy of the ImageLoader.
     */
    private ImageLoader imageLoader;
    private boolean useMemoryCache;
    private boolean useDiskCache;

    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageLoader.ImageContainer imageContainer;
    private boolean autoCompression = true;
    private static final int LAYOUT_MODE_UNKNOWN = 0;
    private static final int LAYOUT_MODE_COMMON = 1;
    private static final int LAYOUT_MODE_EXPAND_HEIGH = -1;
    private int layoutMode = LAYOUT_MODE_UNKNOWN;
    private ImageLoadedListener imageLoadedListener;
    private String pendingImageUrl;

    public KPNetworkImageView(Context context) {
        this(context, null);
    }

    public KPNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KPNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view with the main image loader.
     * A URL without a host shows the default image instead.
     *
     * @param url the image URL
     */
    public void setImageUrl(String url) {

        // A URL with a host is loaded on a later turn of the calling thread's looper, via a
        // Handler that needs that looper. Any other URL is stored at once, cancels the request in
        // flight, and shows the default image, or else the error image.
        pendingImageUrl = url;
        if (!TextUtils.isEmpty(url) && Uri.parse(url).getHost() != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(pendingImageUrl, url)) {
                        return;
                    }
                    setImageUrl(url, ImageLoaderManager.getInstance(getContext()).getImageLoader(ImageLoaderManager.CacheType.GOSMS_MAIN), true, true);
                }
            });

        } else {
            imageUrl = url;
            imageLoader = ImageLoaderManager.getInstance(getContext()).getImageLoader(ImageLoaderManager.CacheType.GOSMS_MAIN);
            useMemoryCache = true;
            useDiskCache = true;

            // Cancel any pending request.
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
     * Same as setImageUrl(String), but it loads through the theme store loader.
     */
    public void setThemeImageUrl(String url) {

        pendingImageUrl = url;
        if (!TextUtils.isEmpty(url) && Uri.parse(url).getHost() != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(pendingImageUrl, url)) {
                        return;
                    }
                    setImageUrl(url, ImageLoaderManager.getInstance(getContext()).getImageLoader(ImageLoaderManager.CacheType.THEME_STORE), true, true);
                }
            });

        } else {
            imageUrl = url;
            imageLoader = ImageLoaderManager.getInstance(getContext()).getImageLoader(ImageLoaderManager.CacheType.THEME_STORE);
            useMemoryCache = true;
            useDiskCache = true;

            // Cancel any pending request.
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
     * Sets the URL of the image that should be loaded into this view. Note that calling this will immediately either set the cached image (if available)
     * or the default image specified by {@link KPNetworkImageView#setDefaultImageResId(int)} on the view.
     * <p/>
     * NOTE: If applicable, {@link KPNetworkImageView#setDefaultImageResId(int)} and {@link KPNetworkImageView#setErrorImageResId(int)} should be called
     * prior to calling this function.
     *
     * @param url         The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        setImageUrl(url, imageLoader, true, true);
    }

    /**
     * Sets the URL of the image that should be loaded into this view. Note that calling this will immediately either set the cached image (if available)
     * or the default image specified by {@link KPNetworkImageView#setDefaultImageResId(int)} on the view.
     * <p/>
     * NOTE: If applicable, {@link KPNetworkImageView#setDefaultImageResId(int)} and {@link KPNetworkImageView#setErrorImageResId(int)} should be called
     * prior to calling this function.
     *
     * @param url         The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader, boolean useMemoryCache, boolean useDiskCache) {
        imageUrl = url;
        this.imageLoader = imageLoader;
        this.useMemoryCache = useMemoryCache;
        this.useDiskCache = useDiskCache;
        // The URL has potentially changed. See if we need to load it.
        loadImage(false);
    }

    /**
     * Sets the default image resource ID, which is also used as the error image.
     */
    public void setDefaultImageResId(int defaultImage) {
        // Setting the default also overwrites the error image. To use a different error image,
        // call setErrorImageResId afterwards.
        defaultImageResId = defaultImage;
        errorImageResId = defaultImage;
    }

    /**
     * Sets the error image resource ID
     */
    public void setErrorImageResId(int errorImage) {
        errorImageResId = errorImage;
    }

    public String getCacheBitmapFileName(String url) {
        // The cache key depends on the current view size, so the same URL before and after layout
        // gives different keys.
        return imageLoader.buildCacheKey(url, getWidth(), getHeight());
    }

    public Bitmap getCacheBitmap(String fileName) {
        return imageLoader.getCachedBitmap(fileName);
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImage(boolean isInLayoutPass) {
        // if the URL to be loaded in this view is empty, cancel any old requests and show the
        // default image.
        if (TextUtils.isEmpty(imageUrl) || imageLoader == null || Uri.parse(imageUrl).getHost() == null) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            showDefaultImage();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            if (imageContainer.getRequestUrl().equals(imageUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                showDefaultImage();
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image from the network.
        ImageLoader.ImageContainer newContainer;
        // With autoCompression the request carries the view's current width and height, which are
        // 0 before the first layout. The other branch sends no size.
        if (autoCompression) {
            newContainer = imageLoader.get(imageUrl, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorImageResId != 0) {
                        setImageResource(errorImageResId);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        applyBitmap(bitmap);
                    } else {
                        if (defaultImageResId != 0) {
                            setImageResource(defaultImageResId);
                        } else if (errorImageResId != 0) {
                            setImageResource(errorImageResId);
                        }
                    }
                }
            }, getWidth(), getHeight(), useMemoryCache, useDiskCache);

        } else {
            newContainer = imageLoader.get(imageUrl, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorImageResId != 0) {
                        setImageResource(errorImageResId);
                    }
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {

                    // A cached response delivered during a layout pass is posted, so the drawable
                    // is not changed inside onLayout. It is then replayed with isImmediate false
                    // so it applies exactly once. The autoCompression branch applies responses at
                    // once, even during layout.
                    if (isImmediate && isInLayoutPass) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onResponse(response, false);
                            }
                        });
                    } else {
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            applyBitmap(bitmap);
                        } else {
                            if (defaultImageResId != 0) {
                                setImageResource(defaultImageResId);
                            } else if (errorImageResId != 0) {
                                setImageResource(errorImageResId);
                            }
                        }
                    }
                }
            }, useMemoryCache, useDiskCache);
        }

        // update the ImageContainer to be the new bitmap container.
        imageContainer = newContainer;
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // A listener that returns true takes the bitmap, and the view is not updated. With no
            // listener, the bitmap is always set.
            if (imageLoadedListener != null ? !imageLoadedListener.onImageLoaded(bitmap) : true) {
                setImageDrawable(new ScaledBitmapDrawable(KPNetworkImageView.this.getResources(), bitmap));
                adjustHeightToImage();
            }
        } else {
            if (defaultImageResId != 0) {
                setImageResource(defaultImageResId);
            }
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
        // Every layout pass calls loadImage again; the same-URL check returns early, so no
        // duplicate request starts.
        loadImage(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            // This call also goes through adjustHeightToImage; its posted resize skips the null
            // drawable.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public interface ImageLoadedListener {
        public boolean onImageLoaded(Bitmap bitmap);
    }

    public void setImageLoadedListener(ImageLoadedListener listener) {
        imageLoadedListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Bitmaps set through this method trigger the resize. applyBitmap uses
        // setImageDrawable and triggers the resize itself.
        adjustHeightToImage();
    }

    /**
     * Runs once, on the first resize. A wrap_content height in a RelativeLayout, LinearLayout or
     * FrameLayout parent gives COMMON. Anything else, including no parent yet, gives EXPAND_HEIGH,
     * and no resize is attempted after that.
     */
    private void resolveLayoutMode() {
        ViewParent viewParent = getParent();
        layoutMode = LAYOUT_MODE_EXPAND_HEIGH;

        if (viewParent != null) {
            if (viewParent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams parmans = (RelativeLayout.LayoutParams) getLayoutParams();
                // noinspection ConstantConditions
                if (parmans.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutMode = LAYOUT_MODE_COMMON;
                }
            } else if (viewParent instanceof LinearLayout) {
                LinearLayout.LayoutParams parmans = (LinearLayout.LayoutParams) getLayoutParams();
                // noinspection ConstantConditions
                if (parmans.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutMode = LAYOUT_MODE_COMMON;
                }
            } else if (viewParent instanceof FrameLayout) {
                FrameLayout.LayoutParams parmans = (FrameLayout.LayoutParams) getLayoutParams();
                // noinspection ConstantConditions
                if (parmans.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutMode = LAYOUT_MODE_COMMON;
                }
            }
        }
    }

    private void adjustHeightToImage() {
        // Once resolved, the mode is not checked again, even if the parent or layout params
        // change.
        if (layoutMode == LAYOUT_MODE_UNKNOWN) {
            resolveLayoutMode();
        }

        if (layoutMode == LAYOUT_MODE_COMMON) {
            // Posted so the sizes read are the view's laid-out ones. If any width or height is 0,
            // the resize is skipped.
            post(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = getDrawable();
                    if (drawable != null) {
                        int drawableWidth = drawable.getIntrinsicWidth();
                        int drawableHeight = drawable.getIntrinsicHeight();
                        int viewWidth = getWidth();
                        int viewHeight = getHeight();
                        if (viewWidth != 0 && drawableWidth != 0 && viewHeight != 0 && drawableHeight != 0) {

                            // Example: a view 300 wide with a 200x100 drawable gets height 300 *
                            // 100 / 200 = 150, and its width is pinned at 300.
                            int height = (int) (viewWidth * 1.0d * drawableHeight / drawableWidth);
                            ViewParent viewParent = getParent();
                            if (viewParent != null) {
                                if (viewParent instanceof RelativeLayout) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                                    params.height = height;
                                    params.width = viewWidth;
                                    setLayoutParams(params);
                                } else if (viewParent instanceof LinearLayout) {
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                                    params.height = height;
                                    params.width = viewWidth;
                                    setLayoutParams(params);
                                } else if (viewParent instanceof FrameLayout) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                                    params.height = height;
                                    params.width = viewWidth;
                                    setLayoutParams(params);
                                }
                            }
                        }
                    }
                }
            });

        }
    }
    public boolean hasContainImage() {
        boolean has = false;
        // With a loaded bitmap, the result is whether a drawable is shown. With no bitmap, it is
        // false whenever a default or error resource is set; otherwise it is whether any drawable
        // is set.
        if (imageContainer != null && imageContainer.getBitmap() != null) {
            has = getDrawable() != null;
        } else {
            if (errorImageResId > 0 || defaultImageResId > 0) {
                has = false;
            } else {
                has = getDrawable() != null;
            }

        }
        return has;
    }
}
