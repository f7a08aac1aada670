/*
 * A tab cell for the smiley picker: a RelativeLayout that centres one ImageView, sized from
 * dimension resources by tab type, and swaps its background between a default and a focus drawable
 * as a press starts and ends. The default background is taken from the inflated XML in
 * onFinishInflate or set with setDefaultBgDrawable. The focus drawable must be given through
 * setFocusDrawable before clickStatueChange(true) changes the background. When selected mode is
 * on, the same calls also toggle the view's selected state.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;

public class AddSmileTabItem extends RelativeLayout {
    private Drawable defaultBackground = null;
    private Drawable focusBackground = null;
    private ImageView imageView = null;
    private boolean selectedMode = false;
    public static final int TAB_ITEM_TYPE_BOTTOM = 1;
    public static final int TAB_ITEM_TYPE_EMOJI = 2;

    public AddSmileTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Items inflated from XML always take type 1, the bottom tab size.
        initView(context, false, attrs, 1);
    }

    public AddSmileTabItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, false, attrs, 1);
    }

    public AddSmileTabItem(Context context, boolean keepOriginalLayout, int type) {
        super(context);
        initView(context, keepOriginalLayout, null, type);
    }

    /**
     * Builds the inner image's layout params in one of three ways. With XML attributes, they are
     * read from the attributes, then width and height are overwritten by dimens for the type. With
     * no attributes and keepOriginalLayout set, they wrap content. Otherwise they use fixed
     * dimens. Bottom tabs use the bottom tab height for both sides; any other type uses separate
     * width and height dimens. keepOriginalLayout is ignored whenever attrs is non-null.
     */
    private void initView(Context context, boolean keepOriginalLayout, AttributeSet attrs, int type) {
        imageView = new ImageView(context);
        RelativeLayout.LayoutParams params = null;
        if (attrs != null) {
            params = new RelativeLayout.LayoutParams(context, attrs);
            if (type == TAB_ITEM_TYPE_BOTTOM) {
                params.width = context.getResources().getDimensionPixelSize(R.dimen.compose_smile_bottom_tab_height);
                params.height = context.getResources().getDimensionPixelSize(R.dimen.compose_smile_bottom_tab_height);
            } else {
                params.width = context.getResources().getDimensionPixelSize(R.dimen.compose_smile_tab_width);
                params.height = context.getResources().getDimensionPixelSize(R.dimen.compose_smile_tab_height);
            }
        } else if (keepOriginalLayout) {
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else if (type == TAB_ITEM_TYPE_BOTTOM) {
            params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(
                    R.dimen.compose_smile_bottom_tab_height), context.getResources().getDimensionPixelSize(
                    R.dimen.compose_smile_bottom_tab_height));
        } else {
            params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(
                    R.dimen.compose_smile_tab_width), context.getResources().getDimensionPixelSize(
                    R.dimen.compose_smile_tab_height));
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(imageView, params);

    }

    public ImageView getImageButton() {
        return imageView;
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setSelectedMode(boolean boSelect) {
        selectedMode = boSelect;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Captures the XML background so clickStatueChange(false) can restore it later.
        defaultBackground = getBackground();
    }

    public void setFocusDrawable(Drawable drawable) {
        this.focusBackground = drawable;
    }

    public void setDefaultBgDrawable(Drawable drawable) {
        defaultBackground = drawable;
    }

    public void clickStatueChange(boolean boStartClick) {
        if (boStartClick) {
            // With no focus drawable set, the background stays as it is when a press starts.
            if (focusBackground != null) {
                setBackgroundDrawable(this.focusBackground);
            }
            if (selectedMode) {
                setSelected(true);
            }
        } else {
            // Restores the default even when it is null, which clears the background.
            setBackgroundDrawable(this.defaultBackground);
            if (selectedMode) {
                setSelected(false);
            }
        }
    }
}
