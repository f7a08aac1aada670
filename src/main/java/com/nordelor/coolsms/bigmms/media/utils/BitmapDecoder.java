/*
 * Static helpers that decode a file or a byte array in two passes: a bounds-only pass reads the
 * image size, sampleSize picks a power-of-two reduction, and the second pass decodes the pixels at
 * that reduction.
 */
package com.nordelor.coolsms.bigmms.media.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files and bytes, sampled down so that neither side exceeds a limit.
 */
public class BitmapDecoder {

    /** Largest side of a full-screen decode. */
    public static final int MAX_SIDE = 2048;

    public static Bitmap decode(String path) {
        return decode(path, MAX_SIDE);
    }

    public static Bitmap decode(String path, int maxSide) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the size into outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSide);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeFile(String path) {
        return decode(path, MAX_SIDE);
    }

    public static Bitmap decodeBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, MAX_SIDE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Doubles the sample until both sides fit. A 4000x3000 image with limit 256 goes 1, 2, 4, 8,
     * 16 and decodes to about 250x187; with 2048 it stops at 2, giving 2000x1500. Non-positive
     * sizes keep 1.
     */
    static int sampleSize(int width, int height, int maxSide) {
        int sample = 1;
        while (width / sample > maxSide || height / sample > maxSide) {
            sample *= 2;
        }
        return sample;
    }
}
