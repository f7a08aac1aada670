/*
 * Converts dp to whole pixels by display density; status bar height falls back to 24 dp when the
 * system dimension is absent.
 */
package com.nordelor.coolsms.util;

import android.content.Context;

/**
 * dp to pixel conversion and the status bar height.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 1.75 gives 17.5 + 0.5,
        // so 18 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dpToPx(context, 24);
    }
}
