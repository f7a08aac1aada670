/*
 * Picks theme drawables for message rows through the shared ThemeManager instance: a group or
 * single avatar head, and a chat bubble chosen by the message's box type.
 */
package com.nordelor.coolsms.ui.listitem;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Telephony.Sms;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.preference.AbstractPrefStore;

public class BubbleDrawableProvider {

    private ThemeManager themeManager;
    
    public BubbleDrawableProvider(Context context) {
        themeManager = ThemeManager.getInstance();
    }

    public Drawable getBubbleDrawableSafe(AbstractPrefStore store, int sim, final int boxType) {
        Drawable bubbleDrawable = null;

        // Loading the bubble image can run out of memory; the error is caught, a garbage
        // collection is requested and null is returned, so callers must cope with no background.
        try {
            bubbleDrawable = getBubbleDrawable(sim, boxType);
        } catch (OutOfMemoryError e) {
            System.gc();
            bubbleDrawable = null;
        }
        return bubbleDrawable;
    }

        public Drawable getHeadDrawable(Activity context, boolean isGroup) {
    	if (isGroup) {
    		return themeManager.getDrawable(R.drawable.cooltheme_default_group_head);
    	} else {
    		return themeManager.getDrawable(R.drawable.cooltheme_default_head);
    	}
    }

    public Drawable getBubbleDrawable(int sim, final int boxType) {
        Drawable drawable = null;
        // Only received (inbox) messages get the other-party bubble; every other box type, such as
        // sent, outbox or draft, falls to the self bubble.
        switch (boxType) {
        case Sms.MESSAGE_TYPE_INBOX:
                drawable = themeManager.getDrawable(R.drawable.cooltheme_chatroom_listitem_bg_other_selector_go_up);
                break;
        default:
                drawable = themeManager.getDrawable(R.drawable.cooltheme_chatroom_listitem_bg_self_selector_go_up);
                break;
        }
        return drawable;
}
}
