/*
 * When measuring throws IndexOutOfBoundsException, onMeasure falls back to measureSpannable, which
 * for Spanned text works on a SpannableStringBuilder copy: findSpanCandidates pads spans with
 * spaces until a measure succeeds, and fixSpans then tries removing each added space in turn. Text
 * that is not Spanned, or that no padding helps, goes through measureEllipsized instead. Each
 * retry calls setText before measuring, so the view keeps whichever text was set last. The
 * constructors that receive attributes also rescale the text size from the app's text size
 * preference.
 */
package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.nordelor.coolsms.modules.lang.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that recovers from an IndexOutOfBoundsException thrown while
 * measuring Spanned text: it inserts spaces around spans until measuring
 * succeeds, then removes as many of those spaces again as it can. Non-spanned
 * text that still fails to measure is replaced by "...".
 */
public class JellyBeanSpanFixTextView extends TextView {
    private static final String TAG = JellyBeanSpanFixTextView.class.getSimpleName();

    public JellyBeanSpanFixTextView(Context context) {
        super(context);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextSize(context);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTextSize(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (final IndexOutOfBoundsException e) {
            measureSpannable(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureSpannable(final int widthMeasureSpec, final int heightMeasureSpec) {
        final CharSequence text = this.getText();
        if (text instanceof Spanned) {
            measureWithSpanFix(new SpannableStringBuilder(text), widthMeasureSpec, heightMeasureSpec);
        } else {
            measureEllipsized(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureWithSpanFix(final SpannableStringBuilder text, final int widthMeasureSpec, final int heightMeasureSpec) {
        System.currentTimeMillis();

        final SpanResult result = findSpanCandidates(text, widthMeasureSpec, heightMeasureSpec);
        if (result.found) {
            fixSpans(widthMeasureSpec, heightMeasureSpec, text, result);
        } else {
            measureEllipsized(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Padding added for earlier spans stays while later spans are padded, and the first successful
     * measure ends the loop with the spans padded so far. A span at position 0 or ending at the
     * text's end gets no space on that side, so a span covering the whole text adds nothing. If
     * every attempt fails, failure is returned with null lists.
     */
    private SpanResult findSpanCandidates(final SpannableStringBuilder text, final int widthMeasureSpec, final int heightMeasureSpec) {
        final Object[] spans = text.getSpans(0, text.length(), Object.class);
        final List<Object> startSpans = new ArrayList<Object>(spans.length), endSpans = new ArrayList(spans.length);

        for (final Object span : spans) {
            final int start = text.getSpanStart(span);
            if ((start != 0) && isNonSpaceAt(text, start - 1)) {
                text.insert(start, " ");
                startSpans.add(span);
            }
            // The end is read after the start insertion so it reflects the builder's current
            // positions.
            final int end = text.getSpanEnd(span);
            if ((end != text.length()) && isNonSpaceAt(text, end)) {
                text.insert(end, " ");
                endSpans.add(span);
            }
            try {
                setTextAndMeasure(text, widthMeasureSpec, heightMeasureSpec);
                return SpanResult.success(startSpans, endSpans);
            } catch (final IndexOutOfBoundsException ignored) {
            }
        }

        return SpanResult.failure();
    }

    private boolean isNonSpaceAt(final CharSequence text, final int index) {
        return text.charAt(index) != ' ';
    }

    private void setTextAndMeasure(final CharSequence text, final int widthMeasureSpec, final int heightMeasureSpec) {
        this.setText(text);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * End-side spaces are tried before start-side ones; each deletion is kept only if measuring
     * then succeeds.
     */
    private void fixSpans(final int widthMeasureSpec, final int heightMeasureSpec, final SpannableStringBuilder text, final SpanResult result) {
        // true unless the last measurement in the start-span loop succeeded
        boolean remeasure = true;

        for (final Object span : result.endSpans) {
            final int end = text.getSpanEnd(span);
            text.delete(end, end + 1);
            try {
                setTextAndMeasure(text, widthMeasureSpec, heightMeasureSpec);
            } catch (final IndexOutOfBoundsException ignored) {
                // measuring still fails, so the space is kept
                text.insert(end, " ");
            }
        }

        for (final Object span : result.startSpans) {
            final int start = text.getSpanStart(span);
            text.delete(start - 1, start);
            try {
                setTextAndMeasure(text, widthMeasureSpec, heightMeasureSpec);
                remeasure = false;
            } catch (final IndexOutOfBoundsException ignored) {
                // measuring still fails, so the space is kept
                text.insert(start - 1, " ");
                remeasure = true;
            }
        }

        // After a failed attempt the view still holds the text without that space, since setText
        // ran before the throw, so the restored builder text is set and measured again; this also
        // covers an empty startSpans list.
        if (remeasure) {
            this.setText(text);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureEllipsized(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Converting to String drops all spans; if even the plain text cannot be measured the view
        // shows "..." instead.
        final String text = this.getText().toString();
        try {
            setTextAndMeasure(text, widthMeasureSpec, heightMeasureSpec);
        } catch (final IndexOutOfBoundsException e) {
            setText("...");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    /**
     * Outcome of findSpanCandidates; both lists are null when found is false.
     */
    private static class SpanResult {
        public final boolean found;
        public final List<Object> startSpans;
        public final List<Object> endSpans;

        public static SpanResult success(final List<Object> startSpans, final List<Object> endSpans) {
            return new SpanResult(true, startSpans, endSpans);
        }

        public static SpanResult failure() {
            return new SpanResult(false, null, null);
        }

        private SpanResult(final boolean found, final List<Object> startSpans, final List<Object> endSpans) {
            this.found = found;
            this.startSpans = startSpans;
            this.endSpans = endSpans;
        }
    }

    /**
     * getTextSize returns pixels, so dividing by scaledDensity gives sp for setTextSize; for
     * example 28 px at a scaledDensity of 2 is 14 sp, which "large" makes 16 sp. Any other value,
     * including the "default" fallback, leaves the size unchanged.
     */
    private void applyTextSize(Context context){
        AppPreferences prefs = AppPreferences.getInstance(context);
		String size = prefs.getString("pref_key_appearance_text_size", "default");
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		if(size.equals("large")){
			setTextSize(getTextSize() / displayMetrics.scaledDensity + 2.0f);
		}else if(size.equals("small")){
			setTextSize(getTextSize() / displayMetrics.scaledDensity - 2.0f);
		}else if(size.equals("oversized")){
			setTextSize(getTextSize() / displayMetrics.scaledDensity + 5.0f);
		}
	}
}
