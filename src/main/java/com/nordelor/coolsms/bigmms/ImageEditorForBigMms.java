/*
 * Takes a list of picked media bundles from the launching intent, prepares them for a plain MMS or
 * a big MMS, and returns them to the caller through the activity result. onCreate rebuilds
 * FileInfo entries into mediaList and calls processLastMedia. For images, processLastMedia starts
 * CompressTask; for videos, it checks the file size in handleSingleVideo. CompressTask runs on a
 * background thread: it rewrites rotated or oversized non-GIF images as new files under
 * DIR_BIG_MMS_FILE_SAVE, updates each FileInfo's thumbnailPath and fileSize in place, and posts
 * the bundles and MMS type to the main-thread handler. The handler owns the progress dialog: a
 * start message shows it, a finish message builds the result intent and closes the activity, and
 * an abort message from cancelling the dialog stops the task.
 */
package com.nordelor.coolsms.bigmms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.ui.composemessage.media.ImageCompressor;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.util.BitmapUtil;
import com.nordelor.coolsms.util.DirectoryUtil;
import com.nordelor.coolsms.util.Loger;
import com.jb.gosms.gif.GifChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * onCreate sets no content view, so the only visible UI is the progress dialog and the toasts.
 */
public class ImageEditorForBigMms extends Activity {
	/**
	 * Key of the incoming list of FileInfo bundles. Every result intent copies the launching
	 * intent's extras, so this list also comes back to the caller.
	 */
	public static final String EXTRA_MEDIA_INFO_ARRAYLIST = "info_arraylist";
	public static final String EXTRA_IS_FROM_SCHEDULE_SMS = "is_from_schedule_sms";
          /**
           * Result extra that carries MMS_TYPE_MMS or MMS_TYPE_BIG_MMS. It tells the caller which
           * kind of message the returned media was prepared for.
           */
          public static final String EXTRA_MMS_TYPE = "mms_type";
          public static final int MMS_TYPE_MMS = 0x4001;
          public static final int MMS_TYPE_BIG_MMS = 0x4002;
          
          /**
           * Key of the returned list of FileInfo bundles, after any rewriting done by
           * CompressTask.
           */
          public static final String EXTRA_MEDIA_RESULT_ARRAYLIST = "result_arraylist";
          /**
           * EXTRA_RETURN_MEDIA_TYPE and MEDIA_TYPE hold the same key string. The type read in
           * onCreate and the type written to the result therefore share one extra name. The later
           * putExtras of the launching intent replaces the written value whenever the caller
           * supplied that extra.
           */
          public static final String EXTRA_RETURN_MEDIA_TYPE = "media_type";
          public static final String MEDIA_TYPE = "media_type";
          /**
           * MEDIA_TYPE_IMAGE is also the default when the launching intent has no media type
           * extra. processLastMedia has branches only for image and video.
           */
          public static final int MEDIA_TYPE_IMAGE = 0x6e;//0x6e=110
          public static final int MEDIA_TYPE_VIDEO = 0x78;//0x78=120
          public static final int MEDIA_TYPE_AUDIO = 0x82;//0x82=130
          
          /**
           * Stays 0 until onCreate reads it. Every delivery path echoes it back under
           * EXTRA_RETURN_MEDIA_TYPE.
           */
          private int mediaType = 0;
          
          /**
           * Created on the first start message and reused afterwards. It is only touched from the
           * handler.
           */
          private TimedProgressDialog progressDialog;
          
          
          /**
           * Start messages come from both onPreExecute and the background task, finish from
           * deliverResult, and abort from the dialog's cancel message.
           */
          public static final int HANDLER_CODE_TASK_START = 0x6f;//0x6f=111
          public static final int HANDLER_CODE_TASK_FINISH = 0x70;//0x70=112
          public static final int HANDLER_CODE_TASK_ABORT = 0x71;//0x71=113
          /**
           * The task most recently started by deliverMedia, kept so an abort message can cancel
           * it.
           */
          private CompressTask compressTask;
          /**
           * FileInfo entries built in onCreate from the incoming bundles, with null bundles
           * dropped. CompressTask reads this list directly and edits its entries in place.
           */
          private ArrayList mediaList;
          
