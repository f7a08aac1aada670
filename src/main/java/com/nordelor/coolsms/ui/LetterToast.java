/*
 * Shows a short text label centered over a given container, inflated from a layout into a
 * non-focusable TextView, and removes it again 300 ms after the latest show call. Each show
 * restarts that delay through a Handler, so rapid calls keep one label on screen. The shown flag
 * keeps the view from being added twice. The active flag lets callers hide it at once and block
 * later shows.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LetterToast {
	private boolean persistent;
	/** While inactive (its page is not shown) the toast shows nothing. */
	private boolean active = true;
	private TextView textView;
	private ViewGroup container;
	private boolean shown;
	/**
	 * Created with the default constructor, so the delayed hide runs on the looper of the thread
	 * that builds the toast.
	 */
	private Handler handler = new LetterToastHandler();
	private ViewGroup.LayoutParams layoutParams;

	private class LetterToastHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			hide();
		}
	}

	public LetterToast(int layout, Context context, ViewGroup container) {
		LayoutInflater inflate = LayoutInflater.from(context);
		textView = (TextView) inflate.inflate(layout, null);
		textView.setFocusable(false);
		layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		this.container = container;
	}

	/**
	 * Removes the label only when it is attached, so repeated or late hide messages do nothing.
	 */
	public LetterToast hide() {
		if (shown) {
			container.removeView(textView);
			shown = false;
		}
		return this;
	}

	public void setPersistent(boolean persisten) {
		this.persistent = persisten;
	}

	public void show(String text) {
		if (!active) {
			return;
		}
		textView.setText(text);
		if (!shown) {
			container.addView(textView, layoutParams);
			shown = true;
		}
		// Clear the last hide request so the label stays up for the full 300 ms after the newest
		// text.
		handler.removeMessages(0);// 清空上次的hide请求
		handler.sendEmptyMessageDelayed(0, 300);// 发送新的hide请求
	}

	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			hide();
		}
	}

	/** The toast controls itself. */
	public LetterToast getController() {
		return this;
	}
}
