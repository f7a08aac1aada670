package com.nordelor.coolsms.util;

import android.view.View;

/**
 * Listener types of the layout helpers.
 */
public class LayoutUtils {

    /** Told that something changed; eventType and path say what. */
    public interface ChangeListener {
        void onChanged(int eventType, String oldPath);
    }

    /** Told that a view changed its size. */
    public interface SizeChangeListener {
        void onSizeChanged(View v, int w, int h, int oldw, int oldh);
    }
}
