/*
 * Keeps the state that decides whether the rate-the-app guide appears: a show counter, a flag for
 * having gone to the store and the time of the last refusal. The values are kept in the app's
 * common SharedPreferences and written synchronously with commit. shouldShowGuide combines them
 * with network and package checks and the app's first-run time.
 */
package com.nordelor.coolsms.ui.dialog;

import android.content.SharedPreferences;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.util.PackageUtil;

public class GuidePrefs {
    /**
     * Loaded once when the class is first used, so the application object must already exist by
     * then.
     */
    private static SharedPreferences prefs = SharedPrefsHelper.getCommonPreferences(MmsApp.getApplication());


    private static boolean hasRatedOnStore() {
        return prefs.getBoolean("comment_goto_gp", false);
    }

    /**
     * Read-modify-write with no locking; each call raises the stored count by one.
     */
    public static void incrementShowCount() {
        int count = getShowCount();
        count++;

        prefs.edit().putInt("dialog_show_times", count).commit();
    }

    public static void markRatedOnStore() {
        prefs.edit().putBoolean("comment_goto_gp", true).commit();
    }

    private static int getShowCount() {
        return prefs.getInt("dialog_show_times", 0);
    }

    public static long getSelectCancelTime() {
        return prefs.getLong("select_cancel_time", 0);
    }

    public static void recordCancelTime() {
        long time = System.currentTimeMillis();
        prefs.edit().putLong("select_cancel_time", time).commit();
    }

    /**
     * Shown at most twice. The first time needs more than 8 hours since first run; the second time
     * needs either no recorded refusal or one older than 2 days. For example, with count 1 and a
     * refusal 30 hours ago, this returns false until 48 hours have passed.
     */
    public static boolean shouldShowGuide() {
        boolean show = false;
        if (hasRatedOnStore()) {//去了google play
            return false;
        }
        if (!NetworkUtil.isNetworkAvailable(MmsApp.getApplication())) {
            return false;
        }
        boolean hasGP = PackageUtil.isPackageReady(MmsApp.getApplication());
        if (!hasGP) {
            return false;
        }

        if (getShowCount() >= 2) {//展示次数达到2次
            return false;
        }
        long time = MmsApp.getMmsApp().getFirstRunTime();
        // 8 * 60 * 60 * 1000 is 28,800,000 ms, and the 2-day limit below is 172,800,000 ms; both
        // fit in an int before being widened for the comparison.
        if (System.currentTimeMillis() - time > 8 * 60 * 60 * 1000) {
            if (getShowCount() == 0) {
                show = true;
            } else if (getShowCount() == 1) {
                if (getSelectCancelTime() == 0) {
                    show = true;
                } else if (getSelectCancelTime() > 0
                        &&(System.currentTimeMillis() - getSelectCancelTime() > 2 * 24 * 60 * 60 * 1000)) {
                    show = true;
                }
            }
        }
        return show;
    }
}
