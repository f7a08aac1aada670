// Stand-in: replaces the material widget library's background helper.
package com.nordelor.coolsms.ui.store.material.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets a view's background drawable.
 */
public class BackgroundSetter {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
