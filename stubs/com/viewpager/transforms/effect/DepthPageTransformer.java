// Stand-in: replaces the page-transformer library's depth effect for ViewPager.
package com.viewpager.transforms.effect;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The centred page is shown at full size; pages beside it shrink towards minScale and fade with
 * their distance from the centre.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private final float minScale;

    public DepthPageTransformer(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - minScale) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * distance);
    }
}
