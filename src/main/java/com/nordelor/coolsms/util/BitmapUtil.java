/*
 * Decodes images from plain paths, "file:" URIs or content and resource URIs, either at a given
 * sample size or at one picked from the image bounds, and can then scale the bitmap, pass it
 * through JPEG, round its corners or save it to a file. It also turns an image's EXIF orientation
 * into degrees. All methods are static and keep no state; decodeScaled, loadBitmap and
 * getRotationDegree only forward to decodeSampled and getExifRotation. Failures mostly give null,
 * or 0 for rotation, and some are logged through Loger.
 */
package com.nordelor.coolsms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import com.nordelor.coolsms.app.AppBaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding with sampling, rounding, compression and saving, and EXIF rotation.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /** Decodes a path, a "file://" URI or a content URI string, with the given sample size. */
    public static Bitmap decodeSampled(String pathOrUri, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // BitmapFactory shrinks each side by the sample size, so 2 gives half width and half
        // height; a size of 0 or below is raised to 1, which means full size.
        opts.inSampleSize = Math.max(1, sampleSize);
        if (pathOrUri == null) {
            return null;
        }
        // Content and resource URIs cannot be opened as files, so they are decoded from a content
        // resolver stream that is closed in the finally block.
        if (pathOrUri.startsWith("content:") || pathOrUri.startsWith("android.resource:")) {
            Context ctx = AppBaseApplication.getInstance();
            InputStream in = null;
            try {
                in = ctx.getContentResolver().openInputStream(Uri.parse(pathOrUri));
                return BitmapFactory.decodeStream(in, null, opts);
            } catch (IOException e) {
                Loger.w(TAG, "decodeSampled " + pathOrUri, e);
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
        // A "file:" URI is reduced to its path, and any other string is taken as a file path as it
        // stands.
        String path = pathOrUri.startsWith("file:") ? Uri.parse(pathOrUri).getPath() : pathOrUri;
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap decodeScaled(String path, int sampleSize) {
        return decodeSampled(path, sampleSize);
    }

    public static Bitmap loadBitmap(String path, int sampleSize) {
        return decodeSampled(path, sampleSize);
    }

    /** Decodes with the largest power-of-two sample size that keeps both sides at least w x h. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // The sample doubles while one more halving still keeps both sides at or above the
        // request. For example, 4000x3000 with a request of 1000x700 goes from 1 to 2 (2000x1500),
        // then to 4 (1000x750), and stops because 4000/8 = 500 is below 1000, so the sample is 4.
        // A request of 0 or less keeps the sample at 1.
        while (reqWidth > 0 && reqHeight > 0 && opts.outWidth / (sample * 2) >= reqWidth
                && opts.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        // New options are used so that inJustDecodeBounds does not carry over into the real
        // decode.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Decodes sampled, then scales to exactly w x h. */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        Bitmap b = decodeSampledBitmap(path, width, height);
        if (b == null || width <= 0 || height <= 0) {
            return b;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(b, width, height, true);
        // createScaledBitmap can return the same object when the size already matches, and
        // recycling it then would destroy the result.
        if (scaled != b) {
            b.recycle();
        }
        return scaled;
    }

    public static Bitmap decodeStream(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }

    /** The bitmap after a JPEG round trip at the given quality (smaller in memory for photos). */
    public static Bitmap compressBitmap(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] data = out.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        // If the JPEG bytes cannot be decoded, the input bitmap is returned; JPEG keeps no alpha,
        // so any transparency is lost.
        return result != null ? result : bitmap;
    }

    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask, and SRC_IN then keeps the bitmap's
        // pixels only where that mask is opaque.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }

    /** Writes the bitmap to path; returns path, or null on failure. */
    public static String saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            File f = new File(path);
            // Missing parent folders are created first; if the file still cannot be opened, the
            // IOException branch logs the error and returns null.
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            out = new FileOutputStream(f);
            bitmap.compress(format, quality, out);
            return path;
        } catch (IOException e) {
            Loger.w(TAG, "saveBitmap " + path, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /** Rotation in degrees that the EXIF orientation of the image asks for. */
    public static int getExifRotation(Context context, Uri uri) {
        InputStream in = null;
        try {
            ExifInterface exif;
            // File URIs are read from their path, and all other URIs through a resolver stream.
            if ("file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else {
                in = context.getContentResolver().openInputStream(uri);
                exif = new ExifInterface(in);
            }
            // Flipped or transposed orientations fall into the default branch and give 0, the same
            // as a missing tag.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    public static int getRotationDegree(Context context, Uri uri) {
        return getExifRotation(context, uri);
    }
}