          /**
           * Built with the no-argument constructor while the activity is created, so it is bound
           * to the main thread's looper. The background task can post to it, and the dialog and
           * finish calls still run on the UI thread.
           */
          private Handler handler = new Handler(){
        	  @Override
        	  public void handleMessage(Message msg) {
        		  if (msg == null) {
                            return;
                    }
        		  
        		  switch (msg.what) {
				case HANDLER_CODE_TASK_START:
					// The dialog is built only once. Later start messages, such as the second one
					// sent from the worker thread, just call show again on the same dialog.
					if (progressDialog == null) {
                        progressDialog = new TimedProgressDialog(ImageEditorForBigMms.this);
                        progressDialog.setProgressText(getString(R.string.compressing));
                        progressDialog.setCancelable(true);
                        // The cancel message targets this same handler with the abort code, so
                        // cancelling the dialog routes into the abort case below.
                        Message cancelMsg = handler.obtainMessage();
                        cancelMsg.what = HANDLER_CODE_TASK_ABORT;
                        progressDialog.setCancelMessage(cancelMsg);
                }
                progressDialog.show();
					
					break;
				case HANDLER_CODE_TASK_FINISH:
					// The dialog is dismissed before the result is checked, so it closes even when
					// the list turns out to be empty.
					if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                        }
                }
                // msg.obj is the bundle list from compressInBackground and msg.arg1 is its MMS
                // type. A null or empty list only dismisses the dialog and leaves the activity
                // open with no result set.
                if (msg.obj != null) {
                	 ArrayList<Bundle> arraylist = (ArrayList<Bundle>)msg.obj;
                        if ((arraylist != null) && !arraylist.isEmpty()) {
                                        Intent intent = new Intent();
                                        intent.putParcelableArrayListExtra(EXTRA_MEDIA_RESULT_ARRAYLIST,
                                                        arraylist);
                                        intent.putExtra(EXTRA_MMS_TYPE, msg.arg1);
                                        intent.putExtra(EXTRA_RETURN_MEDIA_TYPE, mediaType);
                                        
                                        // Copies every extra of the launching intent on top of the
                                        // ones above. Shared keys such as media_type take the
                                        // caller's value, and the incoming info list travels back
                                        // as well.
                                        intent.putExtras(ImageEditorForBigMms.this.getIntent());
                                        if (arraylist.size() == 1) {
                                                Bundle bundle = arraylist.get(0);
                                                if (bundle != null) {
                                                        FileInfo info = new FileInfo(bundle);
                                                        if ((info != null) && !TextUtils.isEmpty(info.thumbnailPath)) {
                                                        	File file = new File(info.thumbnailPath);
                                                                if (file != null) {
                                                                        intent.setData(Uri.fromFile(file));
                                                                }
                                                        }
                                                }
                                        }
                                        // -1 is the value of Activity.RESULT_OK.
                                        ImageEditorForBigMms.this.setResult(-1, intent);
                                        finish();
                        }
                }
					break;
				case HANDLER_CODE_TASK_ABORT:
					if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                        }
                }
                // Passing true lets the worker thread be interrupted. A cancelled AsyncTask calls
                // onCancelled instead of onPostExecute, so no finish message follows and the
                // activity is not finished here.
                if (compressTask != null) {
                        compressTask.cancel(true);
                }
					break;

				default:
					break;
			}
                }
                
          };
	/**
	 * Finishes without setting a result, so the caller sees RESULT_CANCELED, when the list extra
	 * is absent, empty, or holds only null bundles. Otherwise it hands off to processLastMedia.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
          // A launching intent without this extra is handled as an image pick.
          mediaType = intent.getIntExtra(MEDIA_TYPE, MEDIA_TYPE_IMAGE);
          ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra(EXTRA_MEDIA_INFO_ARRAYLIST);
          mediaList = new ArrayList();
          if ((bundles != null) && !bundles.isEmpty()) {
        	  for(int i=0;i<bundles.size();i++){
        		Bundle bundle = bundles.get(i);
                  if (bundle != null) {
                          FileInfo item = new FileInfo(bundle);
                          mediaList.add(item);
                  		}
        	  }
              // Reached when every incoming bundle was null, so nothing usable was built.
              if (mediaList.isEmpty()) {
                      finish();
                      return;
              }
              processLastMedia();
      } else {
              finish();
      }
	}
	/**
	 * Walks the whole list and keeps the last non-null entry; for entries [A, B, C] it picks C. It
	 * then routes by mediaType to compression or the video size check.
	 */
	private void processLastMedia() {
        FileInfo lastMedia = null;
        if ((mediaList != null) && (mediaList.size() > 0)) {
                Iterator iterator = mediaList.iterator();
                while (iterator.hasNext()) {
                        FileInfo fileInfo = (FileInfo)iterator.next();
                        if (fileInfo != null) {
                                lastMedia = fileInfo;
                        }
                }
        }
        if (lastMedia == null) {
                return;
        }
        if (this.mediaType == MEDIA_TYPE_IMAGE) {
                int mmstype = MMS_TYPE_MMS;
                // SelectionManager is a shared singleton, so this count comes from its own
                // selection state rather than from mediaList. For example, a count of 1 keeps
                // MMS_TYPE_MMS and a count of 3 gives MMS_TYPE_BIG_MMS.
                if (SelectionManager.getInstance().getSelectedCount() >= 2) {
                        mmstype = MMS_TYPE_BIG_MMS;
                }
                // Holds only the last item's bundle. The compress path started by deliverMedia
                // reads mediaList itself rather than this list.
                ArrayList arrayList = new ArrayList();
                arrayList.add(lastMedia.toBundles());
                deliverMedia(arrayList, mmstype, true);
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
                handleSingleVideo(lastMedia);
        }
}

