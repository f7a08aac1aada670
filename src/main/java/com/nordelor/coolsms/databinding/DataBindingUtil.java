package com.nordelor.coolsms.databinding;

import android.app.Activity;
import android.view.ViewGroup;

import com.nordelor.coolsms.R;

/**
 * Sets an activity's layout and returns the binding of its views, for the layouts that have
 * one (activity_main).
 */
public class DataBindingUtil {

    @SuppressWarnings("unchecked")
    public static <T> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (layoutId == R.layout.activity_main) {
            return (T) ActivityMainBinding.bind(content.getChildAt(0));
        }
        throw new IllegalArgumentException("no binding for layout " + layoutId);
    }
}
