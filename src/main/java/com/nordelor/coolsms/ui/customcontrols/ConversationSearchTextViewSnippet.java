/*
 * Text view that shows an excerpt of a message around the first case-insensitive occurrence of a
 * search keyword, with every occurrence in the excerpt bold on a highlight background. setText
 * stores the text, keyword and reserved width, compiles the keyword as a literal pattern and
 * requests layout. onLayout then picks the excerpt from the measured width, adds the spans, passes
 * the result through SmileyHelper and sets it. setText(String, String, int) must run before the
 * first layout, since onLayout uses keyPattern.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.SmileyHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationSearchTextViewSnippet extends CustomizedTextView {

    private Pattern keyPattern;

    private String fullText = "";

    private String keyword = "";

    private int widthReserve = 0;

    private static String ellipsis = "\u2026";

    private static int matchStyle = Typeface.BOLD;

    public ConversationSearchTextViewSnippet(Context context) {
        super(context);
    }

    public ConversationSearchTextViewSnippet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ConversationSearchTextViewSnippet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The lower-case copies only supply lengths; matching uses keyPattern against fullText.
        String lowerFull = fullText.toLowerCase();
        String lowerKey = keyword.toLowerCase();
        int keyLen = lowerKey.length();
        int fullTextLength = lowerFull.length();
        int matchPos = 0;
        Matcher matcher = keyPattern.matcher(fullText);
        // With no match, matchPos stays 0, so the text is shown from its start, just as for a
        // match at index 0.
        if (matcher.find(0)) {

            matchPos = matcher.start();
        }
        TextPaint textPaint = getPaint();
        float keywordLength = textPaint.measureText(keyword);
        float textViewWidth = getWidth() - widthReserve;
        float ellipsisLen = textPaint.measureText(ellipsis);
        // Room left for the excerpt after one ellipsis at each end.
        float requiredLen = textViewWidth - ellipsisLen * 2;
        String matchSnippet;
        if (matchPos == 0) {
            matchSnippet = fullText;
        } else if (keywordLength > requiredLen) {
            // The keyword is shown as typed, not in the text's own case.
            matchSnippet = String.format(Locale.US, "%s%s", ellipsis, keyword);
        } else {
            int leftOffset = -1;
            int rightOffset = -1;
            int currentSpace = -1;
            int prevLeft = -1;
            int prevRight = -1;
            String lastSnippet = "";
            // widen the window around the match until it no longer fits
            while (true) {
                // Example: fullText "hello world" with keyword "wor" at 6 gives windows [6,9),
                // [5,10), [4,11), [3,11) and so on, stopping at the first window that is too wide
                // or once [0,11) repeats.
                currentSpace++;
                leftOffset = Math.max(0, matchPos - currentSpace);
                rightOffset = Math.min(fullTextLength, matchPos + keyLen + currentSpace);
                if (leftOffset == prevLeft && rightOffset == prevRight) {
                    break;
                }
                String sNew = fullText.substring(leftOffset, rightOffset);
                if (textPaint.measureText(sNew) > requiredLen) {
                    break;
                }
                lastSnippet = sNew;
                prevLeft = leftOffset;
                prevRight = rightOffset;
            }
            // Ellipses follow the bounds of lastSnippet.
            matchSnippet = String.format(Locale.US, "%s%s%s",
                    prevLeft == 0 ? "" : ellipsis, lastSnippet,
                    prevRight == fullTextLength ? "" : ellipsis);
        }

        // An empty excerpt, such as one from an empty fullText, leaves the shown text unchanged.
        if (TextUtils.isEmpty(matchSnippet)) {
            return;
        }

        SpannableString spannableString = new SpannableString(matchSnippet);
        Matcher spannableStringMateher = keyPattern.matcher(matchSnippet);
        int start = 0;
        while (spannableStringMateher.find(start)) {
            // An empty match would be found again at the same index forever, so it ends the loop.
            if (spannableStringMateher.end() == spannableStringMateher.start()) {
                break;
            }
            spannableString.setSpan(new StyleSpan(matchStyle),
                    spannableStringMateher.start(), spannableStringMateher.end(), 0);
            spannableString.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.search_content_key_bg)),
                    spannableStringMateher.start(), spannableStringMateher.end(), 0);
            // Searching on from this match's end skips occurrences that overlap it.
            start = spannableStringMateher.end();
        }
        setText(SmileyHelper.getInstance().convert(spannableString, 0));

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * widthReserve pixels are taken off the view width, a null fullText becomes empty, and
     * requestLayout makes onLayout rebuild the shown text.
     */
    public void setText(String fullText, String keyword, int widthReserve) {
        this.widthReserve = widthReserve;
        this.keyPattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        this.fullText = fullText != null ? fullText : "";
        this.keyword = keyword;
        requestLayout();
    }
}
