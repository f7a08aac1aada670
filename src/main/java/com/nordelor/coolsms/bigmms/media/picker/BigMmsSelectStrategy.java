/*
 * Drives a photo picker grid for building an MMS. Position 0 opens the camera, other taps open a
 * full-image preview, and checkbox taps toggle items in the shared SelectionManager singleton, up
 * to selectionLimit items. The confirm button, or an OK result from the preview, starts
 * SelectedFilesTask. That task shrinks or re-encodes the selected images into bigMmsDirectory in
 * the background, then returns them to the calling activity as a list of FileInfo bundles plus an
 * MMS type. A camera capture takes its own path: the photo is re-encoded to fit the size setting
 * and returned as a normal MMS. Grid contents come either from the loader cursor or from a chosen
 * category, and both paths put a camera placeholder at index 0.
 */
package com.nordelor.coolsms.bigmms.media.picker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter.GridItemHolder;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageBrowserActivity;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;
import com.nordelor.coolsms.bigmms.media.smoothload.SmoothImageLoader;
import com.nordelor.coolsms.bigmms.media.utils.BitmapDecoder;
import com.nordelor.coolsms.ui.composemessage.media.ImageCompressor;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.util.BitmapUtil;
import com.nordelor.coolsms.util.DirectoryUtil;
import com.nordelor.coolsms.util.Loger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Picker strategy that supplies selection, compression and result delivery for the grid view and
 * confirm button it inherits from CameraFolderPicker.
 */
public class BigMmsSelectStrategy extends CameraFolderPicker {
    /**
     * Static, so one dialog reference is shared by every instance. onPreExecute creates it only
     * when the selection's total size reaches the MMS limit, and onPostExecute dismisses it and
     * clears it back to null.
     */
    static ProgressDialog progressDialog;
    /**
     * Holds the latest compression task. The dialog's cancel listener cancels whichever task this
     * field holds when the user backs out.
     */
    private SelectedFilesTask compressTask;

    /**
     * Maximum number of selected items. onCheckboxClick refuses new selections once
     * SelectionManager holds this many, and passes the number into the toast text.
     */
    private int selectionLimit = 8;
    /**
     * When true, the confirm button picks type 16386 even when only one image is selected.
     */
    private boolean forceMms = false;

    /**
     * Output folder for every re-encoded file. Names start with autocompress plus the current
     * millisecond time, and that prefix is how the per-item loop recognises and skips items
     * already processed by an earlier run.
     */
    public static final String bigMmsDirectory = Environment.getExternalStorageDirectory() + "/COOLSMS/BigMms/";


