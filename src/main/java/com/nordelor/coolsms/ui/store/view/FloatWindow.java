/*
 * Places one view on screen as a floating overlay window through the system WindowManager, at a
 * given offset from the top-left corner. show removes whatever view this instance is displaying
 * before it adds the new one, so at most one view per instance is attached at a time. dismiss
 * detaches that view and clears the reference, so calling it again does nothing. The overlay sizes
 * to its content, takes no touches or focus, keeps the screen on while shown, and draws
 * translucently with no window animation.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class FloatWindow {

    protected Context context;
    private WindowManager windowManager;
    protected View currentView;
    private WindowManager.LayoutParams layoutParams;

    public FloatWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
    }

    protected Context getContext() {
        return context;
    }

    /**
     * x and y are pixel offsets from the top-left corner because gravity is LEFT|TOP; for example,
     * (20, 100) puts the view 20 px from the left edge and 100 px down.
     */
    public void show(View view, int x, int y) {
        dismiss();
        currentView = view;
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = x;
        layoutParams.y = y;
        // A system alert window needs the overlay permission granted to the app.
        // From Android 8 an app's overlay window must use TYPE_APPLICATION_OVERLAY.
        layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE and NOT_FOCUSABLE let touches and key input pass through to the windows
        // beneath, so the overlay is only for display.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        windowManager.addView(view, layoutParams);
    }

    public void dismiss() {
        if (currentView != null) {
            windowManager.removeView(currentView);
            currentView = null;
        }
    }

}
