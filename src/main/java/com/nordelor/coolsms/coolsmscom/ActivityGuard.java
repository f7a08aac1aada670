/*
 * Runs the per-screen half of an app lock shared by the base activities. create applies the theme
 * and reads whether this activity opted out through manifest meta-data. markStopped, called from
 * onStop, records in the "pref_background" preferences file whether the app went to the
 * background, and start, called from onStart, consumes that mark and may open the lock screen.
 * Because the mark lives in one preferences file, it is shared by every activity that uses a
 * guard.
 */
package com.nordelor.coolsms.coolsmscom;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.privatebox.DevSettingsTip;
import com.nordelor.coolsms.privatebox.PrivateBoxActivity;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.security.LockScreenHelper;
import com.nordelor.coolsms.util.PackageUtil;

import java.lang.reflect.Method;

public class ActivityGuard {
	// WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
	private static int lockFlagValue = 0x01000000;

	private Activity activity;
	private boolean skipLockGuard = false;

	public ActivityGuard(Activity activity) {
		this.activity = activity;
	}

	public void create(Bundle savedInstanceState) {
		//Apply theme
		ThemeManager.applyTheme(activity);

		// Read once per onCreate; when true, start and markStopped do nothing for this activity.
		skipLockGuard = readDisableLockGuardFlag();
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}

	private boolean readDisableLockGuardFlag() {
		try {
			PackageManager pm = activity.getPackageManager();
			ActivityInfo info = pm.getActivityInfo(activity.getComponentName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			return (bundle != null) && bundle.getBoolean("disable_lock_guard");
		} catch (Exception e) {
			return false;
		}
	}

	public void setBackground(boolean isBg) {
		SharedPreferences saved = activity.getSharedPreferences("pref_background", 0);
		// commit writes synchronously, so the next activity's start reads the new value at once.
		saved.edit().putBoolean("pref_background", isBg).commit();
	}

	public boolean isBackground() {
		SharedPreferences saved = activity.getSharedPreferences("pref_background", 0);
		return saved.getBoolean("pref_background", false);
	}

	public void applyWindowFlags() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Class<?>[] parasType = new Class<?>[]{int.class, int.class};
			try {
				Method method = Window.class.getMethod("setFlags", parasType);
				Object[] parameters = new Object[]{lockFlagValue, lockFlagValue};
				// Any failure is swallowed and leaves the window flags as they were.
				method.invoke(activity.getWindow(), parameters);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * 判断是否是安全锁需要后台禁用
	 */
	public void start() {
		if (!skipLockGuard) {
			//从后台激活锁
			if (isBackground()) {
				// The mark is cleared before the checks, so a single return from the background
				// triggers at most one lock screen.
				setBackground(false);
				SharedPreferences pref = SharedPrefsHelper.getCommonPreferences(activity);
				// All four conditions must hold: the developer tip is enabled, a background stop
				// set is_need_deblocking, the lock type equals 3, and a password exists.
				if (DevSettingsTip.enabled
						&& pref.getBoolean("is_need_deblocking", false)
						&& MmsConfig.getPrivateBoxLockType(activity) == 3
						&& PrivateBoxActivity.mTagInfo.password != null) {
					LockScreenHelper.launch(activity,
							PrivateBoxActivity.mTagInfo.password,
							PrivateBoxActivity.mTagInfo.getLabel());
				}
			}
		}
	}

	public void markStopped() {
		// The shared mark is overwritten on every stop, so a stop while the app is still in front
		// clears a mark left earlier.
		if (!skipLockGuard) {
			//标记成后台运行
			setBackground(!PackageUtil.isAppInForeground(activity));
			if (isBackground()) {
				SharedPreferences preferences = SharedPrefsHelper.getCommonPreferences(activity);
				// Raised here and read by start; start itself does not reset this key.
				preferences.edit().putBoolean("is_need_deblocking", true).commit();
			}
		}
	}

	public boolean saveHierarchyState(Bundle outState) {
		boolean stateSaved = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Window window = activity.getWindow();
			if (window != null) {
				Bundle container = window.saveHierarchyState();
				// Saves only the window's view hierarchy, under the key the framework itself uses
				// for it.
				outState.putBundle("android:viewHierarchyState", container);
			}
			// Returns true on API 11 and up even when the window is null, which makes the caller
			// skip super.onSaveInstanceState; below API 11 it returns false, so the default save
			// runs.
			stateSaved = true;
		}
		return stateSaved;
	}
}
