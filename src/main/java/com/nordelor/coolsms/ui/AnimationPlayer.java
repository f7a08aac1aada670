/*
 * Plays an AnimationDrawable either looping or once, calling onAnimationStart before starting in
 * both modes. In one-shot mode it sums the frame durations and schedules a Timer task for that
 * delay. The task posts message 1 to a main-looper Handler, which calls onAnimationEnd on the main
 * thread. Looping mode never reports an end. The timer field is shared between play and the timer
 * thread and tracks the latest one-shot timer.
 */
package com.nordelor.coolsms.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class AnimationPlayer {
	AnimationListener listener;
	private AnimationDrawable animation;
	private Timer timer;
	/**
	 * Bound to the main looper so the end callback runs on the UI thread rather than on the
	 * Timer's background thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && listener != null) {
				listener.onAnimationEnd(AnimationPlayer.this);
			}
		}
	};

	public AnimationPlayer(AnimationDrawable animation, AnimationListener listener) {
		this.animation = animation;
		this.listener = listener;
	}

	public interface AnimationListener {
		public void onAnimationStart(AnimationPlayer animationPlayer);

		public void onAnimationEnd(AnimationPlayer animationPlayer);
	}

	/**
	 * 是否播放一次？
	 * 
	 * @param once
	 * */
	public void play(boolean once) {
		if (once == false) {
			animation.setOneShot(false);
			if (listener != null) {
				listener.onAnimationStart(this);
			}
			animation.start();
		} else {
			// The total play time is the sum of the frame durations; for example, frames of 100,
			// 100 and 200 ms give a 400 ms delay before the end message.
			int duration = 0;
			for (int i = 0; i < animation.getNumberOfFrames(); i++) {
				duration += animation.getDuration(i);
			}

			if (listener != null) {
				listener.onAnimationStart(this);
			}
			animation.start();
			// Keeping a local reference lets the task cancel its own timer even if a later
			// play(true) has already replaced the field.
			final Timer oneShotTimer = new Timer();
			timer = oneShotTimer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);
					oneShotTimer.cancel();
					// Clear the field only if no newer one-shot timer has taken its place.
					if (timer == oneShotTimer) {
						timer = null;
					}
				}
			}, duration);
		}
	}

	/**
	 * AnimationPlayer是否正在播放？
	 * 
	 * @return boolean
	 * */
	public boolean isPlaying() {
		return animation.isRunning();
	}
}
