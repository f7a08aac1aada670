/*
 * Single-choice video picker that returns either an existing video or a newly recorded one.
 * onLoadFinished hands the video cursor to SelectionManager, copies all videos into items and puts
 * a placeholder at index 0. Grid position 0 is therefore the record tile, and positions from 1 on
 * are videos. Tapping position 0 starts the recorder with size and duration limits, while tapping
 * a video checks it against the configured MMS size before returning it. Both paths set the result
 * on the activity's own intent and finish; the confirm button and folder switching are hidden.
 */
package com.nordelor.coolsms.bigmms.media.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter;
import com.nordelor.coolsms.bigmms.media.activity.MediaBigImageAdapter.GridItemHolder;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;
import com.nordelor.coolsms.bigmms.media.smoothload.SmoothImageLoader;

import java.io.File;

public class VideoPicker extends AbstractMediaPicker {

	public VideoPicker(Activity activity) {
		super(activity);
		adapter = new MediaBigImageAdapter(items,activity,this);
		// A blank FileInfo stands in for the record tile at index 0 and carries no file path.
		this.placeholderInfo = new FileInfo();
	}

	private FileInfo placeholderInfo;

	@Override
	public void onBindItem(int position, GridItemHolder holder, FileInfo info,
			View view) {
		// Position 0 draws the record tile. Every other cell hides the select icon, shows the
		// video icon and loads a thumbnail.
		if (position == 0) {
			holder.coverView.setBackgroundResource(R.drawable.big_mms_newvideo);
		} else {
			holder.selectIcon.setVisibility(View.GONE);
			holder.videoIcon.setVisibility(View.VISIBLE);
			SmoothImageLoader.getInstance().loadImage(info.fullFilePath, holder.thumbnail, true);
		}
	}

	@Override
	public void initViews() {
		super.initViews();
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapterView, View view,
					int position, long id) {
				VideoPicker.this.onItemClick(null, (FileInfo) items.get(position),
						position);
			}

		});

		// A video is returned on a single tap, so no confirm button is needed.
		confirmButton.setVisibility(View.GONE);
		
		TextView tview = (TextView) activity
				.findViewById(R.id.image_gallery_tv);
		tview.setText(R.string.big_mms_allvideo);
		tview.setTextColor(activity.getResources().getColor(
				R.color.cooltheme_title_text_color));
		// The album bar's second child is hidden and the bar is disabled, so the folder cannot be
		// switched.
		albumLayout.getChildAt(1).setVisibility(View.GONE);
		albumLayout.setEnabled(false);
	}

	public void onItemClick(GridItemHolder holder, FileInfo info, int position) {
		// This depends on onLoadFinished always inserting the placeholder at index 0.
		if (position == 0) {
			recordVideo();
		} else {
			selectVideo(info);
		}

	}

	private void selectVideo(FileInfo info) {
		if (info == null)
			return;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity.getApplicationContext());
		String mmsSize = sp.getString("pref_key_mms_size2",
				MmsConfig.getDefaultMmsSize());
		// The preference string is parsed and multiplied by 1024; for example "300" gives 307200,
		// which is compared with info.fileSize. A value that is not a number throws
		// NumberFormatException.
		int maxSize = (Integer.parseInt(mmsSize)) * 1024;
		// A file exactly at the limit is accepted.
		if (info.fileSize <= maxSize) {

			Intent intent = activity.getIntent();
			intent.setData(Uri.fromFile(new File(info.fullFilePath)));
			// 16385 is the same value as the default of the mmsType field, 0x4001.
			intent.putExtra("mms_type", 16385);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			// A file that is too big only shows a toast, and the picker stays open.
			Toast.makeText(
					activity,
					activity.getString(R.string.message_too_big_for_video),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onActivityResult(Intent intent, int requestCode, int resultCode) {
		// Request code 2 is the one recordVideo uses. A null result intent is ignored, and the
		// activity stays open.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == 2)) {
			if (intent != null) {
				final Uri uri = intent.getData();
				final Intent outIntent = activity.getIntent();
				outIntent.setData(uri);

				activity.setResult(Activity.RESULT_OK, outIntent);
				activity.finish();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor data) {
		SelectionManager.getInstance().setVideoCursor(data);
		items.clear();
		if(SelectionManager.getInstance().getAllVideos()!=null)
			items.addAll(SelectionManager.getInstance().getAllVideos());
		// The placeholder is added after the videos, so it stays at index 0 even when there are no
		// videos.
		items.add(0, placeholderInfo);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onLoaderReset(Loader loader) {
		// This clears items, including the placeholder, until the next load.
		super.onLoaderReset(loader);
	}

	private void recordVideo() {
		StatisticsUploader.logEvent("take_videos", null);
		long sizeLimit = MmsConfig.getMmsSizeForType(mmsType);
		// The recorder gets the type's size limit minus 1024. For example, a limit of 307200
		// becomes 306176, and a limit of 1024 or less leads to the too-big toast instead.
		sizeLimit -= 1024;
		if (sizeLimit > 0) {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Quality 0 asks the recorder for low quality, which matches the low-quality profile
			// used for the duration.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
			intent.putExtra("mms", true);

			// The duration limit is added only on API level 5 or higher, and only when
			// durationLimited is false or the system picker flag is set.
			if (Build.VERSION.SDK_INT >= 5
					&& (durationLimited == false || useSystemPicker)) {
				int durationLimit = getMaxVideoDuration();
				// -1 means no camcorder profile was found, so no duration extra is sent.
				if (durationLimit != -1) {
					intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
							durationLimit);
				}
			}
			try {
				activity.startActivityForResult(intent,
						2);
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.program_not_found,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.message_too_big_for_video),
					Toast.LENGTH_SHORT).show();
		}
	}

	private int getMaxVideoDuration() {
		// Before API level 5 the result is 60. From API level 8 it is the low-quality camcorder
		// profile's duration, or -1 when there is no profile. For levels 5 to 7 it comes from a
		// system property, with 60 as the fallback.
		int durationLimit = 60;
		if (Build.VERSION.SDK_INT >= 8) {
			CamcorderProfile camcorderProfile = CamcorderProfile
					.get(CamcorderProfile.QUALITY_LOW);
			if (camcorderProfile != null) {
				durationLimit = camcorderProfile.duration;
			} else {
				durationLimit = -1;
			}
		} else if (Build.VERSION.SDK_INT >= 5) {
			durationLimit = SystemProperties.getInt(
					"ro.media.enc.lprof.duration", 60);
		}
		return durationLimit;
	}
}
