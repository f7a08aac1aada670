package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.jbapps.contact.util.pinyinlib.PinyinTools;

/**
 * Vertical letter index. Letters spread evenly when they fit and scroll when they don't. Touches
 * report the letter under the finger.
 */
public class RulerView extends View {
	private Drawable background;
	private Paint paint;
	private OnRulerChangeListener listener;
	
    // scrolling stuffs
	private float scrollOffset = 0; /// <= 0, offset from top, when 0, the top of letters is used as top of draw  
	private float touchDownY = 0; /// < touched down position
	private float lastTouchY = 0; /// < last position
	private float totalLength;	/// < total length of all words, at least greater than or equal to view length
	private float viewLength;	/// < visible length
	private float labelSize;	/// < size of one word label
	private float gap = 0;		/// < gap to distribute all words evenly in the view
	private int topPadding = 0; /// < top padding of view
	
	private String letters;

	public RulerView(Context context) {
		super(context);
		initPaint();
		saveBackground();
		loadLabels();
	}

	public RulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		saveBackground();
		loadLabels();
	}

	private final void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff838877);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

	}

	/**
	 * The background is shown only while the view is pressed (see setPressed).
	 */
	private void saveBackground() {
		background = this.getBackground();
		this.setBackgroundDrawable(null);
	}

	private void loadLabels() {
		letters = PinyinTools.getSupportFirstLetters(getContext());
		
		// load text size
		labelSize = getContext().getResources()
				.getDimensionPixelSize(R.dimen.ruler_font_size);
		
		// calc total length
		totalLength = letters.length() * labelSize;
		
		paint.setTextSize(labelSize);
		
		// get top padding
		topPadding = this.getPaddingTop();
	}

	public String getLabel(int pos) {
		// pos must be in 0..getRuleLength()-1.
		return letters.substring(pos, pos + 1);
	}

	public int getRuleLength() {
		return letters.length();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (this.isPressed()) {
			this.setBackgroundDrawable(background);
		} else {
			this.setBackgroundDrawable(null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float yPos, x;
		// Integer division, so an odd width rounds the center down.
		x = (getWidth() / 2);
		
		// clip to visible rect
		// the visible rect should be the rect excluded from padding area
		int rt = getWidth();
		int rb = getHeight() - getPaddingBottom();
		canvas.save();
		canvas.clipRect(0, topPadding, rt, rb);
		
		// offset the whole canvas from top with scroll offset pixels.
		canvas.translate(0, scrollOffset);
		
		// baseline of the first label
		yPos = -paint.ascent() + topPadding;
		for (int i = 0; i < letters.length(); ++i) {
			canvas.drawText(letters.substring(i, i + 1), x, yPos, paint);
			yPos += labelSize + gap;
		}
		
		// restore canvas to draw other view properly
		canvas.restore();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		requestSizeChanged();
	}

	public void requestSizeChanged() {
		viewLength = getHeight() - topPadding - getPaddingBottom();
		totalLength = letters.length() * labelSize;
		// For example, 20 letters of 20px in a 500px view give a total of 400. The gap is then
		// 100/20 = 5, making a 25px step. totalLength becomes 500, so there is no room to scroll.
		if (totalLength < viewLength) {
			// re-calc the gap to evenly distribute labels
			gap = (viewLength - totalLength) / letters.length();
			totalLength = viewLength;
		} else {
			gap = 0;
		}
		// reset scroll offset
		scrollOffset = 0;
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dy = 0;
		if (isEnabled()) {
			this.invalidate();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = touchDownY = event.getY();
				this.setPressed(true);
				break;
			case MotionEvent.ACTION_MOVE:
				dy = event.getY() - lastTouchY;
				lastTouchY = event.getY();
				this.setPressed(true);
				break;
			default:
				// Up, cancel and any other action reset the touch state and return without
				// notifying the listener.
				lastTouchY = touchDownY = 0;
				this.setPressed(false);
				return true;
			}
			
			scrollOffset -= dy;
			
			// This keeps scrollOffset within viewLength - totalLength..0. When the letters fit,
			// that range is just 0.
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset < viewLength - totalLength) {
				scrollOffset = viewLength - totalLength;
			}
			// notify listener
			if (listener != null) {
				// get current position
				// we believe the user want to capture one of labels
				float fPos = event.getY() - topPadding;
				// The finger position is clamped to the visible area before the scroll offset is
				// added.
				if (fPos <= 0) {
					fPos = 0;
				} else if (fPos >= viewLength) {
					fPos = viewLength;
				}
				// move according to scroll offset
				// decrease scrollOffset, means moving Y down.
				fPos -= scrollOffset;
				// For example, fPos 130 with labelSize 20 and gap 5 gives pos 5.
				int pos = (int)(fPos / (labelSize + gap));
				if (pos < 0) {
					// Positions past either end report "@" or "#" instead of a letter.
					listener.onRulerChange(0, "@", (int)event.getY());
				} else if (pos >= getRuleLength()) {
					listener.onRulerChange(getRuleLength() - 1, "#", (int)event.getY());
				} else {
					listener.onRulerChange(pos, getLabel(pos), (int)event.getY());
				}
			}				
		}
		return true;
	}
	
	public void setListener(OnRulerChangeListener listener) {
		this.listener = listener;
	}
	
	public static interface OnRulerChangeListener {
		public void onRulerChange(int pos, String s, int y);
	}
	public String getValues(){
		return letters;
	};
	
	/**
	 * 加载ruler皮肤,只是改变字体颜色
	 */
	public void loadSkin(){
		// Only the default color of the themed state list is used.
		paint.setColor(ThemeManager.getInstance().getColorStateList(R.color.cooltheme_ruler_text_view).getDefaultColor());
		this.invalidate();
	}
}
