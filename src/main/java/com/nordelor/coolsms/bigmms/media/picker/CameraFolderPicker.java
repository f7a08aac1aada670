/*
 * Adds a folder switcher and camera capture to the picker base. Clicking the album bar builds one
 * FolderSelectDialog on first use. Choosing a path lets the subclass reload items through
 * onCategorySelected, relabels the bar and stores currentCategory, which ImagePicker reads on its
 * next load. openCamera writes the photo to a timestamped file under DCIM/Camera and keeps that
 * file in capturedFile, so the result handler can report its path. The item, result and load
 * callbacks are empty here for subclasses to fill.
 */
package com.nordelor.coolsms.bigmms.media.picker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.bigmms.media.activity.FolderSelectDialog;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter.GridItemHolder;
import com.nordelor.coolsms.bigmms.media.activity.PathSelectListener;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CameraFolderPicker extends AbstractMediaPicker {

	protected FolderSelectDialog folderDialog;
	protected File cameraDir;
	protected File capturedFile;
	/**
	 * "recent_category_key" is the category for all images. When it is chosen, the bar shows the
	 * all-images string instead of a folder name.
	 */
	protected String currentCategory = "recent_category_key";
	protected FileInfo placeholderInfo;

	public CameraFolderPicker(Activity activity) {
		super(activity);
		this.placeholderInfo = new FileInfo();
	}

	@Override
	public void initViews() {
		super.initViews();
		// This horizontal offset goes to the dialog's show() call together with the album bar's
		// height.
		final int offetX = activity.getResources().getDimensionPixelOffset(
				R.dimen.big_mms_folder_picker_dialog_left);
		TextView albumText = (TextView) albumLayout.getChildAt(0);
		albumText.setTextColor(activity.getResources().getColor(
				R.color.cooltheme_title_text_color));
		albumLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StatisticsUploader.logEvent("switch_folder", null);
				// The dialog is created once and reused on later clicks. Its listener refers back
				// to this picker.
				if (folderDialog == null) {
					folderDialog = new FolderSelectDialog(activity,
							new PathSelectListener() {

								@Override
								public void onPathSelected(String category) {
									StatisticsUploader
											.logEvent("switch_folder_item", null);
									// With no adapter, the items and the label are left as they
									// are, but currentCategory below is still updated.
									if (adapter != null) {
										onCategorySelected(category);
										if(!category.equals("recent_category_key")){
											TextView tv = (TextView) albumLayout.getChildAt(0);
											tv.setText(SelectionManager.getInstance().getFolderInfo(category).fileName );
										}else{
											TextView tv = (TextView) albumLayout.getChildAt(0);
											tv.setText(activity.getString(R.string.bigmms_all_images));
										}
										
									}
									currentCategory = category;
								}
							});
				}
				// The dialog opens only when SelectionManager's selected list is non-null and
				// non-empty. Otherwise the click only logs the event.
				if (SelectionManager.getInstance().getSelectedList() != null
						&& SelectionManager.getInstance().getSelectedList()
								.size() > 0)
					folderDialog.show(offetX, albumLayout.getHeight());
			}
		});
	}

	protected void openCamera() {
		StatisticsUploader.logEvent("take_photos", null);
		// The directory is resolved once, on first use. mkdirs runs on every call, so the
		// directory is recreated if it was removed.
		if (cameraDir == null) {
			cameraDir = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Camera");
		}
		try {
			cameraDir.mkdirs();
			// capturedFile is set before the camera starts so the result handler can read it.
			// Request code 1 is the one ImagePicker's onActivityResult checks.
			capturedFile = new File(cameraDir, createImageFileName());
			final Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(capturedFile));
			activity.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			// If no camera app handles the intent, the error is only printed and nothing is shown
			// to the user.
			e.printStackTrace();
		}
	}
	
	protected String createImageFileName() {
		final Date now = new Date(System.currentTimeMillis());
		// The quotes make IMG literal, so names look like IMG_yyyyMMdd_HHmmss.jpg. Two captures
		// within the same second get the same name.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(now) + ".jpg";
	}
	@Override
	public void onBindItem(int position, GridItemHolder holder, FileInfo info,
			View view) {
	}

	public void onItemClick(GridItemHolder holder, FileInfo info, int position) {
	}

	public void onCheckboxClick(GridItemHolder holder, FileInfo info,
			int position) {
	}

	@Override
	public void onActivityResult(Intent intent, int requestCode,
			int resultCode) {
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor data) {
	}

	/**
	 * Called when a folder is picked so the subclass can refill items with that category's files.
	 */
	public abstract void onCategorySelected(final String category) ;
}
