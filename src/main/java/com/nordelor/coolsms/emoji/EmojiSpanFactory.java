package com.nordelor.coolsms.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Builds the image span that shows one emoji of the emoji plug-in in text, at the picture's own
 * size.
 */
public class EmojiSpanFactory {

    private EmojiSpanFactory() {
    }

    /** @return the span, or null when the plug-in has no picture for resId */
    public static ImageSpan create(Context context, int resId) {
        Drawable drawable = EmojiManager.getInstance().getDrawableById(resId);
        if (drawable == null) {
            return null;
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return new EmojiImageSpan(context, drawable);
    }

    /** Same as {@link #create(Context, int)}. */
    public static ImageSpan createSpan(Context context, int drawableId) {
        return create(context, drawableId);
    }
}
