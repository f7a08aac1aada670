/*
 * An edit text that runs pasted text through the smiley converter and tracks whether a touch
 * became a drag or long press. Paste replaces the selection with the converted clipboard text. If
 * that throws, a Spanned clipboard text is padded with spaces around its spans and pasted again,
 * and the platform paste is the last fallback. Touch handling maps each touch to a text offset: a
 * move to another offset or a long click sets a flag that the up event reads. The first tap on an
 * unfocused field only requests focus.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nordelor.coolsms.ui.customcontrols.CustomizedEditText;
import com.nordelor.coolsms.util.SmileyHelper;

import java.util.ArrayList;
import java.util.List;

public class ClickableSpanEditText extends CustomizedEditText {

	private int downOffset = -1;
	private boolean longPressed = false;
        private Context context;
	/**
	 * Only the success flag is kept from the padding attempt; the span lists are not stored.
	 */
	private static class SpaceResult {

		public static SpaceResult success(final List<Object> txtSpans, final List<Object> imgSpans) {
			return new SpaceResult(true, txtSpans, imgSpans);
		}

		public static SpaceResult failure() {
			return new SpaceResult(false, null, null);
		}

		public final boolean success;

		private SpaceResult(final boolean success, final List<Object> txtSpans,
				final List<Object> imgSpans) {
			this.success = success;
		}

	}

    	public ClickableSpanEditText(Context context) {
		super(context,null);
		this.context=context;
	}

	public ClickableSpanEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public ClickableSpanEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    this.context=context;
	}
	/**
	 * Turns view coordinates into a text offset by removing padding and adding scroll. It returns
	 * -1 when there is no layout or the top padding cannot be read.
	 */
	private int offsetAt(final int x, final int y) {
		int off = -1;
		final int left = getCompoundPaddingLeft();
		final int top;
		try {
			top = getExtendedPaddingTop();
		} catch (final Exception e) {
			return -1;
		}
		final int sx = x - left + getScrollX();
		final int sy = y - top + getScrollY();
		final Layout lay = getLayout();
		if (lay != null) {
			final int line = lay.getLineForVertical(sy);
			off = lay.getOffsetForHorizontal(line, sx);
		}
		return off;
	}

	/**
	 * Walks back from start to the nearest '{' and returns its index, or -1 if there is none. For
	 * "ab{x}c" and start 4 it returns 2.
	 */
	public int findTokenStart(final CharSequence seq, int start) {
		while (start >= 0 && seq.charAt(start) != '{') {
			start -= 1;
		}
		return start;
	}

	/**
	 * Walks forward to the first '}' and returns the index after it, or the length if none is
	 * found. For "ab{x}c" and end 2 it returns 5.
	 */
	public int findTokenEnd(final CharSequence seq, int end) {
		final int size = seq.length();
		while (end < size) {
			if (seq.charAt(end) == '}') {
				end += 1;
				break;
			}
			end += 1;
		}
		return end;
	}

	@Override
	public boolean onTextContextMenuItem(final int id) {
		boolean consumed = false;
		// Only paste is handled here; every other menu action goes to the platform unchanged.
		if (id == android.R.id.paste) {
			CharSequence text = null;
			try {
				ClipboardManager cb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				text = cb.getText();
				// Clipboard text is run through the smiley converter before it replaces the
				// current selection.
				text = SmileyHelper.getInstance().convert(text, 0);
				getText().replace(getSelectionStart(), getSelectionEnd(), text);
				consumed = true;
			} catch (final Exception e) {
				// A failed paste of styled text is retried with space-padded spans, and the
				// platform paste runs only if that also fails. Index errors from the platform
				// paste are swallowed, so the method returns false.
				if (text != null && text instanceof Spanned) {
					final SpannableStringBuilder copy = new SpannableStringBuilder(
							(Spanned) text);
					consumed = canFixSpans(copy);
					if (!consumed) {
						try {
							consumed = super.onTextContextMenuItem(id);
						} catch (final IndexOutOfBoundsException iobe) {
						}
					}
				} else {
					try {
						consumed = super.onTextContextMenuItem(id);
					} catch (final IndexOutOfBoundsException iobe) {
					}
				}
			}
		} else {
			consumed = super.onTextContextMenuItem(id);
		}
		return consumed;
	}

	private boolean canFixSpans(final SpannableStringBuilder text) {
		try {
			return fixSpans(text).success;
		} catch (final IndexOutOfBoundsException iobe) {
			return false;
		}
	}

	// Pads spans with spaces where they touch other text, then tries to paste the result.
	private SpaceResult fixSpans(final SpannableStringBuilder sb) {

		// The loop works on a copy of the clipboard text, so inserting spaces leaves the clipboard
		// unchanged. Each insert moves the positions of the spans after it, which is why start and
		// end are read again before each check.
		final Object[] spans = sb.getSpans(0, sb.length(), Object.class);
		final List<Object> fixedTxt = new ArrayList<Object>(spans.length);
		final List<Object> fixedImg = new ArrayList<Object>(spans.length);
		for (final Object span : spans) {
			final int start = sb.getSpanStart(span);
			if (start != 0) {
				if (isNonSpaceAt(sb, start - 1)) {
					sb.insert(start, " ");
					fixedTxt.add(span);
				}
			}
			final int end = sb.getSpanEnd(span);
			if (end != sb.length()) {
				if (isNonSpaceAt(sb, end)) {
					sb.insert(end, " ");
					fixedImg.add(span);
				}
			}
			// The paste is tried inside the loop, so the first successful replace returns and
			// later spans are not padded. If every attempt throws, or there are no spans, the
			// result is failure.
			try {
				final int selStart = getSelectionStart();
				final int selEnd = getSelectionEnd();
				getText().replace(selStart, selEnd, sb);
				return SpaceResult.success(fixedTxt, fixedImg);
			} catch (final IndexOutOfBoundsException iobe) {
			}
		}
		return SpaceResult.failure();
	}

	private boolean isNonSpaceAt(final CharSequence s, final int pos) {
		return s.charAt(pos) != ' ';
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		// Returning false on an unfocused down takes focus without handling the rest of the
		// gesture, so the first tap only focuses the field.
		if (action == MotionEvent.ACTION_DOWN) {
			final boolean isFocused = hasFocus();
			if (!isFocused) {
				requestFocus();
				return false;
			} else {
				downOffset = offsetAt(x, y);
				longPressed = false;
				result = super.onTouchEvent(event);
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			final int off = offsetAt(x, y);
			// Moving to a different text offset than the down offset marks the gesture as a drag,
			// the same as a long press.
			if (downOffset != off) {
				longPressed = true;
			}
			result = super.onTouchEvent(event);
		} else if (action == MotionEvent.ACTION_UP) {
			if (longPressed) {
				result = super.onTouchEvent(event);
			} else {
				final Editable text = getText();
				if (downOffset >= text.length()) {
					result = super.onTouchEvent(event);
				} else if (downOffset < 0) {
					result = super.onTouchEvent(event);
				} else {
					result = super.onTouchEvent(event);
				}
			}
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public boolean performLongClick() {
		// Setting the flag here lets the following up event know the gesture was a long press.
		longPressed = true;
		return super.performLongClick();
	}

 
}
