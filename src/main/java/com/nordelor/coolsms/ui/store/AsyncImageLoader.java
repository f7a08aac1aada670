/*
 * Loads sticker images either from the shared StickerImageCache or through HttpRequestHandler
 * requests, and reports them to one Callback. loadPicFromNet serves cached entries at once;
 * otherwise it starts a request whose response arrives in onResult(id, pkg, bytes). loadImage
 * reads a saved file or downloads it. Each loadPicFromNet resets status and records url, and a
 * big-face response updates status and the callback only when its key matches that url or no url
 * was set.
 */
package com.nordelor.coolsms.ui.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.store.sticker.StickerImageCache;
import com.nordelor.coolsms.ui.uiutil.DownloadSwitch;
import com.nordelor.coolsms.ui.uiutil.HttpRequestHandler;
import com.nordelor.coolsms.util.Base642;
import com.nordelor.coolsms.util.BitmapUtil;
import com.nordelor.coolsms.util.DirectoryUtil;
import com.nordelor.coolsms.util.FileUtils2;

import java.io.File;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class AsyncImageLoader extends HttpRequestHandler {
    /**
     * Request ids passed to the download calls and switched on in onResult. DOWNLOAD_PIC returns
     * raw image bytes and DOWNLOAD_BIGFACE returns a JSON array.
     */
    public static final int DOWNLOAD_PIC = 0;
    public static final int DOWNLOAD_BIGFACE = 1;

    public static final int STATUS_COMMON = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILED = 3;

    private String url;
    private int status;
    private String saveDir;
    private boolean saveDirNoMedia;

    /**
     * Drawable cache from StickerImageCache holding SoftReferences to Bitmaps or GifDrawables. It
     * is read here by picUrl or pkg and written through putCache, and its entries may be cleared
     * by the garbage collector.
     */
    private LruCache cache;
    private AsyncImageLoader.Callback callback;

    public AsyncImageLoader(AsyncImageLoader.Callback callback) {
        this.callback = callback;
        cache = StickerImageCache.getInstance().getDrawableCache();
    }

    public AsyncImageLoader(String saveDir, AsyncImageLoader.Callback callback) {
        this.saveDir = saveDir;
        this.callback = callback;
        cache = StickerImageCache.getInstance().getDrawableCache();
    }

    public void setSaveDirNoMedia(boolean saveDirNoMedia) {
        this.saveDirNoMedia = saveDirNoMedia;
    }

    public void loadPicFromNet(String picUrl, String pkg, int type) {
        status = STATUS_COMMON;
        if(picUrl == null) {
            if(callback != null) {
                callback.onBitmapLoaded(null);
            }
        } else {
            url = picUrl;
            SoftReference bm_cache = (SoftReference) cache.get(picUrl);
            // A missing entry and a cleared SoftReference are both treated as a miss and start a
            // download.
            if (bm_cache == null || bm_cache.get() == null) {
                status = STATUS_LOADING;
                startDownload(type, picUrl, pkg);
            } else if (bm_cache.get() instanceof GifDrawable) {
                status = STATUS_SUCCESS;
                if (callback != null) {
                    callback.onDrawableLoaded((GifDrawable) bm_cache.get());
                }
            } else {
                status = STATUS_SUCCESS;
                if (callback != null) {
                    callback.onBitmapLoaded((Bitmap) bm_cache.get());
                }
            }
        }
    }

    /**
     * saveDir must end with a separator. Existence is checked with new File(saveDir, key), but
     * decoding here and writing in onResult use saveDir + key directly. A saved file is decoded
     * down to the sticker detail icon size, and status is not touched on this path.
     */
    public void loadImage(String picUrl,String saveDir, String key,int type) {
        String str = key;
        this.saveDir = saveDir;

        File f = new File(saveDir, str);
        if (f.exists()) {
            int iconSize = MmsApp.getApplication().getResources().getDimensionPixelSize(R.dimen.sticker_detail_icon_size);
            Bitmap bm = BitmapUtil.decodeSampledBitmap(saveDir + str, iconSize, iconSize);
            if (callback != null) {
                callback.onBitmapLoaded(bm);
            }
        } else {
            startDownloadPic(DOWNLOAD_PIC, picUrl, str);
        }
    }

    @Override
    protected void onResult(int requestCode, byte[] bytes) {
    }

    @Override
    protected void onResult(int id, String pkg, byte[] bytes) {
        // A failed request (null bytes) or a response without a key ends here with STATUS_FAILED,
        // whatever the current url.
        if (bytes == null || pkg == null) {
            status = STATUS_FAILED;
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }
        switch (id) {
            case DOWNLOAD_BIGFACE:
                String name = null;
                byte bigFaceImage[] = null;

                try {
                    String jsonStr = new String(bytes);
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    int count = jsonArray.length();

                    // After the loop, name holds the fileName of the last entry and bigFaceImage
                    // the decoded imgData of the last entry whose isBig is true. An exception
                    // stops parsing but keeps whatever was already decoded.
                    for (int i = 0; i < count; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        name = obj.getString("fileName");
                        if (obj.getBoolean("isBig")) {
                            String jpgData = obj.getString("imgData");
                            bigFaceImage = Base642.decode(jpgData);
                        }
                    }

                } catch (Exception e) {
                }

                if (bigFaceImage != null) {

                    // A gif_ name is first tried as a GifDrawable, and on success the break leaves
                    // the switch. If construction throws, control falls through to decoding the
                    // same bytes as a Bitmap.
                    if (name != null && name.startsWith("gif_")) {
                        try {
                            GifDrawable gifDrawable = new GifDrawable(bigFaceImage);
                            if (cache != null) {
                                StickerImageCache.getInstance().putCache(pkg, new SoftReference(gifDrawable));
                            }
                            // Only the response for the latest requested url, or any response when
                            // no url was set, changes status and notifies the callback. Older
                            // responses still fill the cache.
                            if ((url == null) || ((pkg != null) && pkg.equals(url))) {
                                status = STATUS_SUCCESS;
                                if (callback != null) {
                                    callback.onDrawableLoaded(gifDrawable);
                                }
                            }
                            break;
                        } catch (Exception e) {
                        }
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bigFaceImage, 0, bigFaceImage.length);

                    if (cache != null) {
                        StickerImageCache.getInstance().putCache(pkg, new SoftReference(bitmap));
                    }
                    if ((url == null) || ((pkg != null) && pkg.equals(url))) {
                        status = STATUS_SUCCESS;
                        if (callback != null) {
                            callback.onBitmapLoaded(bitmap);
                        }
                    }

                } else if ((url == null) || pkg.equals(url)) {
                    status = STATUS_FAILED;
                    if (callback != null) {
                        callback.onLoadFailed();
                    }
                }
                break;
            case DOWNLOAD_PIC: {
                    // Unlike the big-face path, this callback fires regardless of url and status.
                    // A failed decode passes a null Bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (callback != null) {
                        callback.onBitmapLoaded(bitmap);
                    }
                    // The bytes are saved as saveDir + pkg only when a directory was given and
                    // DownloadSwitch allows it. The directory is marked no-media first if
                    // requested.
                    if (saveDir != null) {
                        if(DownloadSwitch.isDownloadEnabled()) {
                            if (saveDirNoMedia) {
                                DirectoryUtil.makeDirNoMedia(saveDir);
                            }
                            FileUtils2.writeBytes(bytes, saveDir + pkg);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns the last path segment without its extension, e.g. "img/a/b.c.png" gives "b.c". Input
     * without a slash, a lone "/", or null gives "".
     */
    public String getImageName(String str) {
        String imageName = "";
        if (str != null) {
            if (str.contains("/") && str.length() > 1) {
                imageName = str.substring(str.lastIndexOf("/") + 1);
                int index = imageName.lastIndexOf(".");
                if (index != -1)
                    imageName = imageName.substring(0, index);
            }
        }

        return imageName;
    }

    /**
     * Only clears the callback. A pending response still updates status and the cache but reports
     * to nobody.
     */
    public void release() {
        callback = null;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null when nothing is cached for the key or its SoftReference was cleared. A cached
     * Bitmap is wrapped in a new BitmapDrawable on each call.
     */
    public Drawable getCacheDrawable(String pkg) {
        Drawable drawable = null;
        SoftReference bm_cache = (SoftReference) cache.get(pkg);
        if (bm_cache != null) {
            Object obj = bm_cache.get();
            if (obj != null) {
                if (obj instanceof Bitmap) {
                    drawable = new BitmapDrawable((Bitmap) obj);
                } else if (obj instanceof Drawable) {
                    drawable = (Drawable) obj;
                }
            }
        }
        return drawable;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onBitmapLoaded(Bitmap bitmap);

        void onDrawableLoaded(Drawable drawable);

        void onLoadFailed();

    }
}
