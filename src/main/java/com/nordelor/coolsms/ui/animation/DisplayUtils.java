/*
 * Caches display metrics in static fields so callers can convert density-independent values to
 * pixels without a Context. init reads density and dpi from the resources, the window size from
 * the default Display, the full physical size through a reflective getRealSize call, and the
 * scaled touch slop. adapt, initDensity and initDisplay only forward to init. toPixels and its
 * aliases use the cached density, while getScreenWidth and getScreenHeight read fresh metrics on
 * each call.
 */
package com.nordelor.coolsms.ui.animation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {
	/**
	 * Starts at 1 so toPixels returns the input, rounded, before init has run.
	 */
	public static float density = 1;
	public static float scaledDensity;
	public static int display_width = -1;
	public static int display_height = -1;
	public static int REAL_WIDTH = -1;
	public static int REAL_HEIGHT = -1;
	public static int densityDpi;
	private static Class display;
	private static Method mGetRawH = null;
	private static Method mGetRawW = null;
	public static float xdpi = -1;
	public static float ydpi = -1;
	public static int TOUCH_SLOP;

	public static int toPixels(float p) {
		// Adding 0.5 before the int cast rounds positive results to the nearest integer: density
		// 1.5 and p 3 give 4.5 + 0.5, so 5.
		return (int) (density * p + 0.5f);
	}

	@SuppressLint("NewApi")
	public static synchronized void init(Context ctx) {
		// On a missing Context or resources, every cached value keeps its previous state.
		if (ctx == null || ctx.getResources() == null) {
			return;
		}

		final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		density = dm.density;
		scaledDensity = dm.scaledDensity;
		densityDpi = dm.densityDpi;

		WindowManager manager = (WindowManager) ctx.getSystemService("window");
		Display display = manager.getDefaultDisplay();
		display_width = display.getWidth();
		display_height = display.getHeight();

		// If getRealSize cannot be found or invoked, the real size falls back to the window size
		// read above.
		try {
			Class<?> cls = Class.forName("android.view.Display");
			Point p = new Point();
			Method method = cls.getMethod("getRealSize", Point.class);
			method.invoke(display, p);
			REAL_WIDTH = p.x;
			REAL_HEIGHT = p.y;
		} catch (Throwable e) {
			e.printStackTrace();
			REAL_WIDTH = display_width;
			REAL_HEIGHT = display_height;
		}

		try {
			ViewConfiguration conf = ViewConfiguration.get(ctx);
			if (conf != null)
				TOUCH_SLOP = conf.getScaledTouchSlop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static int getScreenWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static int dpToPx(float dp) {
		return toPixels(dp);
	}

	public static int dipToPx(float dp) {
		return toPixels(dp);
	}

	public static int dip2px(float dp) {
		return toPixels(dp);
	}

	public static void adapt(Context ctx) {
		init(ctx);
	}

	public static void initDensity(Context ctx) {
		init(ctx);
	}

	public static void initDisplay(Context ctx) {
		init(ctx);
	}
}
