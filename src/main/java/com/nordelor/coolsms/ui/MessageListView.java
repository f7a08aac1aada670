/*
 * Extends the message list with three behaviors. It copies a selected text message on the C
 * shortcut key. It lets a compose screen's sliding-finish gesture take over touches. It pings a
 * caller-supplied handler on each touch-down while auto retrieve is enabled. Helpers push checkbox
 * visibility and checked state into the row views currently attached.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.util.PackageUtil;

public final class MessageListView extends ListView {

    private Handler eventHandler = null;

    public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Only key C on a text message is handled here. Any other key, or a selected row without
        // text, falls through to ListView.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_C: {
                View selected = getSelectedView();
                // The selected view may be a header or other row type, so non-MessageListItem
                // views fall through to the default shortcut handling.
                MessageListItem selectedView = selected instanceof MessageListItem
                    ? (MessageListItem) selected : null;
                if (selectedView != null) {
                    MessageItem messageItem = selectedView.getMessageItem();
                    if (messageItem != null && messageItem.isTextMessage()) {
                    	PackageUtil.copyToClipboard(getContext(), (CharSequence) messageItem.body);
                        handled = true;
                    }
                }
                break;
            }
        }
        if (!handled) {
            handled = super.onKeyShortcut(keyCode, event);
        }
        return handled;
    }
    
    public void setEventHandler(Handler handler){
    	eventHandler = handler;
    }

	public void setCheckBoxShow(int mark) {
		// Only walks attached children, so rows scrolled off screen are not updated here.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View button = getChildAt(i);
			if (button instanceof MessageListItem) {
				((MessageListItem) button).setCheckBoxShow(mark);
			}
		}
	}
	
	public void markOrCancelAll(boolean selectFlag){
		int childNumber = getChildCount();
		for(int i = 0 ; i < childNumber ; i ++){
			View mlitem = getChildAt(i);
			if (mlitem instanceof MessageListItem) {
				((MessageListItem) mlitem).selectItemCheckBox(selectFlag);
			}
		}
	}
	
	/**
	 * Rows that are not MessageListItem views are marked through the MessageItem stored in their
	 * tag instead.
	 */
	public void markSelectOne(View view){
		if(view instanceof MessageListItem){
			MessageListItem mlItem = (MessageListItem)view;			
			mlItem.getCheckBox().setChecked(true);
		}else if(view.getTag() instanceof MessageItem){
			((MessageItem)view.getTag()).setChecked(true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the compose screen's sliding detector claims the event, the list gets a cancel
		// instead, so a scroll or press already started ends cleanly. The event is reported as
		// consumed.
		if(getContext() instanceof ComposeMessageActivity && ((ComposeMessageActivity)getContext())
				.getSlidingFinishDetector().onTouchEvent(ev)){
			ev.setAction( MotionEvent. ACTION_CANCEL) ;
			super.dispatchTouchEvent(ev);
			return true;
		}
		
		if(MmsConfig.autoRetrieve && ev.getAction() == MotionEvent.ACTION_DOWN && 
				eventHandler != null){			
			// Message 1 goes only on ACTION_DOWN, and only when a handler was set and auto
			// retrieve is enabled.
			eventHandler.sendEmptyMessage(1);
		}
		return super.dispatchTouchEvent(ev);
	}
}
