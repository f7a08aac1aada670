package com.nordelor.coolsms.ui.guide;

import android.app.Activity;
import android.content.res.TypedArray;

/**
 * Undoes what showing the first-run guide overlay did to the window: the window gets the
 * theme's background again instead of the guide's dimmed one.
 */
public class GuideHelper {

    public static void onGuideClosed(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.windowBackground });
        try {
            activity.getWindow().setBackgroundDrawable(a.getDrawable(0));
        } finally {
            a.recycle();
        }
    }
}