/**
 * When z is true or the media is an image, compression runs asynchronously and the handler
 * delivers the result later. Otherwise the result is built right here from arrayList, or from
 * every non-null mediaList entry when arrayList is null or empty, and the activity finishes.
 */
private void deliverMedia(ArrayList arrayList, int mmstype, boolean z) {
        if (z || mediaType == MEDIA_TYPE_IMAGE) {
                 
                compressTask = new CompressTask();
                // The task reads these as the MMS type, the rewrite flag, and 640. The 640 is the
                // target width used to choose the decode sample size for rotated images.
                Object[] objects = new Object[] {mmstype, z, 640};
                // Wrapping the array in an Object[][] makes execute's varargs receive that outer
                // array itself. doInBackground can then cast params back to Object[][] and take
                // element 0 as these three values.
                compressTask.execute(new Object[][] {objects});
                return;
        }
        if ((arrayList == null) || arrayList.isEmpty()) {
                arrayList = new ArrayList(mediaList.size());
                if ((mediaList != null) && (mediaList.size() > 0)) {
                        Iterator iterator = mediaList.iterator();
                        while (true) {
                                if (!iterator.hasNext()) {
                                        break;
                                }
                                FileInfo item = (FileInfo)iterator.next();
                                if ((item == null) || (item == null)) {
                                        continue;
                                }
                                // Items whose toBundles returns null are left out, so the count
                                // logged below may be smaller than mediaList.
                                Bundle bundle = item.toBundles();
                                if (bundle != null) {
                                        arrayList.add(bundle);
                                }
                        }
                }
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(EXTRA_MEDIA_RESULT_ARRAYLIST, arrayList); 
        intent.putExtra(EXTRA_MMS_TYPE, mmstype);
        intent.putExtra(EXTRA_RETURN_MEDIA_TYPE, mediaType);
        // Logged before the activity finishes, using the final bundle count.
        logPreviewEvent(mmstype, arrayList.size());
        int fileCount = arrayList.size();
        // Unlike the handler path, this sets the data URI only when the thumbnail path names an
        // existing regular file.
        if (fileCount == 1) {
                Bundle fileInfoBundle = (Bundle)arrayList.get(0);
                if (fileInfoBundle != null) {
                        FileInfo fileInfo2 = new FileInfo(fileInfoBundle);
                        if ((fileInfo2 != null) && !TextUtils.isEmpty(fileInfo2.thumbnailPath)) {
                        	File fsFile = new File(fileInfo2.thumbnailPath);
                                if ((fsFile != null) && fsFile.isFile()) {
                                        intent.setData(Uri.fromFile(fsFile));
                                }
                        }
                }
        }
        // Added after the extras above, so launching-intent extras with the same keys override
        // them.
        intent.putExtras(getIntent());  
        setResult(-1, intent);
        finish(); 
}

/**
 * Maps the file count to a bucket label: 1 gives go_1, 2–3 go_2_3, 4–5 go_4_5, and 6–8 go_6_8. A
 * count of 0, or 9 and above, keeps the initial go_1.
 */
private void logPreviewEvent(int mmstype, int fileCount) {
                String bucket = "go_1";
                if (fileCount == 1) {
                    bucket = "go_1";
            } else if ((fileCount > 1) && (fileCount < 4)) {
                    bucket = "go_2_3";
            } else if ((fileCount > 3) && (fileCount < 6)) {
                    bucket = "go_4_5";
            } else if ((fileCount > 5) && (fileCount < 9)) {
                    bucket = "go_6_8";
            }
            // The event name depends on the MMS type; a type other than the two constants records
            // nothing.
            if (mmstype == MMS_TYPE_BIG_MMS) {
                    StatisticsUploader.recordEvent("photo_preview_bigmms", bucket);
            } else if (mmstype == MMS_TYPE_MMS) {
                    StatisticsUploader.recordEvent("photo_preview_mms", bucket);
            }
}
          public static final int BIG_MMS_FILE_SIZE_NORMAL = 10;
          /**
           * Used only as the limit text in the second size toast inside handleSingleVideo, where
           * it shows as 20M.
           */
          public static final int BIG_MMS_FILE_SIZE_SENOR = 20;
          /**
           * Computed once when the class loads, from the external storage root. CompressTask
           * writes its rotated and compressed images here and calls makeDir on it before each
           * batch.
           */
          public static final String DIR_BIG_MMS_FILE_SAVE = Environment
                          .getExternalStorageDirectory() + "/COOLSMS/BigMms/";
          /**
           * Accepts a video only if it fits the MMS size preference, read as megabytes. For
           * example, a preference of "1" allows up to 1 × 1024 × 1024 = 1048576 bytes, so a
           * 2000000-byte video is refused with a toast and the activity closes without a result.
           */
          private void handleSingleVideo(FileInfo fileInfo) {
        	  if(fileInfo!=null){
                          // Integer.parseInt throws NumberFormatException if the stored string is
                          // not a whole number; nothing here catches it.
                          int sizeNormal = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pref_key_mms_size2", MmsConfig.getDefaultMmsSize()));
                          if(fileInfo.fileSize > (sizeNormal*1024*1024)){
                                  // finish does not end this method, so the toast built after it
                                  // still runs and is shown.
                                  finish();
                                  // The toast shows the limit that the preference set.
                                  Toast.makeText(this, this.getString(R.string.big_mms_video_toast, sizeNormal+"M"), Toast.LENGTH_LONG).show();    
                                  return;
                          } else {
                                  // The video is returned unchanged as a one-item MMS_TYPE_MMS
                                  // result. Its thumbnail becomes the data URI when a thumbnail
                                  // path is set.
                                  Intent intent = new Intent();
                                  ArrayList<Bundle> bundles = new ArrayList<Bundle>();
                                  bundles.add(fileInfo.toBundles());
                                  intent.putParcelableArrayListExtra(EXTRA_MEDIA_RESULT_ARRAYLIST, bundles);
                                  intent.putExtra(EXTRA_MMS_TYPE, ImageEditorForBigMms.MMS_TYPE_MMS);
                                  intent.putExtra(EXTRA_RETURN_MEDIA_TYPE, mediaType);
                                  if(fileInfo != null && !TextUtils.isEmpty(fileInfo.thumbnailPath)) {
                                          File file = new File(fileInfo.thumbnailPath);
                                          if(file != null) {
                                                  intent.setData(Uri.fromFile(file));
                                          }
                                  }
                                  
                                  // As in the other paths, the launching intent's extras are
                                  // layered on last and win on shared keys.
                                  intent.putExtras(getIntent());
                                  
                                  // RESULT_OK here matches the -1 passed to setResult in the image
                                  // paths.
                                  setResult(RESULT_OK, intent);
                                  finish();
                          }
                          
                          if(fileInfo.fileSize > (sizeNormal*1024*1024)){
                                  finish();
                                  Toast.makeText(this, this.getString(R.string.big_mms_video_toast, BIG_MMS_FILE_SIZE_SENOR+"M"), Toast.LENGTH_LONG).show();    
                          } else if(fileInfo.fileSize <= 307200L) {
                                  Intent intent = new Intent();
                                  ArrayList<Bundle> bundles = new ArrayList<Bundle>();
                                  bundles.add(fileInfo.toBundles());
                                  intent.putParcelableArrayListExtra(EXTRA_MEDIA_RESULT_ARRAYLIST, bundles);
                                  intent.putExtra(EXTRA_MMS_TYPE, ImageEditorForBigMms.MMS_TYPE_MMS);
                                  intent.putExtra(EXTRA_RETURN_MEDIA_TYPE, mediaType);
                                  if(fileInfo != null && !TextUtils.isEmpty(fileInfo.thumbnailPath)) {
                                          File file = new File(fileInfo.thumbnailPath);
                                          if(file != null) {
                                                  intent.setData(Uri.fromFile(file));
                                          }
                                  }
                                  
                                  intent.putExtras(getIntent());
                                  
                                  setResult(RESULT_OK, intent);
                                  finish();
                          }
        	  }
          }

    /**
     * Raw AsyncTask. onPreExecute shows the dialog on the main thread, doInBackground rewrites
     * images, and onPostExecute forwards the outcome to the handler instead of finishing the
     * activity itself.
     */
    private class CompressTask extends AsyncTask
    {
            @Override
            protected Object doInBackground(Object... params) {
                    // The varargs array here is the Object[][] built in deliverMedia, so this cast
                    // succeeds.
                    return compressInBackground((Object[][])params);
            }
        
            @Override
            protected void onPostExecute(Object result) {
                    // Runs on the main thread once doInBackground returns; it does not run if the
                    // task was cancelled.
                    deliverResult((Object[])result);
            }
            
            @Override
            protected void onPreExecute() {
            	super.onPreExecute();
                // Queued on the main looper, so the dialog appears before any background work is
                // reported.
                handler.sendEmptyMessage(HANDLER_CODE_TASK_START);
            }
            
            
            /**
             * Produces {ArrayList of bundles, Integer mmsType} for deliverResult, or null when
             * mediaList or the parameter array is absent. Each non-null FileInfo yields one bundle
             * in list order, whether or not its image was rewritten. Only thumbnailPath and
             * fileSize change when a rewrite succeeds.
             */
            protected Object[] compressInBackground(Object[]... params) {
                    Object[] result = null;
                    Object[] param = params[0];
                    if ((mediaList != null) && (param != null) && (param.length > 0))
                    {
                            // Sent from the worker thread. The handler runs it on the main thread,
                            // where the existing dialog is shown again.
                            handler.sendEmptyMessage(HANDLER_CODE_TASK_START);
                            int mmsType = ((Integer)param[0]).intValue();
                            boolean pressureDegree = ((Boolean)param[1]).booleanValue();
                            int compressNum = ((Integer)param[2]).intValue();
                            ArrayList arrayList = new ArrayList(mediaList.size());
                            // If the directory cannot be made, a null here skips every rewrite and
                            // the original files are returned.
                            File directory = DirectoryUtil.makeDir(ImageEditorForBigMms.DIR_BIG_MMS_FILE_SAVE);
                            // One Options object is shared by all images. The rotate branch resets
                            // inSampleSize and inJustDecodeBounds before each use.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            ArrayList fileList = mediaList;
                    
                            if ((fileList != null) && (fileList.size() > 0))
                            {
                                    Iterator iterator = fileList.iterator();
                                    while (true)
                                    {
                                            if (!iterator.hasNext()) {
                                                    break;
                                            }
                                            FileInfo fileInfo = (FileInfo)iterator.next();
                                            if (fileInfo != null)
                                            {
                                                    // GIFs bypass all rewriting and keep their original
                                                    // path and size.
                                                    boolean isGif = GifChecker.isGif(fileInfo.fullFilePath);
                                                    if (!isGif) {
                                                            if (directory != null) {
                                                                    // Runs only when the flag from deliverMedia is true
                                                                    // and the path is not already an output of this
                                                                    // code. Every output name contains "autocompress",
                                                                    // so an entry rewritten once is not processed again.
                                                                    if((pressureDegree)&&(!TextUtils.isEmpty(fileInfo.thumbnailPath))&&(!fileInfo.thumbnailPath.contains("autocompress"))){
                                                                            // Output path is the save directory plus
                                                                            // "autocompress" and the current time in
                                                                            // milliseconds. It ends in .png when the source path
                                                                            // contains ".png" anywhere and in .jpg otherwise.
                                                                            String thumbnailSize = DIR_BIG_MMS_FILE_SAVE+"autocompress" +System.currentTimeMillis();
                                                                            if(!TextUtils.isEmpty(fileInfo.thumbnailPath)&&fileInfo.thumbnailPath.contains(".png")){
                                                                                    thumbnailSize +=".png";
                                                                            }else{
                                                                                    thumbnailSize += ".jpg";
                                                                            }
                                                                            
                                                                            if (Loger.isD()) 
                                                                            {
                                                                                    Loger.i("ImageEditorForBigMms","get picture degree -- start");
                                                                            }
                                                                            // Reads the image's rotation through BitmapUtil.
                                                                            // Only exactly 90, 180 or 270 takes the rotate
                                                                            // branch; any other value, 0 included, goes to the
                                                                            // size check.
                                                                            int picDegree = BitmapUtil.getRotationDegree(getApplicationContext(), Uri.fromFile(new File(fileInfo.thumbnailPath)));
                                                                            if (Loger.isD()) 
                                                                            {
                                                                                    Loger.i("ImageEditorForBigMms","get picture degree -- end");
                                                                            }
                                                                            boolean isRotate = false;
                                                                            if((picDegree==90)||(picDegree==180)||(picDegree==270)){
                                                                                    isRotate = true;
                                                                            }
                                                                            
                                                                            if(isRotate){
                                                                                    Bitmap bitmap;
                                                                                    // Any failure in this block is swallowed by the
                                                                                    // catch below, including an out-of-memory error or a
                                                                                    // null decode result. The entry then keeps pointing
                                                                                    // at the original image.
                                                                                    try {
                                                                                            if (Loger.isD()) 
                                                                                            {
                                                                                                    Loger.i("ImageEditorForBigMms","decode picture file -- start");
                                                                                            }
                                                                                            
                                                                                            // The first pass decodes only the bounds, which
                                                                                            // fills outWidth without allocating pixels.
                                                                                            options.inSampleSize=1;  
                                                                                            options.inJustDecodeBounds = true;      
                                                                                            BitmapFactory.decodeFile(fileInfo.thumbnailPath, options);        
                                                                                            // outWidth / compressNum is integer division before
                                                                                            // the round. A 3000-pixel-wide photo gives 3000 /
                                                                                            // 640 = 4 and decodes near 750 pixels wide. Anything
                                                                                            // under 640 wide gives 0, which the decoder treats
                                                                                            // as 1.
                                                                                            options.inSampleSize = Math.round(options.outWidth/compressNum) ;  
                                                                                            options.inJustDecodeBounds = false;  
                                                                                            bitmap = BitmapFactory.decodeFile(fileInfo.thumbnailPath, options);  
                                                                                            if (Loger.isD()) 
                                                                                            {
                                                                                                    Loger.i("ImageEditorForBigMms","decode picture file -- end");
                                                                                            }
                                                                                            Matrix matrix = new Matrix();
                                                                                            matrix.postRotate(picDegree);
                                                                                            // The rotated copy holds the orientation in its
                                                                                            // pixels. Bitmap.compress writes no orientation tag,
                                                                                            // so the saved file needs none.
                                                                                            Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                                                                                            if (Loger.isD()) 
                                                                                            {
                                                                                                    Loger.i("ImageEditorForBigMms","create rotated picture file -- end");
                                                                                            }
                                                                                            String resultPath = null;
                                                                                            if (createBitmap!=null) {
                                                                                                    if(thumbnailSize.contains(".png")){
                                                                                                            // Quality 85 affects the JPEG case only, since PNG
                                                                                                            // encoding is lossless and ignores the quality
                                                                                                            // value.
                                                                                                            resultPath = BitmapUtil.saveBitmap(thumbnailSize, createBitmap, Bitmap.CompressFormat.PNG, 85);
                                                                                                    }else {
                                                                                                            resultPath = BitmapUtil.saveBitmap(thumbnailSize, createBitmap, Bitmap.CompressFormat.JPEG, 85);
                                                                                                    }
                                                                                                    // Only the rotated bitmap is recycled here, once its
                                                                                                    // bytes are saved.
                                                                                                    createBitmap.recycle();
                                                                                            }
                                                                                            
                                                                                            if (Loger.isD()) 
                                                                                            {
                                                                                                    Loger.i("ImageEditorForBigMms","save new picture file -- end");
                                                                                            }
                                                                                            
                                                                                            // The entry is switched to the new file only if
                                                                                            // saveBitmap returned a path to a readable regular
                                                                                            // file.
                                                                                            if(!TextUtils.isEmpty(resultPath)){
                                                                                                    File f = new File(resultPath);
                                                                                                    if(f!=null&&f.isFile()&&f.canRead()){
                                                                                                            fileInfo.fileSize = f.length();
                                                                                                            fileInfo.thumbnailPath = resultPath;
                                                                                                    }
                                                                                            }
                                                                                            if (Loger.isD()) 
                                                                                            {
                                                                                                    Loger.i("ImageEditorForBigMms","get the length of the new picture file -- end");
                                                                                            }
                                                                                    }catch (Throwable e) {
                                                                                    }
                                                                            }else{
                                                                                    if (Loger.isD()) 
                                                                                    {
                                                                                            Loger.i("ImageEditorForBigMms","go into the no retation operation step -- start");
                                                                                    }
                                                                                    // The size setting is read as kilobytes and turned
                                                                                    // into bytes; for example, "300" becomes 307200.
                                                                                    int maxFileSizeLimitBytes = Integer.parseInt(MmsConfig.getMmsSizeSetting(ImageEditorForBigMms.this.getApplicationContext()))*1024;
                                                                                    if (Loger.isD()) 
                                                                                    {
                                                                                            Loger.i("ImageEditorForBigMms","get file limited size from sharedPreferences -- end");
                                                                                    }
                                                                                    // With a 307200-byte limit, a plain MMS image over
                                                                                    // 302200 bytes is compressed toward 302200, while a
                                                                                    // big MMS image is compressed only above the full
                                                                                    // 307200. Smaller files leave compressedData null
                                                                                    // and stay untouched.
                                                                                    byte[] compressedData = null;
                                                                                    // plain MMS keeps a 5000-byte margin below the size limit
                                                                                    if ((mmsType == MMS_TYPE_MMS)&&(fileInfo.fileSize > maxFileSizeLimitBytes - 5000)) {
                                                                                            // The unlimited-size setting chooses between
                                                                                            // recompressing at the original resolution and
                                                                                            // resizing to the configured maximum width and
                                                                                            // height. Both aim at the same byte budget.
                                                                                            boolean isMmsResolutionPreserve = MmsConfig.isUnlimitedSize(ImageEditorForBigMms.this.getApplicationContext());
                                                                                            if (isMmsResolutionPreserve) {
                                                                                                    compressedData = ImageCompressor.compressFile(maxFileSizeLimitBytes - 5000, fileInfo.thumbnailPath);
                                                                                                    if (Loger.isD()) 
                                                                                                    {
                                                                                                            Loger.i("ImageEditorForBigMms","get bitmap bytes, in case of file size overhead, isMmsResolutionPreserve() -- end");
                                                                                                    }
                                                                                            } else {
                                                                                                    int maxHeight = MmsConfig.getMaxImageHeight(ImageEditorForBigMms.this.getApplicationContext());
                                                                                                    int maxWidth = MmsConfig.getMaxImageWidth(ImageEditorForBigMms.this.getApplicationContext());
                                                                                                    // The 5000 is subtracted from a local copy only, so
                                                                                                    // the next image starts again from the full setting.
                                                                                                    maxFileSizeLimitBytes -= 5000;
                                                                                                    compressedData = ImageCompressor.resizeImage(maxWidth, maxHeight, maxFileSizeLimitBytes, fileInfo.thumbnailPath);
                                                                                                    if (Loger.isD()) 
                                                                                                    {
                                                                                                            Loger.i("ImageEditorForBigMms","get bitmap bytes, in case of file size overhead, !isMmsResolutionPreserve() -- end");
                                                                                                    }
                                                                                            }
                                                                                    } else if ((mmsType == MMS_TYPE_BIG_MMS)&&(fileInfo.fileSize > maxFileSizeLimitBytes)) {
                                                                                            // Big MMS keeps the full limit with no margin and
                                                                                            // always recompresses at the original resolution.
                                                                                            compressedData = ImageCompressor.compressFile(maxFileSizeLimitBytes, fileInfo.thumbnailPath);
                                                                                            
                                                                                            if (Loger.isD()) 
                                                                                            {
                                                                                                    Loger.i("ImageEditorForBigMms","get bitmap bytes, in case of file size within the limitation of size -- end");
                                                                                            }
                                                                                    }
                                                                                    // The compressed bytes are written to the
                                                                                    // autocompress path. The entry is updated only if
                                                                                    // the written file is non-empty, and a write error
                                                                                    // leaves the entry on its original file.
                                                                                    if(compressedData != null) {
                                                                                            FileOutputStream fileOutputStream = null;
                                                                                            File fileInfo2;
                                                                                            try {
                                                                                                    fileInfo2 = new File(thumbnailSize);
                                                                                                    fileOutputStream = new FileOutputStream(fileInfo2);
                                                                                                    
                                                                                                    fileOutputStream.write(compressedData);
                                                                                                    fileOutputStream.flush();
                                                                                                    
                                                                                                    if(fileInfo2 != null && fileInfo2.length() > 0) {
                                                                                                            fileInfo.fileSize = fileInfo2.length();
                                                                                                            fileInfo.thumbnailPath = thumbnailSize;
                                                                                                    }
                                                                                                    if (Loger.isD()) 
                                                                                                    {
                                                                                                            Loger.i("ImageEditorForBigMms","save bitmap bytes to sdcard as file -- end");
                                                                                                    }
                                                                                            } catch (Throwable e) {

                                                                                            } finally {
                                                                                                    // Closed in finally, so the stream is released even
                                                                                                    // when writing throws.
                                                                                                    if(fileOutputStream != null) {
                                                                                                            try {
                                                                                                                    fileOutputStream.close();
                                                                                                            } catch (IOException e) {
                                                                                                            }
                                                                                                    }
                                                                                            }
                                                                                    }
                                                                            }
                                                                    }
                                                            }
                                                    }
                                                    // Every non-null entry is bundled here, whether it
                                                    // is a GIF, was skipped, or was rewritten, so the
                                                    // result keeps the order and count of mediaList.
                                                    if (fileInfo != null)
                                                    {
                                                            
                                                            Bundle bundle = fileInfo.toBundles();
                                                            if (bundle != null)
                                                            {
                                                                    arrayList.add(bundle);
                                                            }
                                                    }
                                            }
                                    }
                            }
                            // deliverResult expects exactly this two-element shape: the list
                            // first, then the boxed MMS type.
                            Object[] objArr = new Object[2];
                            objArr[0] = arrayList;
                            objArr[1] = Integer.valueOf(mmsType);
                            result = objArr;
                    }
                    return result;
            }
        	
        	/**
        	 * Called from onPostExecute on the main thread. A null result leaves the progress
        	 * dialog showing and the activity open. A two-element result is repackaged as a finish
        	 * message, with arg1 as the MMS type and obj as the bundle list.
        	 */
        	protected void deliverResult(Object[] result) {
                    super.onPostExecute(result);
                    if ((result != null) && (result.length == 2)) {
                            
                            Message msg = handler.obtainMessage();
                            msg.what = HANDLER_CODE_TASK_FINISH;
                            msg.arg1 = ((Integer)result[1]).intValue();
                            msg.obj = result[0];
                            handler.sendMessage(msg);
                    }
            }

    }
}
