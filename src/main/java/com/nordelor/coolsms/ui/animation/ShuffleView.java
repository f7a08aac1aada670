/*
 * Fills an overlay layout with tinted balloon images that fly across the screen on random arcs. A
 * background ticker thread sends a message every 100 ms to a Handler, and each message spawns one
 * balloon. spawnBalloon picks a random trajectory and drawable, and animateBalloon adds an
 * ImageView and drives it with a three-second ValueAnimator that removes the view when it ends.
 * attatchActivity places the view over an activity's decor view. start and stop control the
 * ticker, and stop also ends the outstanding animators after a short delay.
 */
package com.nordelor.coolsms.ui.animation;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShuffleView extends RelativeLayout {

	private float minStartY, maxStartY;
	private float minMidX, maxMidX;
	private float minMidY, maxMidY;
	private float leftSpread, rightSpread;
	private float minEndOffset, maxEndOffset;

	private int screenWidth, screenHeight;
	private Drawable[] balloonDrawables;

	private Context context;
	private boolean running;
	/**
	 * Holds every ValueAnimator started by animateBalloon; each is removed when it ends, and
	 * stop() empties it.
	 */
	private List animators;

	private ShuffleListener shuffleListener;
	/**
	 * The ticker thread reads this on each pass. Once it is false, the thread sends at most one
	 * more message and then exits.
	 */
	private boolean looping = true;

	public ShuffleView(Context context) {
		super(context);
		initialize(context);
	}

	public ShuffleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public void setShuffleListener(ShuffleListener listener) {
		shuffleListener = listener;
	}

	/**
	 * Starts the animation.
	 */
	public void start() {
		// Each call starts a new ticker thread. start leaves looping unchanged, so after stop a
		// new thread exits at once, and restart is needed to resume spawning.
		new Thread(ticker).start();
		running = true;
	}

	/**
	 * Stops the animation.
	 */
	@SuppressLint("NewApi")
	public void stop() {
		// Stop the ticker.
		looping = false;
		running = false;

		// End all running animators and forget them.
		handler.postDelayed(new Runnable() {
			// Runs on the handler's thread after 100 ms, which matches the ticker's sleep
			// interval.
			public void run() {
				ValueAnimator animator;
				// Iterates over a copy because end() triggers onAnimationEnd, which removes the
				// animator from the list being walked.
				for (Iterator i = new ArrayList(animators).iterator(); i.hasNext();) {
					animator = (ValueAnimator) i.next();
					if (animator.isRunning()) {
						animator.end();
					}
				}
				animators.clear();
			}

		}, 100);
	}

	public void restart() {
		looping = true;
		start();
	}

	/**
	 * Initializes the animation.
	 * 
	 * @param c
	 *            The context of the activity.
	 */
	private void initialize(Context c) {
		// Save the context.
		context = c;

		// Initialize the display utilities class.
		DisplayUtils.init(context);
		
		Drawable balloonD = getResources().getDrawable(R.drawable.shuffle_balloon);

		// Index 0 is the original image, tinted in place. Indices 1 to 3 are new bitmap copies at
		// fixed dp sizes, each with its own color filter. SRC_IN keeps each image's alpha and
		// replaces its colors.
		balloonDrawables = new Drawable[4];

		balloonDrawables[0] = balloonD;
		balloonDrawables[0].setColorFilter(0xffff007e, PorterDuff.Mode.SRC_IN);

		// Scale original image to fixed sizes.
		balloonDrawables[1] = scaledDrawable(c, balloonD, DisplayUtils.toPixels(64.0f), DisplayUtils.toPixels(127.0f));
		balloonDrawables[1].setColorFilter(0xff00e4ff, PorterDuff.Mode.SRC_IN);

		balloonDrawables[2] = scaledDrawable(c, balloonD, DisplayUtils.toPixels(72.0f), DisplayUtils.toPixels(143.0f));
		balloonDrawables[2].setColorFilter(0xff00ff9c, PorterDuff.Mode.SRC_IN);

		balloonDrawables[3] = scaledDrawable(c, balloonD, DisplayUtils.toPixels(68.0f), DisplayUtils.toPixels(135.0f));
		balloonDrawables[3].setColorFilter(0xfffff000, PorterDuff.Mode.SRC_IN);

		// Store screen size.
		screenWidth = DisplayUtils.getScreenWidth(context);
		screenHeight = DisplayUtils.getScreenHeight(context);

		// Calculate initial ranges. Change these to suite the needs of your
		// animation.
		leftSpread = DisplayUtils.toPixels(98.0f);
		rightSpread = leftSpread;
		// Start heights lie between a quarter and 80 percent of the screen height: on a 2000 px
		// screen, from 500 to about 1600.
		minStartY = screenHeight / 4.0f;
		maxStartY = screenHeight * 0.80f;
		minMidX = (screenWidth + rightSpread) / 3.0f;
		maxMidX = screenWidth * 1.20f;
		minEndOffset = 0.0f;
		maxEndOffset = screenHeight / 3.0f;
		// Integer division applies here, so a 1919 px height gives 959. These bounds become the
		// size of the upward acceleration in spawnBalloon.
		minMidY = screenHeight / 2;
		maxMidY = screenHeight / 1;

		// Keeps track of all the animators.
		this.animators = new ArrayList();
	}

	/**
	 * Spawns a ball using a random trajectory starting from the left side of
	 * the screen driven by a value animator.
	 */
	private void spawnBalloon() {
		// Generate a trajectory for this ball.
		float startX = -randomInRange(leftSpread, rightSpread);
		float startY = randomInRange(minStartY, maxStartY);
		// midX and endY are later used as the horizontal and vertical velocity, in pixels per unit
		// of the evaluator's 0 to 3 time scale.
		float midX = randomInRange(minMidX, maxMidX);
		float endY = randomInRange(minEndOffset, maxEndOffset);
		// Negated so that the quadratic term pulls the balloon upward.
		float gravity = -randomInRange(minMidY, maxMidY);

		// startX is negated, so balloons begin left of the view. With both spreads equal, startX
		// lies between -98 dp and one pixel further left.
		Trajectory traj = new Trajectory(startX, startY, midX, endY, gravity);

		// Create the ball to animate and assign it a random drawable.
		final ImageView ball = new ImageView(context);
		// randomInRange(0, 3) yields a value in [0, 4), so the cast can pick any of the four
		// drawables.
		ball.setBackgroundDrawable(balloonDrawables[(int) randomInRange(0.0f, 3.0f)]);

		animateBalloon(ball, traj);
	}

	/**
	 * Generates a random number in range.
	 * 
	 * @param min
	 *            The minimum number.
	 * @param max
	 *            The maximum number.
	 * @return The number generated.
	 */
	private float randomInRange(float min, float max) {
		// The range is max - min + 1 wide, so results fall in [min, max + 1). For example, min 0
		// and max 3 give values up to just under 4.
		return (float) (Math.random() * (max - min + 1)) + min;
	}

	/**
	 * Starts the value animation for a balloon.
	 * 
	 * @param balloon
	 *            The balloon being animated.
	 * @param traj
	 *            The trajectory followed.
	 */
	@SuppressLint("NewApi")
	private void animateBalloon(final View balloon, final Trajectory traj) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// setX and setY set absolute positions by adjusting the translation, so this margin does
		// not shift the animated path.
		params.leftMargin = (-screenWidth / 2);
		
		addView(balloon, params);

		// Generate value animator.
		final ValueAnimator balloonAnim = new ValueAnimator();
		animators.add(balloonAnim);
		balloonAnim.setDuration(3000);
		// This single value only seeds the evaluator's start argument. interpolate ignores both
		// endpoints and computes each point from traj.
		balloonAnim.setObjectValues(new PointF(traj.startX, traj.startY));
		balloonAnim.setInterpolator(new LinearInterpolator());
		balloonAnim.setEvaluator(new TypeEvaluator() {
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				return interpolate(fraction, (PointF) startValue, (PointF) endValue);
			}

			public PointF interpolate(float t, PointF start, PointF end) {
				PointF point = new PointF();

				// Stretches the 0 to 1 fraction to 0 to 3, so velocity and gravity act over three
				// time units.
				t = t * 3.0f;

				point.x = traj.startX + traj.velocityX * t;

				float startY = traj.startY + traj.velocityY * t;
				// Computes y = startY + velocityY·t + ½·gravity·t². With startY 1000, velocityY
				// 200 and gravity -1200 at t 1, y = 1000 + 200 - 600 = 600.
				point.y = t * (0.5f * traj.gravity * t) + startY;

				return point;
			}
		});
		balloonAnim.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator anim) {
			}

			public void onAnimationRepeat(Animator anim) {
			}

			public void onAnimationEnd(Animator anim) {
				// Removing the finished animator keeps the list limited to animators that have not
				// ended.
				removeView(balloon);
				animators.remove(anim);
			}

			public void onAnimationCancel(Animator anim) {
			}
		});
		balloonAnim.start();
		balloonAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator anim) {
				PointF point = (PointF) anim.getAnimatedValue();
				balloon.setX(point.x);
				balloon.setY(point.y);
			}
		});
	}

	/**
	 * A trajectory for an animating object.
	 */
	private class Trajectory {
		public float startX;
		public float startY;
		public float velocityX;
		public float velocityY;
		public float gravity;

		public Trajectory(float startX, float startY, float velocityX, float velocityY, float gravity) {
			this.startX = startX;
			this.startY = startY;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
			this.gravity = gravity;
		}
	}

	public void attatchActivity(Activity activity) {
		// addView throws if the view still has a parent, so any current parent is detached first.
		detachFromParent();

		// The cast throws ClassCastException if the decor view is not a FrameLayout.
		FrameLayout decorView = ((FrameLayout) activity.getWindow().getDecorView());
		decorView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		running = true;
	}
	
	
	public void deattach(Activity activity) {
		FrameLayout decorView = ((FrameLayout) activity.getWindow().getDecorView());
		decorView.removeView(this);
		running = false;
	}
	
	private void detachFromParent() {
		ViewParent container = getParent();
		if (container != null && container instanceof ViewGroup) {
			((ViewGroup) container).removeView(ShuffleView.this);
		}
	}
	

	private BitmapDrawable scaledDrawable(Context c, Drawable original, int width, int height) {
		BitmapDrawable scaled = null;

		if (original != null) {
			int intrinsicWidth = original.getIntrinsicWidth();
			int intrinsicHeight = original.getIntrinsicHeight();

			Bitmap oBitmap;
			if (original instanceof BitmapDrawable) {
				oBitmap = ((BitmapDrawable) original).getBitmap();
			} else {
				oBitmap = drawableToBitmap(original);
			}

			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			// The scale factors map the intrinsic size onto the target: a 32 by 64 image sized to
			// 64 by 127 gets factors 2 and about 1.98.
			matrix.postScale((float) width / (float) intrinsicWidth, (float) height / (float) intrinsicHeight);

			// Create a new bitmap and convert it to a format understood by the
			// ImageView
			Bitmap resizedBitmap = Bitmap.createBitmap(oBitmap, 0, 0, intrinsicWidth, intrinsicHeight, matrix, true);
			scaled = new BitmapDrawable(c.getResources(), resizedBitmap);
		}

		return scaled;
	}

	private Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = null;

		try {
			// Opaque drawables use RGB_565, which has no alpha channel; all others need ARGB_8888.
			bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the bitmap is still null, so null is returned.
			return bitmap;
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the view.
	 * spawnBalloon and the stop cleanup run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				spawnBalloon();
				break;
			}
		}
	};

	private Runnable ticker = new Runnable() {
		public void run() {
			while (looping) {
				try {
					Thread.sleep(100);

					// obtainMessage reuses pooled Message objects; a what value of 0 selects
					// spawnBalloon in handleMessage.
					Message msg = handler.obtainMessage();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}
	};

	public boolean isShowing() {
		return running;
	}

	public interface ShuffleListener {
	}
}
