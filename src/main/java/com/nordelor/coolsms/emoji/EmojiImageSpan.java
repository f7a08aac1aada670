/*
 * Draws emoji pictures raised by a dimension-resource offset. It holds the drawable through a weak
 * reference and draws it only when it is a BitmapDrawable whose bitmap exists and is not recycled.
 */
package com.nordelor.coolsms.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.nordelor.coolsms.R;

import java.lang.ref.WeakReference;

public class EmojiImageSpan extends ImageSpan {

	private int verticalOffset;
	private WeakReference drawableRef;

	public EmojiImageSpan(Context context, Drawable d) {
		super(d);
		applyVerticalOffset(context, d);
	}

	/**
	 * Shifts the bounds down by the offset; draw subtracts it again after using bounds.bottom, so
	 * in bottom alignment the picture ends verticalOffset pixels above the line bottom.
	 */
	private void applyVerticalOffset(Context context, Drawable d) {
		verticalOffset = context.getResources().getDimensionPixelSize(
				R.dimen.convlist_emoji_yoffset);
		if (d != null) {
			Rect bounds = d.getBounds();
			d.setBounds(bounds.left, bounds.top + verticalOffset,
					bounds.right, bounds.bottom + verticalOffset);
		}
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable b = loadDrawable();
		// With offset 2, bottom 40 and bounds 0..20 (now 2..22): trueY = 40 - 22 - 2 = 16, and the
		// picture is drawn over 18..38.
		int trueY = bottom - b.getBounds().bottom;
		canvas.save();
		trueY -= verticalOffset;
		if (mVerticalAlignment == ALIGN_BASELINE) {
			trueY -= paint.getFontMetricsInt().descent;
		}
		canvas.translate(x, trueY);
		if ((b instanceof BitmapDrawable)) {
			Bitmap bmp = ((BitmapDrawable) b).getBitmap();
			if ((bmp != null) && (!bmp.isRecycled())) {
				b.draw(canvas);
			}
		}
		canvas.restore();
	}

	private Drawable loadDrawable() {
		Drawable d = drawableRef != null ? (Drawable) drawableRef.get() : null;
		// After the referent is collected, getDrawable() is asked again and re-cached.
		if (d == null) {
			d = getDrawable();
			drawableRef = new WeakReference(d);
		}
		return d;
	}
}
