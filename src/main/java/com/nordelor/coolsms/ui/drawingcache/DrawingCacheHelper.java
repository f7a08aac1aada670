package com.nordelor.coolsms.ui.drawingcache;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds and drops the drawing caches of a host view's children, so that the host can draw them
 * from bitmaps while it moves.
 */
public class DrawingCacheHelper {

    public static void buildDrawingCache(ViewGroup host) {
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            child.setDrawingCacheEnabled(true);
            child.buildDrawingCache();
        }
    }

    public static void destroyDrawingCache(ViewGroup host) {
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            child.destroyDrawingCache();
            child.setDrawingCacheEnabled(false);
        }
    }

    public static void attach(ViewGroup host) {
        buildDrawingCache(host);
    }

    public static void detach(ViewGroup host) {
        destroyDrawingCache(host);
    }
}
