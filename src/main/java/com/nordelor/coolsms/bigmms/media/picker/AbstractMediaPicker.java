/*
 * Base for the big-MMS media pickers. It holds the host activity, the three-column grid, the
 * confirm button, the album bar and the items list that the adapter renders. Each subclass builds
 * the adapter over items in its constructor, before init() runs, because initViews hands that
 * adapter to the grid. The host activity forwards its loader, activity-result and state callbacks
 * to these methods.
 */
package com.nordelor.coolsms.bigmms.media.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter.GridItemHolder;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.util.RegionUtil;

import java.util.ArrayList;

public abstract class AbstractMediaPicker {

	protected boolean useSystemPicker = false;
	protected Activity activity;
	protected MediaBigImageAdapter adapter;
	protected TextView confirmButton;
	protected RelativeLayout albumLayout;
	protected GridView gridView;
	/**
	 * Subclasses only change the contents of this list and never replace it, because the adapter
	 * keeps the reference it was given.
	 */
	protected ArrayList items=new ArrayList();
	protected int mmsType = 0x4001;
	protected boolean durationLimited = false;
	public AbstractMediaPicker(Activity activity) {
		this.activity = activity;
		// VideoPicker reads this region flag when it decides whether to put a duration limit on
		// recording.
		useSystemPicker = RegionUtil.isChina();
	}
	public abstract void onBindItem(final int position, final GridItemHolder holder,
			final FileInfo info,View view);
	
	public void initViews() {
		albumLayout = (RelativeLayout) activity.findViewById(R.id.albumRl);
		confirmButton = (TextView) activity.findViewById(R.id.suretv);
		// The confirm button starts disabled; ImagePicker enables it once at least one item is
		// selected.
		confirmButton.setEnabled(false);
		gridView = (GridView) activity.findViewById(R.id.image_gallery_view);
		gridView.setNumColumns(3);
		gridView.setSelector(new ColorDrawable(0x0));
		// The adapter must already exist here, so subclass constructors create it before init() is
		// called.
		gridView.setAdapter(adapter);
	}
	/**
	 * Builds the views, then attaches the listeners.
	 */
	public void init() {
		initViews();
		initListeners();
	}

	public void initListeners() {
	}

	public abstract void onActivityResult(Intent intent, int requestCode, int resultCode);
	public abstract void onLoadFinished(Loader loader, Cursor data);
	public void onLoaderReset(Loader loader) {
		// Emptying the list and notifying the adapter clears the grid until the next
		// onLoadFinished refills it.
		items.clear();
		adapter.notifyDataSetChanged();
	}
	
	public void onCreate(Bundle savedInstanceState) {
	}
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * In the pickers, onRestoreInstanceState writes the state into the bundle and
	 * onSaveInstanceState reads it back (the activity calls it from onCreate).
	 */
	public void onRestoreInstanceState(Bundle outState) {
	}

	public void saveState(Bundle outState) {
		// Base versions of both state hooks do nothing, so nothing is saved unless a subclass
		// overrides onRestoreInstanceState.
		onRestoreInstanceState(outState);
	}
}
