/*
 * Stand-in for the keyboard-height helper that the app's build of the kpswitch library carries
 * under an obfuscated name. It hands on to the served library's KeyboardUtil.
 */
package cn.dreamtobe.kpswitch.b;

import android.app.Activity;
import android.view.ViewTreeObserver;

import cn.dreamtobe.kpswitch.IPanelHeightTarget;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;

public class c_2 {

    /** Starts following the keyboard height for the panel; returns the listener to detach later. */
    public static ViewTreeObserver.OnGlobalLayoutListener Code(Activity activity, IPanelHeightTarget panel) {
        return KeyboardUtil.attach(activity, panel);
    }

    /** Stops a listener that Code(Activity, IPanelHeightTarget) returned. */
    public static void Code(Activity activity, ViewTreeObserver.OnGlobalLayoutListener listener) {
        KeyboardUtil.detach(activity, listener);
    }
}
