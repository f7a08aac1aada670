/*
 * Shows text that users can select and copy but not edit, while ClickableSpan links keep working.
 * Each setText stores the text as a spannable buffer with no filters in place. It then installs
 * the shared ClickableMovementMethod and a filter that turns every later edit into a no-op, so the
 * order of steps inside setText matters. configure, run by every constructor, removes key input
 * but keeps the view focusable so selection works, and the context-menu hook hides the keyboard
 * once selection starts. The nested movement method clicks links on touch, DPAD centre or Enter.
 */
package com.nordelor.coolsms.ui.baseview;

import android.content.Context;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.nordelor.coolsms.util.Loger;

public class CopyableTextView extends TextView {
    /**
     * Replaces each edited range with the text it already holds, so nothing changes. For example,
     * inserting "x" at dstart=dend=3 returns an empty run and inserts nothing, while deleting 2..5
     * returns dest 2..5 and puts it back.
     */
    private static final InputFilter[] SPANNED_FILTERS = new InputFilter[] { new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // always use the dest, to skip the change
            if (dest != null) {
                return dest.subSequence(dstart, dend);
            } else {
                // With no dest to copy from, the edit becomes an empty insertion.
                return "";
            }
        }
    } };

    private static final InputFilter[] EMPTY_FILTERS = new InputFilter[0];

    public CopyableTextView(Context context) {
        super(context);
        configure();
    }

    public CopyableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public CopyableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    /**
     * TYPE_NULL and a null key listener stop typing. Both focusable flags stay on so the view can
     * take focus on touch, which text selection and the copy menu need.
     */
    private void configure() {
        setInputType(InputType.TYPE_NULL);
        setSingleLine(false);
        setClickable(false);
        setKeyListener(null);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Drop the filters so the new text can be set
        setFilters(EMPTY_FILTERS);
        // The requested buffer type is ignored because Selection and the movement method need a
        // Spannable buffer to place their spans on.
        super.setText(text, BufferType.SPANNABLE);
        // This enables selection and link highlighting
        setMovementMethod(ClickableMovementMethod.getInstance());
        // Reject any later edits to the text
        setFilters(SPANNED_FILTERS);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The framework handles the item first and its result is returned unchanged; the keyboard
        // is hidden only for the two selection items.
        boolean result = super.onTextContextMenuItem(id);
        if (id == android.R.id.startSelectingText || id == android.R.id.selectAll) {
            try {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                IBinder token = getWindowToken();
                // A detached view has no window token, so hiding is skipped then.
                if (token != null) {
                    imm.hideSoftInputFromWindow(token, 0);
                }
            } catch (Exception e) {
                // Catch everything to make sure we don't break anything.
                Loger.w("CopyableTextView", "Error to hide soft input on onTextContextMenuItem()", e);
            }
        }
        return result;
    }

    @Override
    protected boolean getDefaultEditable() {
        // With false, TextView keeps a non-editable buffer, which matches the blocking filters
        // installed in setText.
        return false;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return ClickableMovementMethod.getInstance();
    }

    /**
     * Arrow-key movement plus link clicks; every view shares one instance, created on the first
     * getInstance call.
     */
    public static class ClickableMovementMethod extends ArrowKeyMovementMethod {

        @Override
        public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only the first press acts, so holding the key doesn't click again and again;
                // when no single link is found, the key goes on to arrow-key handling.
                if (event.getRepeatCount() == 0 && clickSpanAtCenter(widget, buffer)) {
                    return true;
                }
                break;
            }
            return super.onKeyDown(widget, buffer, keyCode, event);
        }

        private boolean clickSpanAtCenter(TextView widget, Spannable buffer) {

            Layout layout = widget.getLayout();
            int paddingVertical = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
            int topOfScreen = widget.getScrollY();
            // The visible band in layout coordinates is the scroll offset plus the height minus
            // vertical padding, mapped to the first and last visible lines and then to their
            // character offsets.
            int bottomOfScreen = topOfScreen + widget.getHeight() - paddingVertical;

            int firstOnScreenLine = layout.getLineForVertical(topOfScreen);
            int lastOnScreenLine = layout.getLineForVertical(bottomOfScreen);

            int firstOnScreenOffset = layout.getLineStart(firstOnScreenLine);
            int lastOnScreenOffset = layout.getLineEnd(lastOnScreenLine);

            int selectionStart = Selection.getSelectionStart(buffer);
            int selectionEnd = Selection.getSelectionEnd(buffer);
            int min = Math.min(selectionStart, selectionEnd);
            int max = Math.max(selectionStart, selectionEnd);
            if (min < 0 && buffer.getSpanStart(noCopySpan) >= 0) {
                min = buffer.length();
                max = buffer.length();
            }
            // A selection wholly below or above the visible text is pushed outside the buffer's
            // range, so no off-screen link matches. For example, with visible offsets 120..400 and
            // a selection at 500..510, min exceeds 400 and the key falls through.
            if (min > lastOnScreenOffset) {
                min = Integer.MAX_VALUE;
                max = Integer.MAX_VALUE;
            }
            if (max < firstOnScreenOffset) {
                min = -1;
                max = -1;
            }

            ClickableSpan[] candidates = buffer.getSpans(min, max, ClickableSpan.class);
            // A link is clicked only when exactly one ClickableSpan overlaps the selection, and
            // none or several return false; it is selected first so it shows as highlighted.
            if (candidates.length == 1) {
                Selection.setSelection(buffer, buffer.getSpanStart(candidates[0]),
                        buffer.getSpanEnd(candidates[0]));
                candidates[0].onClick(widget);
                return true;
            }

            return false;
        }

        private static Object noCopySpan = new NoCopySpan.Concrete();

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Moves the touch point into layout coordinates by removing padding and adding
                // scroll. For example, x=50 with left padding 10 and scrollX 0 gives 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                if (links.length != 0) {
                    // DOWN selects the link and UP clicks it, and both are consumed so the base
                    // class doesn't move the selection; touches off any link and other actions go
                    // to arrow-key handling.
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
                                buffer.getSpanEnd(links[0]));
                    }
                    return true;
                }
            }

            return super.onTouchEvent(widget, buffer, event);
        }

        private ClickableMovementMethod() {
        }

        public static MovementMethod getInstance() {
            if (instance == null)
                instance = new ClickableMovementMethod();

            return instance;
        }

        static private ClickableMovementMethod instance;
    }
}
