/*
 * Shrinks an image file into an encoded byte array no larger than a byte limit. Each entry point
 * first reads only the image bounds from one stream, then reopens the file for every decode
 * attempt, so the path must stay readable throughout. compressFile picks a sample rate from the
 * ratio of file size to limit, encodes as PNG when the bitmap has alpha and as JPEG otherwise, and
 * rescales by area once if the first encoding is too big. resizeImage fits the image inside a
 * width and height box, then alternates 0.75 downscaling with JPEG quality cuts. Both return null
 * instead of throwing when they give up.
 */
package com.nordelor.coolsms.ui.composemessage.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nordelor.coolsms.util.Loger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCompressor {

    // 图片压缩到sizeLimit大小,sizeLimit单位是字节
    public static byte[] compressFile(int sizeLimit, String path) {
        // At most two decode passes run. attempt starts at 1 and each failure increments it before
        // the attempt < 3 check, so a second failure ends the loop with a null result.
        int maxAttempts = 3;
        byte[] compressImgData = null;
        int afterScale;
        int attempt = 1;
        InputStream iis = null;
        int imageWidth, imageHeight;
        try {
            iis = new FileInputStream(path);
            // 按文件大小与目标大小之比估算初始采样率
            afterScale = (int)Math.ceil(Math.sqrt(iis.available() / (double)sizeLimit));
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the dimensions are read here and no pixel memory is allocated; the stream is
            // then closed, so the loop must open its own.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(iis, null, opts);
            imageWidth = opts.outWidth;
            imageHeight = opts.outHeight;
        } catch (Throwable e) {
            Loger.e("GoMmsPicCompress", "", e);
            return null;
        } finally {
            try {
                if (iis != null) {
                    iis.close();
                }
            } catch (Throwable e) {
                Loger.e("GoMmsPicCompress", "", e);
            }
        }

        // One Options object is reused across passes, and only inSampleSize changes between them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        do {
            Bitmap bmap = null, compressBmap;
            options.inSampleSize = afterScale;
            try {
                iis = new FileInputStream(path);
                bmap = BitmapFactory.decodeStream(iis, null, options);
                // A null decode or a failed encode doubles the sample rate. The continue jumps to
                // the while condition, and the finally block still closes the stream.
                if (bmap == null) {
                    afterScale = afterScale * 2;
                    attempt++;
                    continue;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                boolean successed = false;
                // Bitmaps with alpha go to PNG, which ignores the quality argument, so
                // transparency is kept; opaque bitmaps use JPEG at quality 70.
                if (bmap.hasAlpha()) {
                    successed = bmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
                } else {
                    successed = bmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                }

                if (!successed) {
                    afterScale = afterScale * 2;
                    attempt++;
                    bmap.recycle();
                    continue;
                }

                int compressedSize = baos.size();
                if (compressedSize > sizeLimit) {
                    // Aims at 80% of the limit by shrinking pixel area in proportion. A
                    // 200000-byte result against a 100000-byte limit gives q = 40, so each side
                    // becomes sqrt(0.40), about 0.63, of the sampled size imageWidth / afterScale.
                    int q = 80 * sizeLimit / compressedSize;
                    int scaleWidth = (int)Math.round(imageWidth / (double)afterScale
                            * Math.sqrt(q / (double)100));
                    int scaleHeight = (int)Math.round(imageHeight / (double)afterScale
                            * Math.sqrt(q / (double)100));
                    // 获取需要大小的图片压缩文件
                    compressBmap = Bitmap.createScaledBitmap(bmap, scaleWidth, scaleHeight, true);

                    // bmap now points at the scaled copy, so the later recycle calls and the
                    // finally block free the copy.
                    bmap.recycle();// 回收其内存
                    bmap = compressBmap;

                    baos = new ByteArrayOutputStream();
                    if (bmap.hasAlpha()) {
                        successed = bmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
                    } else {
                        successed = bmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);// 转化为jpg格式
                    }
                    if (!successed) {
                        afterScale = afterScale * 2;
                        attempt++;
                        bmap.recycle();
                        continue;
                    }
                    compressedSize = baos.size();
                    // A second overshoot is not rescaled again; the next pass restarts decoding at
                    // double the sample rate.
                    if (compressedSize > sizeLimit) {
                        afterScale = afterScale * 2;
                        attempt++;
                        bmap.recycle();
                        continue;
                    }
                    compressImgData = baos.toByteArray();
                    break;
                } else {
                    // bmap is nulled after recycling, so the finally block only closes the stream.
                    compressImgData = baos.toByteArray();
                    bmap.recycle();
                    bmap = null;//回收其内存
                    break;
                }
            } catch (Throwable e) {
                // Any throwable, including running out of memory during decode or scaling, counts
                // as a failed attempt and doubles the sample rate.
                afterScale = afterScale * 2;
                attempt++;
                continue;
            } finally {
                try {
                    if (iis != null) {
                        iis.close();
                        iis = null;
                    }
                    if (bmap != null) {
                        bmap.recycle();
                        bmap = null;
                    }
                } catch (Throwable e) {
                }
            }
        } while (attempt < maxAttempts);

        return compressImgData;
    }

    /**
     * Always encodes as JPEG, so alpha is not kept. Returns null if the file cannot be read or
     * decoded, or if the limit is not reached within the attempts.
     */
    public static byte[] resizeImage(int maxWidth, int maxHeight, int sizeLimit, String path) {
        int maxAttempts = 6;

        InputStream iis = null;

        int imageWidth;
        int imageHeight;

        try {
            iis = new FileInputStream(path);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(iis, null, opts);
            imageWidth = opts.outWidth;
            imageHeight = opts.outHeight;
        } catch (Throwable e) {
            Loger.e("GoMmsPicCompress", "", e);
            return null;
        } finally {
            try {
                if (iis != null) {
                    iis.close();
                }
            } catch (Throwable e) {
                Loger.e("GoMmsPicCompress", "", e);
            }
        }

        float initialScaleFactor = 1.0f;
        // Shrinks by 0.75 until both sides fit. A 4000x3000 image in a 1280x960 box takes four
        // steps to 0.3164, giving about 1265x949. The factor applies to the original bounds, not
        // to the sampled bitmap.
        while (imageWidth * initialScaleFactor > maxWidth || imageHeight * initialScaleFactor > maxHeight) {
            initialScaleFactor *= 0.75f;
        }

        if (Loger.isLoggable("Loger", Log.VERBOSE)) {
            Loger.v("GoMmsPicCompress", "getResizedBitmap: wlimit=" + maxWidth + ", hlimit="
                    + maxHeight + ", sizeLimit=" + sizeLimit + ", width=" + imageWidth
                    + ", height=" + imageHeight + ", initialScaleFactor=" + initialScaleFactor
                    + ", path=" + path);
        }

        try {
            Bitmap bmap = null;
            // Decoding starts at full resolution, and the sample size doubles only after an
            // out-of-memory error. At most five decodes run, since attempt must stay below 6.
            int sampleSize = 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int attempt = 1;
            do {
                InputStream input = null;
                opts.inSampleSize = sampleSize;
                try {
                    try {
                        input = new FileInputStream(path);
                        bmap = BitmapFactory.decodeStream(input, null, opts);
                    } catch (final OutOfMemoryError ex) {
                        // Only out-of-memory is retried. The stream is closed and nulled here so
                        // the finally block does not close it a second time.
                        Loger.w("GoMmsPicCompress",
                                "getResizedBitmap: img too large to decode (OutOfMemoryError), may try with larger sampleSize. Curr sampleSize=" + sampleSize);
                        sampleSize = sampleSize * 2;
                        attempt++;
                        if (input != null) {
                            try {
                                input.close();
                            } catch (final IOException ex_) {
                                Loger.e("GoMmsPicCompress", ex_.getMessage(), ex_);
                            }
                            input = null;
                        }
                        continue;
                    }

                    // A null result means the decoder could not read the file, so another sample
                    // size would not help.
                    if (bmap == null) {
                        // 返回值就是null, 没有必要在多次尝试了
                        return null;
                    }
                } finally {// 一定要关闭流
                    if (input != null) {
                        try {
                            input.close();
                        } catch (final IOException ex) {
                            Loger.e("GoMmsPicCompress", ex.getMessage(), ex);
                        }
                        input = null;
                    }
                }
            } while (bmap == null && attempt < maxAttempts);

            if (bmap == null) {
                if (Loger.isLoggable("Loger", Log.VERBOSE)) {
                    if (attempt >= maxAttempts) {
                        Loger.v("GoMmsPicCompress",
                                "getResizedImageData: gave up after too many attempts to resize");
                    }
                }
                return null;
            }

            ByteArrayOutputStream out = null;
            // quality carries over between passes, so it can only go down.
            int jpgQuality = 95;
            // Try to stay within the size limit. Since we don't have a better
            // mechanism such as specifying the exact size, we'll just try repeatedly.
            int quality = jpgQuality;
            attempt = 1;
            boolean tryAgain;
            do {
                try {
                    // opts.outWidth and outHeight hold the decoded bitmap's size and do not change
                    // in this loop. A bitmap that came back larger than the box is therefore
                    // rescaled on every pass; otherwise rescaling starts only after an output has
                    // exceeded the limit.
                    if (opts.outWidth > maxWidth || opts.outHeight > maxHeight
                            || (out != null && out.size() > sizeLimit)) {
                        int newWidth = (int)(imageWidth * initialScaleFactor);
                        int newHeight = (int)(imageHeight * initialScaleFactor);
                        if (Loger.isLoggable("Loger", Log.VERBOSE)) {
                            Loger.v("GoMmsPicCompress",
                                    "getResizedImageData: retry scaling using Bitmap.createScaledBitmap: w="
                                            + newWidth + ", h=" + newHeight);
                        }
                        // The target size comes from the original bounds times the current factor,
                        // not from the current bitmap. The old bitmap is recycled only when a
                        // different one was returned.
                        Bitmap scaledBmap = Bitmap.createScaledBitmap(bmap, newWidth, newHeight, false);
                        if (scaledBmap != bmap) {
                            bmap.recycle();
                        }
                        bmap = scaledBmap;
                        if (bmap == null) {
                            if (Loger.isLoggable("Loger", Log.VERBOSE)) {
                                Loger.v("GoMmsPicCompress",
                                        "Bitmap.createScaledBitmap returned NULL!");
                            }
                            return null;
                        }
                    }

                    out = new ByteArrayOutputStream();
                    bmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    if (out.size() > sizeLimit) {
                        // Quality is cut in proportion to the overshoot, floored at 50, and the
                        // bitmap is encoded once more. At 95 with a 300000-byte limit, a
                        // 380000-byte result gives 75, and a 600000-byte result gives 47, which
                        // becomes 50.
                        quality = quality * sizeLimit / out.size();
                        if (quality < 50) {
                            quality = 50;
                        }
                        if (Loger.isLoggable("Loger", Log.VERBOSE)) {
                            Loger.v("GoMmsPicCompress",
                                    "getResizedImageData: compress(2) w/ quality=" + quality);
                        }
                        out = new ByteArrayOutputStream();
                        bmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    }
                } catch (OutOfMemoryError oe) {
                    // Running out of memory skips the rest of this pass. out keeps the previous
                    // output or stays null, and the smaller factor applies next time.
                    Loger.w("GoMmsPicCompress",
                            "getResizedImageData - image too big (OutOfMemoryError), will try "
                                    + " with smaller scale factor, cur scale factor: "
                                    + initialScaleFactor);
                    // fall through and keep trying with a smaller scale factor.
                }
                if (Loger.isLoggable("Loger", Log.VERBOSE)) {
                    Loger.v("GoMmsPicCompress", "attempt=" + attempt + " size="
                            + (out == null ? 0 : out.size()) + " width="
                            + (imageWidth * initialScaleFactor) + " height="
                            + (imageHeight * initialScaleFactor) + " scaleFactor="
                            + initialScaleFactor + " quality=" + quality);
                }
                // The factor shrinks after every pass, but the loop ends as soon as the output
                // fits.
                initialScaleFactor *= 0.75;
                ++attempt;
                // A null out means no pass has produced output yet, so the loop goes on. With
                // attempt reset to 1 and required to stay below 6, at most five passes run.
                tryAgain = (out == null || out.size() > sizeLimit);
            } while (tryAgain && attempt < maxAttempts);

            // The last bitmap is freed; only the encoded bytes in out are kept.
            bmap.recycle();

            if (Loger.isLoggable("Loger", Log.VERBOSE) && tryAgain) {
                Loger.v("GoMmsPicCompress",
                        "getResizedImageData returning NULL because the result is too big: "
                                + " requested max: " + sizeLimit + " actual: " + out.size());
            }

            return tryAgain ? null : out.toByteArray();
        } catch (Throwable e) {
            // Any other failure ends the method with null.
            Loger.e("GoMmsPicCompress", "", e);
            return null;
        }
    }

}