    /**
     * Background step between confirm and result. The argument array is {mmsType, shouldCategory,
     * maxDecodeSize} and the returned array is {ArrayList<Bundle>, mmsType}, which onPostExecute
     * reads. It changes the FileInfo objects held by SelectionManager in place, repointing
     * fileSize and thumbnailPath at the new files.
     */
    private class SelectedFilesTask extends AsyncTask<Object[], Void, Object[]> {
        /**
         * Returns null when SelectionManager has no item list or no arguments were passed.
         * Otherwise it takes one of two paths: a single-item path (GIF or other) that only
         * quality-compresses a file over the limit, or a per-item path that rotates, recompresses
         * or copies each image.
         */
        @Override
        protected Object[] doInBackground(Object[]... attachments) {
            ArrayList<Bundle> result = null;
            Object[] compressArgs = attachments[0];
            Object[] copyOfCompressArgs = null;
            // The size setting string is multiplied by 1024, so a setting of "300" gives a limit
            // of 307200 bytes. parseInt throws if the setting is not a number.
            int mmsLimit = Integer.parseInt(MmsConfig.getMmsSizeSetting(activity.getApplicationContext())) * 1024;
            // The casts below expect at least three entries in exactly this order; only length > 0
            // is checked here.
            if (SelectionManager.getInstance().getItems() != null && compressArgs != null && compressArgs.length > 0) {
                int mmsType = (int) compressArgs[0];
                boolean shouldCategory = (boolean) compressArgs[1];
                int maxDecodeSize = (int) compressArgs[2];
                // The size is only an initial capacity; bundles are appended below in selection
                // order.
                result = new ArrayList<Bundle>(SelectionManager.getInstance().getCount());
                // The result of makeDir only gates the per-item loop. A null here leaves every
                // item unprocessed, but each item is still added to the result.
                File bigMmsDir = DirectoryUtil.makeDir(bigMmsDirectory);
                // One Options object is reused for every item, which is why inSampleSize and
                // inJustDecodeBounds are set again before each decode.
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

                // Taken only when exactly one non-null item with a full path is selected. Every
                // other case, including a single item whose path is null, falls through to the
                // per-item loop.
                if (SelectionManager.getInstance().getItems() != null && SelectionManager.getInstance().getCount() == 1 && SelectionManager.getInstance().getItems().get(0) != null && ((FileInfo) SelectionManager.getInstance().getItems().get(0)).fullFilePath != null) {
                    // A GIF is only rewritten when it exceeds the limit; a smaller GIF is returned
                    // with its original path and size.
                    if (((FileInfo) SelectionManager.getInstance().getItems().get(0)).fullFilePath.endsWith(".gif")) {
                        FileInfo fileInfo = (FileInfo) SelectionManager.getInstance().getItems().get(0);
                        if (fileInfo.fileSize > mmsLimit) {
                            try {
                                Bitmap originalBitmap = BitmapDecoder.decode(fileInfo.fullFilePath);
                                String tempFileName = bigMmsDirectory + "autocompress" + System.currentTimeMillis() + ".png";
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                                int options = 100;
                                // Quality ladder: 100 is tried before the loop and again on the
                                // first pass, then 90, 80 and so on down to 0. After the pass at
                                // 0, options becomes -10 and the loop ends even if the data is
                                // still too large. Each pass re-encodes from the full bitmap.
                                while (baos.toByteArray().length > mmsLimit && options >= 0) {// 循环判断压缩后图片是否大于限制大小,大于继续压缩
                                    baos.reset();// 重置baos即清空baos
                                    originalBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                                    options -= 10;// 每次都减少10
                                }
                                ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中



                                // The shrunken JPEG bytes are decoded back into a bitmap only so
                                // BitmapUtil.saveBitmap can write them out, which re-encodes once
                                // more at quality 85.
                                Bitmap newBitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

                                String tempFilePath = BitmapUtil.saveBitmap(tempFileName, newBitmap, Bitmap.CompressFormat.JPEG, 85);

                                File tempFile = new File(tempFilePath);

                                // Only a readable regular file replaces the item's size and
                                // thumbnailPath; fullFilePath keeps pointing at the original file.
                                if (tempFile != null && tempFile.isFile() && tempFile.canRead()) {
                                    fileInfo.fileSize = tempFile.length();
                                    fileInfo.thumbnailPath = tempFilePath;

                                }
                            } catch (Exception e) {
                                // A decode or save failure leaves the FileInfo unchanged, so the
                                // original file is returned as it was.
                                e.printStackTrace();
                            }
                        }

                        // The bundle is built after any update, so the receiver sees the
                        // compressed file's thumbnailPath and size.
                        result.add(fileInfo.toBundles());

                        // Same {list, mmsType} shape as the per-item path returns.
                        copyOfCompressArgs = new Object[]{result, mmsType};
                    } else {
                        FileInfo fileInfo = (FileInfo) SelectionManager.getInstance().getItems().get(0);
                        if (fileInfo.fileSize > mmsLimit) {

                            // A decode failure is logged and leaves originalBitmap null, which
                            // skips compression and returns the original file untouched.
                            Bitmap originalBitmap = null;
                            try {
                                originalBitmap = BitmapDecoder.decode(fileInfo.fullFilePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (originalBitmap != null) {

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                            int options = 100;
                            while (baos.toByteArray().length > mmsLimit && options >= 0) {// 循环判断压缩后图片是否大于限制大小,大于继续压缩
                                baos.reset();// 重置baos即清空baos
                                originalBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                                options -= 10;// 每次都减少10
                            }
                            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
                            Bitmap newBitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
                            String tempFileName = bigMmsDirectory + "autocompress" + System.currentTimeMillis() + ".png";
                            String tempFilePath = BitmapUtil.saveBitmap(tempFileName, newBitmap, Bitmap.CompressFormat.JPEG, 85);
                            File tempFile = new File(tempFilePath);

                            if (tempFile != null && tempFile.isFile() && tempFile.canRead()) {
                                fileInfo.fileSize = tempFile.length();
                                fileInfo.thumbnailPath = tempFilePath;
                            }
                            }
                        }

                        result.add(fileInfo.toBundles());

                        copyOfCompressArgs = new Object[]{result, mmsType};
                    }
                } else {
                    // Per-item path: each item goes through a do/while(false) block whose break
                    // statements act as early exits. Its bundle is added afterwards, whatever
                    // happened inside the block.
                    if (SelectionManager.getInstance().getItems() != null && SelectionManager.getInstance().getCount() > 0) {


                        for (FileInfo item : (ArrayList<FileInfo>) SelectionManager.getInstance().getItems()) {
                            if (item != null) {
                                if (bigMmsDir != null) {
                                    do {
                                        // Skipped when the caller passed shouldCategory false,
                                        // when there is no thumbnail path, when the path is
                                        // already an autocompress output, or for GIFs, which are
                                        // returned unchanged.
                                        if (!shouldCategory || TextUtils.isEmpty(item.thumbnailPath) || item.thumbnailPath.contains("autocompress") || item.fullFilePath.endsWith(".gif")) {
                                            break;
                                        }


                                        String tempFileName = null;

                                        // The output extension follows the source: a thumbnail
                                        // path containing .png stays PNG and anything else becomes
                                        // .jpg. The rotate step later uses this name to choose the
                                        // save format.
                                        if (!TextUtils.isEmpty(item.thumbnailPath) && item.thumbnailPath.contains(".png")) {
                                            tempFileName = bigMmsDirectory + "autocompress" + System.currentTimeMillis() + ".png";

                                        } else {
                                            tempFileName = bigMmsDirectory + "autocompress" + System.currentTimeMillis() + ".jpg";

                                        }


                                        // 读取图像的旋转角度
                                        if (Loger.isD())
                                            Loger.i("MediaSelectBigMms", "get picture degree -- start");
                                        // The EXIF orientation of the thumbnail decides between
                                        // the compress-or-copy branch and the decode-rotate-save
                                        // branch further down.
                                        int degree = BitmapUtil.getExifRotation(activity.getApplicationContext(), Uri.fromFile(new File(item.thumbnailPath)));
                                        if (Loger.isD())
                                            Loger.i("MediaSelectBigMms", "get picture degree -- end");

                                        boolean isRotatedBitmap = false;
                                        // Only exact quarter turns count as rotated. Any other
                                        // reported value takes the unrotated path.
                                        switch (degree) {
                                            case 90:
                                            case 180:
                                            case 270:
                                                isRotatedBitmap = true;
                                                break;
                                            case 0:
                                            default:
                                                isRotatedBitmap = false;
                                                break;
                                        }

                                        // Unrotated images are compressed to bytes by
                                        // ImageCompressor or copied byte for byte, then written to
                                        // tempFileName. This branch always ends in break, so the
                                        // rotate step below only ever sees rotated images.
                                        if (isRotatedBitmap == false) {
                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "go into the no retation operation step -- start");

                                            // Normal MMS keeps 5000 bytes of headroom. With a
                                            // 307200-byte limit, any file over 302200 bytes is
                                            // recompressed against a 302200-byte target; smaller
                                            // files leave this array null.
                                            byte[] originalBitmapBytes = null;
                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "get file limited size from sharedPreferences -- end");
                                            // 16385: normal MMS, 16386: big MMS
                                            if (mmsType == 16385 && item.fileSize > mmsLimit - 5000) {
                                                // in case of file size overhead, so do rebuild it
                                                // to a smaller one to fit the
                                                // limitation
                                                if (MmsConfig.isUnlimitedSize(activity.getApplicationContext())) {
                                                    // The compressor depends on
                                                    // MmsConfig.isUnlimitedSize: compressFile takes only
                                                    // the byte target, while resizeImage also takes the
                                                    // configured maximum width and height.
                                                    originalBitmapBytes = ImageCompressor.compressFile(mmsLimit - 5000, item.thumbnailPath);
                                                    if (Loger.isD())
                                                        Loger.i("MediaSelectBigMms", "get bitmap bytes, in case of file size overhead, isMmsResolutionPreserve() -- end");
                                                } else {
                                                    originalBitmapBytes = ImageCompressor.resizeImage(MmsConfig.getMaxImageWidth(activity.getApplicationContext()), MmsConfig.getMaxImageHeight(activity.getApplicationContext()), mmsLimit - 5000, item.thumbnailPath);
                                                    if (Loger.isD())
                                                        Loger.i("MediaSelectBigMms", "get bitmap bytes, in case of file size overhead, !isMmsResolutionPreserve() -- end");
                                                }
                                            } else if (mmsType == 16386) {
                                                // Big MMS copies the file unchanged when it fits
                                                // under the full limit, with no 5000-byte headroom.
                                                if (item.fileSize > mmsLimit) {
                                                    originalBitmapBytes = ImageCompressor.compressFile(mmsLimit, item.thumbnailPath);
                                                } else {
                                                    // The buffer is sized from the recorded fileSize.
                                                    // This copy reads from fullFilePath, whereas the
                                                    // compressors above read thumbnailPath.
                                                    originalBitmapBytes = new byte[(int) item.fileSize];

                                                    BufferedInputStream in = null;
                                                    try {
                                                        File originalFile = new File(item.fullFilePath);
                                                        in = new BufferedInputStream(new FileInputStream(originalFile));
                                                        in.read(originalBitmapBytes);

                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (in != null) {
                                                            try {
                                                                in.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                                if (Loger.isD())
                                                    Loger.i("MediaSelectBigMms", "get bitmap bytes, in case of file size within the limitation of size -- end");
                                            }

                                            // Null bytes leave the item pointing at its original
                                            // file. This happens, for example, with a normal MMS
                                            // image already under limit minus 5000.
                                            if (originalBitmapBytes != null) {

                                                // Write failures are swallowed. The stream is closed
                                                // in finally, and the item keeps its previous path
                                                // and size.
                                                FileOutputStream outputStream = null;
                                                try {
                                                    File tempFile = new File(tempFileName);
                                                    outputStream = new FileOutputStream(tempFile);
                                                    outputStream.write(originalBitmapBytes);
                                                    outputStream.flush();

                                                    // The item is only repointed when something was
                                                    // actually written; the break that follows skips the
                                                    // rotate step.
                                                    if (tempFile != null && tempFile.length() > 0) {
                                                        item.fileSize = tempFile.length();
                                                        item.thumbnailPath = tempFileName;
                                                    }
                                                    if (Loger.isD())
                                                        Loger.i("MediaSelectBigMms", "save bitmap bytes to sdcard as file -- end");
                                                    break;
                                                } catch (Throwable e) {
                                                } finally {
                                                    if (outputStream != null) {
                                                        try {
                                                            outputStream.close();
                                                        } catch (IOException e) {
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        // Rotated images only: read the bounds, downsample by
                                        // width, rotate by the EXIF angle, then save under
                                        // tempFileName. Any failure here, including running out of
                                        // memory while decoding, is swallowed and the item keeps
                                        // its original path.
                                        try {
                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "decode picture file -- start");
                                            // 读取压缩图片

                                            decodeOptions.inSampleSize = 1;
                                            decodeOptions.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(item.thumbnailPath, decodeOptions);
                                            // Integer division happens before Math.round. With
                                            // maxDecodeSize 640, a 1920-pixel-wide image gives 3
                                            // and a 1000-pixel one gives 1. Widths under 640 give
                                            // 0, which BitmapFactory treats as 1.
                                            int scale = Math.round(decodeOptions.outWidth / maxDecodeSize);
                                            decodeOptions.inSampleSize = scale;
                                            decodeOptions.inJustDecodeBounds = false;
                                            Bitmap originBitmap = BitmapFactory.decodeFile(item.thumbnailPath, decodeOptions);
                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "decode picture file -- end");
                                            // 创建新图片
                                            Matrix matrix = new Matrix();
                                            // Rotating after decoding means the saved file holds
                                            // upright pixels. createBitmap with filter false
                                            // applies the matrix without smoothing.
                                            matrix.postRotate(degree);
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, false);
                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "create rotated picture file -- end");

                                            String tempFilePath = null;

                                            if (rotatedBitmap != null) {
                                                // PNG ignores the quality value; JPEG outputs are
                                                // written at quality 85.
                                                if (tempFileName.contains(".png")) {
                                                    tempFilePath = BitmapUtil.saveBitmap(tempFileName, rotatedBitmap, Bitmap.CompressFormat.PNG, 85);

                                                } else {
                                                    tempFilePath = BitmapUtil.saveBitmap(tempFileName, rotatedBitmap, Bitmap.CompressFormat.JPEG, 85);

                                                }
                                                // The rotated bitmap is recycled as soon as it is
                                                // saved, freeing its pixel memory before the next
                                                // item is processed.
                                                if (rotatedBitmap != null) {
                                                    rotatedBitmap.recycle();
                                                }
                                            }
                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "save new picture file -- end");
                                            // The path returned by saveBitmap, not tempFileName,
                                            // becomes the new thumbnailPath, and only when it
                                            // names a readable file.
                                            if (!TextUtils.isEmpty(tempFilePath)) {
                                                File tempFile = new File(tempFilePath);

                                                if (tempFile != null && tempFile.isFile() && tempFile.canRead()) {
                                                    item.fileSize = tempFile.length();
                                                    item.thumbnailPath = tempFilePath;
                                                }
                                            }

                                            if (Loger.isD())
                                                Loger.i("MediaSelectBigMms", "get the length of the new picture file -- end");
                                        } catch (Throwable e) {
                                        }
                                    } while (false);
                                }
                                // Each non-null item contributes its bundle whether or not it was
                                // processed, so the result keeps the selection's order.
                                if (item != null) {
                                    Bundle bundle = item.toBundles();
                                    if (bundle != null) {
                                        result.add(bundle);
                                    }
                                }
                            }
                        }

                    }
                    // Set even when the list is empty, so this path always returns the {list,
                    // mmsType} pair.
                    copyOfCompressArgs = new Object[]{result, mmsType};
                }
            }
            return copyOfCompressArgs;
        }

        /**
         * Runs on the UI thread. It dismisses the shared dialog, builds the result Intent with the
         * bundle list, mms_type and media_type 110, and finishes the activity. The launching
         * intent's extras are copied last, so a caller key with the same name overrides the values
         * set here.
         */
        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            progressDialog = null;
            ArrayList<Bundle> arraylist = (ArrayList) result[0];
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("result_arraylist", arraylist);
            intent.putExtra("mms_type", (Integer) result[1]);
            intent.putExtra("media_type", 110);
            intent.putExtras(activity.getIntent());

            // With exactly one item, the Intent also carries that item's thumbnail as a file URI;
            // after rewriting, that is the autocompress output.
            if (arraylist.size() == 1) {
                Bundle bundle = arraylist.get(0);
                if (bundle != null) {
                    FileInfo fileInfo = new FileInfo(bundle);
                    if (fileInfo != null && !TextUtils.isEmpty(fileInfo.thumbnailPath)) {
                        File file = new File(fileInfo.thumbnailPath);
                        if (file != null) {
                            intent.setData(Uri.fromFile(file));
                        }
                    }
                }
            }
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }

        /**
         * Sums fileSize over the selection before any compression, and shows the dialog only when
         * the total reaches the limit. For example, two 200000-byte photos against a 307200-byte
         * limit show it. Cancelling the dialog cancels the task and refreshes the grid; AsyncTask
         * then skips onPostExecute, so the activity stays open.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            long filesSize = 0;
            for (FileInfo item : (ArrayList<FileInfo>) SelectionManager.getInstance().getItems()) {
                if (item != null) {
                    filesSize += item.fileSize;
                }
            }

            int mmsLimit = Integer.parseInt(MmsConfig.getMmsSizeSetting(activity.getApplicationContext())) * 1024;
            if (filesSize >= mmsLimit) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(true); // 设置进度条是否可以按退回键取消
                progressDialog.setMessage(activity.getString(R.string.compressing)); // 设置进度条的提示信息
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        compressTask.cancel(true);
                        adapter.notifyDataSetChanged();
                    }
                });
                if (!progressDialog.isShowing()) {
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


    }

    /**
     * Builds the grid adapter from the inherited items list and this strategy. onLoadFinished or
     * onCategorySelected fill that list later, each followed by notifyDataSetChanged.
     */
    public BigMmsSelectStrategy(Activity activity) {
        super(activity);

        adapter = new MediaBigImageAdapter(items, this.activity, BigMmsSelectStrategy.this);
    }

    /**
     * For real items, the whole clickArea toggles selection through onCheckboxClick. The thumbnail
     * is loaded from fullFilePath, not thumbnailPath.
     */
    @Override
    public void onBindItem(int index, final GridItemHolder holder, final FileInfo fileInfo, View convertView) {
        // Position 0 is the camera placeholder inserted by onLoadFinished and onCategorySelected, so it
        // gets no checkbox and no thumbnail.
        if (index == 0) {
            // do nothing. Its displaying camera icon.
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setSelected(fileInfo.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.badge.setVisibility(View.GONE);
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckboxClick(holder, fileInfo, index);
                }
            });
            SmoothImageLoader.getInstance().load(fileInfo.fullFilePath, holder.thumbnail, true);
        }
    }

    /**
     * Grid taps go to onItemClick with a null holder and item, since that method only needs the
     * position. The confirm button starts compression.
     */
    @Override
    public void initListeners() {
        super.initListeners();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                BigMmsSelectStrategy.this.onItemClick(null, null, position);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mmsType;
                // Nothing happens with an empty selection. Otherwise one image is sent as normal
                // MMS and two or more as big MMS, so 1 gives 16385 and 3 gives 16386, unless
                // forceMms is set.
                if (SelectionManager.getInstance().getCount() >= 1) {
                    compressTask = new SelectedFilesTask();
                    // 16386: big MMS, 16385: normal MMS
                    mmsType = forceMms || SelectionManager.getInstance().getCount() >= 2 ? 16386 : 16385;

                    // The arguments are in the order doInBackground unpacks them: mmsType,
                    // shouldCategory true so images get processed, and a 640-pixel width for
                    // downsampling rotated images.
                    Object[] args = new Object[]{mmsType, true, 640};
                    // A new task is created on each press because an AsyncTask instance can only
                    // be executed once.
                    compressTask.execute(new Object[][]{args});
                }
            }
        });
    }

    /**
     * Index 0 launches the camera through openCamera. Other positions open the preview at index -
     * 1 because the placeholder shifts the grid by one, so grid position 3 is category item 2. The
     * preview returns with request code 2.
     */
    @Override
    public void onItemClick(GridItemHolder holder, FileInfo fileInfo, final int index) {
        if (index == 0) {
            openCamera();
            return;
        }
        if (items.size() > 0) {
            Intent intent = new Intent(activity, MediaBigImageBrowserActivity.class);
            intent.putExtra("current_path", currentCategory);
            intent.putExtra("current_index", index - 1);
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Adding an item when the limit is reached only shows the toast. Adding below the limit marks
     * and registers the item, and removing a selected item unmarks and unregisters it. Afterwards
     * the confirm button is enabled exactly when at least one item is selected.
     */
    @Override
    public void onCheckboxClick(GridItemHolder holder, FileInfo fileInfo, int index) {
        if (fileInfo != null) {
            if (!fileInfo.selected && SelectionManager.getInstance().getCount() >= selectionLimit) {
                Toast.makeText(activity, activity.getString(R.string.big_mms_selected_images_limitation, selectionLimit), Toast.LENGTH_SHORT).show();
            } else if (!fileInfo.selected && SelectionManager.getInstance().getCount() < selectionLimit) {
                fileInfo.selected = !fileInfo.selected;
                SelectionManager.getInstance().add(fileInfo);

                holder.checkBox.setSelected(fileInfo.selected);
            } else if (fileInfo.selected && SelectionManager.getInstance().getCount() <= selectionLimit) {
                fileInfo.selected = !fileInfo.selected;
                SelectionManager.getInstance().remove(fileInfo);

                holder.checkBox.setSelected(fileInfo.selected);
            }

            if (SelectionManager.getInstance().getCount() == 0) {
                confirmButton.setEnabled(false);
            } else if (SelectionManager.getInstance().getCount() > 0) {
                confirmButton.setEnabled(true);
            }
        }
    }

    /**
     * Code 1 re-encodes the captured photo in a background task and returns it on its own. Code 2
     * either refreshes the grid and confirm state after a non-OK preview, or compresses the
     * selection as big MMS when the preview was confirmed.
     */
    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {

        // 1: camera capture, 2: big image preview
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                // The captured file is decoded, deleted, and rewritten under a fresh name in
                // cameraDir as a quality-reduced JPEG, so capturedFile ends up naming the new
                // file.
                new AsyncTask<Void, Void, Void>() {
                    private TimedProgressDialog timedDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if (timedDialog == null) {
                            timedDialog = new TimedProgressDialog(activity);
                            timedDialog.setMessage((CharSequence) activity.getString(R.string.compressing));
                        }
                        if (!timedDialog.isShowing()) {
                            try {
                                timedDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Bitmap mImageBitmap = null;
                        try {
                            mImageBitmap = BitmapDecoder.decode(capturedFile.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The original capture is deleted whether or not decoding succeeded; the
                        // new file is only written when a bitmap was decoded.
                        if (capturedFile.exists()) {
                            capturedFile.delete();
                        }
                        int mmsLimit = Integer.parseInt(MmsConfig.getMmsSizeSetting(activity.getApplicationContext())) * 1024;
                        BufferedOutputStream bo = null;
                        FileOutputStream fo = null;
                        if (mImageBitmap != null) {
                            try {
                                capturedFile = new File(cameraDir, createImageFileName());
                                fo = new FileOutputStream(capturedFile);
                                bo = new BufferedOutputStream(fo);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                        baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                                int options = 100;
                                // Same quality ladder as SelectedFilesTask, but the final bytes go
                                // straight to the file with no further re-encode.
                                while (baos.toByteArray().length > mmsLimit && options >= 0) {// 循环判断压缩后图片是否大于限制大小,大于继续压缩
                                    baos.reset();// 重置baos即清空baos
                                    mImageBitmap.compress(Bitmap.CompressFormat.JPEG, options,
                                            baos);// 这里压缩options%，把压缩后的数据存放到baos中
                                    options -= 10;// 每次都减少10
                                }
                                bo.write(baos.toByteArray());
                                bo.flush();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (bo != null) {
                                    try {
                                        bo.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (fo != null) {
                                    try {
                                        fo.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // Delivers nothing when the activity or its window is gone.
                        if (activity == null || activity.getWindow() == null) {
                            return;
                        }
                        if (timedDialog != null && timedDialog.isShowing()) {
                            timedDialog.dismiss();
                        }
                        // If the rewritten file does not exist, buildSingleFileList returns null
                        // and returnResult falls back to the current selection.
                        ArrayList arrayList = buildSingleFileList(capturedFile.getAbsolutePath());
                        // A camera photo is always sent as normal MMS, type 16385.
                        returnResult(arrayList, 16385);
                    }
                }.execute();

            }
        } else if (requestCode == 2) {
            // A non-OK result only refreshes the grid and the confirm button's state from
            // SelectionManager.
            if (resultCode != Activity.RESULT_OK) {
                adapter.notifyDataSetChanged();
                if (SelectionManager.getInstance().getCount() == 0) {
                    confirmButton.setEnabled(false);
                } else if (SelectionManager.getInstance().getCount() > 0) {
                    confirmButton.setEnabled(true);
                }
            } else {
                // A confirmed preview is sent as big MMS even for a single selection, unlike a
                // press of the confirm button.
                compressTask = new SelectedFilesTask();
                Object[] args = new Object[]{16386, true,
                        640};
                compressTask.execute(new Object[][]{args});
            }
        }
    }

    /**
     * Repopulates SelectionManager from the cursor first, then shows only the items of the current
     * category.
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        SelectionManager.getInstance().loadFromCursor(data);

        items.clear();
        // A null category list leaves the grid holding just the placeholder.
        if (SelectionManager.getInstance().getItemsByCategory(currentCategory) != null)
            items.addAll(SelectionManager.getInstance().getItemsByCategory(currentCategory));
        // The camera placeholder always goes first, ahead of the category items; onBindItem and
        // onItemClick rely on that.
        items.add(0, placeholderInfo);
        adapter.notifyDataSetChanged();

    }

    /**
     * A null or empty list is replaced by bundles of every current selection. It builds the same
     * Intent as SelectedFilesTask.onPostExecute, but logs a statistics event first and sets the
     * data URI only when the thumbnail is an existing regular file.
     */
    private void returnResult(ArrayList result, int mmsType) {
        if (result == null || result.isEmpty()) {
            result = new ArrayList<Bundle>(SelectionManager.getInstance().getCount());

            for (FileInfo fileInfo : (ArrayList<FileInfo>) SelectionManager.getInstance().getItems()) {
                if (fileInfo != null && fileInfo != null) {
                    Bundle bundle = fileInfo.toBundles();
                    if (bundle != null) {
                        result.add(bundle);
                    }
                }
            }
        }

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("result_arraylist", result);
        intent.putExtra("mms_type", mmsType);
        intent.putExtra("media_type", 110);
        logPreviewEvent(mmsType, result.size());

        if (result.size() == 1) {
            Bundle bundle = ((ArrayList<Bundle>) result).get(0);
            if (bundle != null) {
                FileInfo fileInfo = new FileInfo(bundle);
                if (fileInfo != null && !TextUtils.isEmpty(fileInfo.thumbnailPath)) {
                    File file = new File(fileInfo.thumbnailPath);
                    if (file != null && file.isFile()) {
                        intent.setData(Uri.fromFile(file));
                    }
                }
            }
        }

        intent.putExtras(activity.getIntent());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }


    /**
     * Buckets the item count for statistics: 1 gives go_1, 2-3 gives go_2_3, 4-5 gives go_4_5 and
     * 6-8 gives go_6_8. A count of 0 or above 8 keeps the go_1 default, and types other than 16385
     * and 16386 log nothing.
     */
    private void logPreviewEvent(int type, int size) {
        String label = "go_1";
        if (size == 1) {
            label = "go_1";
        } else if (size > 1&&size<4) {
            label = "go_2_3";
        } else if (size > 3&&size<6) {
            label = "go_4_5";
        }else if (size > 5&&size<9) {
            label = "go_6_8";
        }

        if (type == 16386) {
            StatisticsUploader.logEvent("photo_preview_bigmms", label);
        } else if (type == 16385) {
            StatisticsUploader.logEvent("photo_preview_mms", label);
        }
    }

    /**
     * Same refresh as onLoadFinished, but addAll here needs a non-null list for the category
     * because there is no null check.
     */
    @Override
    public void onCategorySelected(String category) {
        items.clear();
        items.addAll(SelectionManager.getInstance().getItemsByCategory(category));
        items.add(0, placeholderInfo);
        adapter.notifyDataSetChanged();

    }
    /**
     * Wraps an existing file as a one-element list holding its FileInfo bundle, with thumbnailPath
     * equal to the full path. Returns null for a null name or a missing file.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ArrayList buildSingleFileList(String mFileName) {
        ArrayList result = null;
        if (mFileName != null) {
            File file = new File(mFileName);

            if (file.exists()) {
                FileInfo f = new FileInfo();
                f.fullFilePath = mFileName;
                f.filePath = file.getParent();
                f.fileName = file.getName();
                f.fileSize = file.length();
                f.modifiedDate = file.lastModified();
                f.thumbnailPath = f.fullFilePath;
                result = new ArrayList<Bundle>(1);
                result.add(f.toBundles());
            }

        }
        return result;
    }
    /**
     * Writes the cameraDir and capturedFile paths into the given bundle under dir and
     * takePhotoPath, the same keys onSaveInstanceState reads back.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (cameraDir != null) {
            state.putString("dir", cameraDir.getAbsolutePath());
        }
        if (capturedFile != null) {
            state.putString("takePhotoPath", capturedFile.getAbsolutePath());
        }
    }

    /**
     * Restores cameraDir and capturedFile from the dir and takePhotoPath keys, each only while it
     * is still null, so values already set are kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Loger.isD()) {
            Loger.e("+++++++++++++++======","strategy create");
        }
        if (outState != null) {
            if (cameraDir == null) {
                String fileName = outState.getString("dir");
                if (fileName != null) {
                    cameraDir = new File(fileName);
                }
            }
            if (capturedFile == null) {
                String fileName = outState.getString("takePhotoPath");
                if (fileName != null) {
                    capturedFile = new File(fileName);
                }
            }
        }
    }
}
