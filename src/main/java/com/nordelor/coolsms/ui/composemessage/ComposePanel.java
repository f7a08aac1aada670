/*
 * Base for the compose screen's pull-out panels. It holds the activity, a UI handler, the message
 * EditText and a media event callback, all given by subclasses. Subclasses must assign layout and
 * viewPager before showPanel or hidePanel runs. showPanel records the index in currentIndex and
 * shows both views; hidePanel hides them and leaves currentIndex as it was.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.widget.NoScrollViewPager;

public abstract class ComposePanel {
	protected LinearLayout layout = null;
	protected NoScrollViewPager viewPager;
	protected FrameLayout contentContainer;
	protected FrameLayout bottomContainer;
	/**
	 * -1 until showPanel is first called; hidePanel does not reset it.
	 */
	public int currentIndex = -1;
	protected static int[] tabPositions;
	protected Handler uiHandler = null;
	protected EditText inputText;
	protected ComposeMessageActivity activity;
	protected com.nordelor.coolsms.ui.composemessage.media.MediaEventListener callback;

	protected ComposePanel(ComposeMessageActivity activity, Handler uiHandler, EditText text,
                           com.nordelor.coolsms.ui.composemessage.media.MediaEventListener callback) {
		this.activity = activity;
		this.uiHandler = uiHandler;
		this.inputText = text;
		this.callback = callback;
	}

	public void showPanel(int index) {
		currentIndex = index;
		layout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
	}

	public void hidePanel() {
		layout.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
	}
}
