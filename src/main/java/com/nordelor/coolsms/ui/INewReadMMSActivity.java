/*
 * Displays an MMS as a scrolling list of slides. onCreate() loads a SlideshowModel from the
 * intent's data URI and "dbSrc" extra and builds a presenter. It then posts SMIL building and
 * adapter setup to the handler, so that work runs after onCreate returns. onDestroy() recycles the
 * SlideView children still attached to the list.
 */
package com.nordelor.coolsms.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicListActivity;
import com.nordelor.coolsms.media.SlideshowBuilder;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.google.android.mms.MmsException;

import org.w3c.dom.smil.SMILDocument;

public class INewReadMMSActivity extends BasicListActivity {
	private Handler handler;
	private SlideshowModel slideshow;
	private SMILDocument smilDocument;
	private SlideshowPresenter presenter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.inew_readmms_screen);
		getListView().setDivider(null);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Defaults to 0 when the extra is absent and is passed straight to SlideshowModel.create.
		int dbSrc = intent.getIntExtra("dbSrc", 0);

		try {
			slideshow = SlideshowModel.create(this, uri, dbSrc);
		} catch (MmsException e) {
			// A load failure closes the screen before any presenter is built or handler work is
			// queued.
			finish();
			return;
		}

		presenter = new SlideshowPresenter(this, null, slideshow);
		handler.post(new Runnable() {
			@Override
			public void run() {
				smilDocument = SlideshowBuilder.build(slideshow);
				onPauseGuard();
			}
		});
	}

	/**
	 * Needs smilDocument, so it runs only from the posted runnable after SlideshowBuilder.build.
	 */
	private void onPauseGuard() {
		SlideshowAdapter adapter = new SlideshowAdapter(this, -1, slideshow,
				smilDocument, presenter);
		adapter.setTextColor(getResources().getColor(R.color.mms_textcolor));
		adapter.setBackgroundColor(getResources().getColor(R.color.mms_bgcolor));
		getListView().setAdapter(adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		closeContextMenu();
		getWindow().getDecorView().clearFocus();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		recycleSlides();
		super.onDestroy();
	}

	/**
	 * Only the children currently attached to the list are visited, and each one is cast to
	 * SlideView.
	 */
	private void recycleSlides() {
		ListView listView = getListView();
		for (int i = 0; i < listView.getChildCount(); i++) {
			SlideView slideView = (SlideView) listView.getChildAt(i);
			if (slideView != null) {
				slideView.recycle();
			}
		}
	}
}
