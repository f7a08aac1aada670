/*
 * Multi-select image picker that returns the chosen file paths to the calling activity.
 * onLoadFinished hands the cursor to SelectionManager and copies the current category's files into
 * items; onCategorySelected swaps in another folder's files. Tapping a cell's select area toggles
 * FileInfo.selected and SelectionManager together, up to maxSelection, and the confirm button
 * stays enabled only while something is selected. Confirm, or a successful camera capture, puts
 * the paths under FEEDBACK_RESULT_URIS on the activity's own intent, sets RESULT_OK and finishes.
 */
package com.nordelor.coolsms.bigmms.media.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter.GridItemHolder;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;
import com.nordelor.coolsms.bigmms.media.smoothload.SmoothImageLoader;
import com.nordelor.coolsms.ui.FeedbackActivity;

import java.util.ArrayList;

public class ImagePicker extends CameraFolderPicker {

	/**
	 * At most three images can be selected at once.
	 */
	private static int maxSelection = 3;

	public ImagePicker(Activity activity) {
		super(activity);
		adapter = new MediaBigImageAdapter(items,activity,this);
	}
	public void onBindItem(final int position,final GridItemHolder holder, 
			final FileInfo info,View view) {
		// Every image cell shows the select icon in the state of info.selected and hides the video
		// icon.
		holder.selectIcon.setVisibility(View.VISIBLE);
		holder.videoIcon.setVisibility(View.GONE);
		holder.selectIcon.setSelected(info.selected);
		// The listeners are set again on every bind, so a recycled view always acts on its current
		// info and position.
		holder.thumbnail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick(holder,info,position);
			}
		});
		
		holder.selectArea.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCheckboxClick(holder,info,position);
			}
		});
		SmoothImageLoader.getInstance().loadImage(info.fullFilePath, holder.thumbnail, true);
	}
	
	@Override
	public void initViews() {
		super.initViews();
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SelectionManager.getInstance().getSelectedCount() == 0)
					return;
				// The result is written to the intent that launched the activity. If that intent
				// is null, nothing is returned and the activity stays open.
				final Intent intent = activity.getIntent();
				if (intent != null) {
					ArrayList<String> list = new ArrayList<String>();
					int count = SelectionManager.getInstance()
							.getSelectedCount();
					// Paths are copied in the order SelectionManager keeps its selected items.
					for (int i = 0; i < count; i++) {
						FileInfo item = (FileInfo) SelectionManager
								.getInstance().getSelectedItems().get(i);
						list.add(item.fullFilePath);
					}
					intent.putStringArrayListExtra(
							FeedbackActivity.FEEDBACK_RESULT_URIS, list);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapterView, View view,
					int position, long id) {
				// The grid passes a null holder. onItemClick in this class does nothing, so
				// tapping a cell does not change the selection; only the select area does.
				ImagePicker.this.onItemClick(null, (FileInfo) items.get(position),
						position);
			}

		});
	}
	@Override
	public void onItemClick(GridItemHolder holder, FileInfo info, int position) {
	}
	public void onCheckboxClick(GridItemHolder holder, FileInfo info, int position) {
		// The first branch handles an attempt to add past the cap. Only when maxSelection is 1 is
		// the earlier pick swapped out. With the cap of 3 and three items selected, tapping a
		// fourth item changes nothing.
		if (!info.selected && SelectionManager.getInstance().getSelectedCount() >= maxSelection) {
			if (maxSelection == 1) {
				FileInfo preInfo = (FileInfo) SelectionManager.getInstance()
						.getSelectedItems().get(0);
				if (preInfo != null) {
					preInfo.selected = false;
					SelectionManager.getInstance().deselect(preInfo);
				}
				info.selected = !info.selected;
				SelectionManager.getInstance().select(info);
				// A full refresh is needed here because the item just deselected sits in another
				// cell, and its icon must update too.
				adapter.notifyDataSetChanged();
			}
		} else if (!info.selected && SelectionManager.getInstance()
				.getSelectedCount() < maxSelection) {
			// Below the cap, the item is selected and only this cell's icon is updated.
			info.selected = !info.selected;
			SelectionManager.getInstance().select(info);
			holder.selectIcon.setSelected(info.selected);
		} else if (info.selected && SelectionManager.getInstance()
				.getSelectedCount() <= maxSelection) {
			info.selected = !info.selected;
			SelectionManager.getInstance().deselect(info);
			holder.selectIcon.setSelected(info.selected);
		}

		// After every tap, the confirm button is enabled exactly when at least one item is
		// selected.
		if (SelectionManager.getInstance().getSelectedCount() == 0) {
			confirmButton.setEnabled(false);
		} else if (SelectionManager.getInstance().getSelectedCount() > 0) {
			confirmButton.setEnabled(true);
		}
	}
	@Override
	public void onActivityResult(Intent intent, int requestCode,
			int resultCode) {
		// Request code 1 matches openCamera. A null capturedFile means no capture was started from
		// this picker.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK
				&& capturedFile != null) {
			final Intent resultIntent = activity.getIntent();
			if (resultIntent != null) {
				ArrayList<String> list = new ArrayList<String>();
				String path = capturedFile.getAbsolutePath();
				list.add(path);
				resultIntent.putStringArrayListExtra(
						FeedbackActivity.FEEDBACK_RESULT_URIS, list);
				activity.setResult(Activity.RESULT_OK, resultIntent);
				activity.finish();
			}
		}
	}
	@Override
	public void onLoadFinished(Loader loader, Cursor data) {
		// The cursor goes to SelectionManager first so that getItemsInFolder reads the new data.
		SelectionManager.getInstance().setCursor(data);
		items.clear();
		// A null folder list leaves items empty, and the grid shows nothing.
		if(SelectionManager.getInstance().getItemsInFolder(currentCategory)!=null)
			items.addAll(SelectionManager.getInstance().getItemsInFolder(currentCategory));
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onCategorySelected(String category) {
		items.clear();
		// Replaces the grid contents with the chosen folder's files.
		items.addAll(SelectionManager.getInstance().getItemsInFolder(category));
		adapter.notifyDataSetChanged();
	}
}
