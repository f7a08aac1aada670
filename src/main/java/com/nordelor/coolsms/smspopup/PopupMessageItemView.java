package com.nordelor.coolsms.smspopup;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One message in the popup window, built in code: its text (shown when previews are on) and its
 * time. A tap opens the conversation through the options' click listener; a swipe moves to another
 * thread through its touch listener and opens nothing.
 */
public class PopupMessageItemView extends LinearLayout {

    private final TextView bodyView;
    private final TextView timeView;

    public PopupMessageItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        bodyView = new TextView(context);
        bodyView.setTextSize(16);
        addView(bodyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        timeView = new TextView(context);
        timeView.setTextSize(12);
        timeView.setGravity(Gravity.END);
        addView(timeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void initViewData(PopupItemOptions options, MessageItem message) {
        boolean preview = options == null || options.getHighlighted();
        bodyView.setText(message.getBody());
        if (preview) {
            Linkify.addLinks(bodyView, Linkify.ALL);
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        bodyView.setVisibility(preview ? VISIBLE : GONE);
        timeView.setText(DateUtils.formatDateTime(getContext(), message.getTimestamp(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        setTag(message);
        if (options != null) {
            setOnClickListener(options.getClickListener());
            bodyView.setOnClickListener(options.getClickListener());
            OnTouchListener touch = swipeOnly(options.getTouchListener());
            setOnTouchListener(touch);
            bodyView.setOnTouchListener(touch);
        }
    }

    /**
     * Hands the touches to the popup's listener, which moves to another thread's page on a swipe;
     * the lift of a swipe that moved the page becomes a cancel, so it opens nothing.
     */
    private static OnTouchListener swipeOnly(final OnTouchListener popup) {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean used = popup.onTouch(v, event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !v.isShown()) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                return used;
            }
        };
    }
}
