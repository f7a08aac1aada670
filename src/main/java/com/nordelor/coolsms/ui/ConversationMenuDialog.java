/*
 * Shows a small dimmed popup at the bottom right with three action rows (privacy, blacklist and
 * shortcut) and two divider lines. All three rows report taps to the single listener given to the
 * constructor. Callers choose which of the privacy and blacklist rows appear through
 * updateVisibility, hideAll or refreshMenu; the shortcut row is never hidden by any of them.
 */
package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nordelor.coolsms.R;

/**
 * A context menu for doing primary operations in conversation list.
 */
public class ConversationMenuDialog extends Dialog {

    private View privacyItem;
    private View blacklistItem;
    private View shortcutItem;
    private View lineOne;
    private View lineTwo;
    /**
     * Has to be stored before bindViews, which attaches it to all three rows.
     */
    private View.OnClickListener clickListener = null;

    public ConversationMenuDialog(Activity context, View.OnClickListener l) {
        super(context ,R.style.popupmenu);
        clickListener = l;
        LayoutInflater inflater =
            (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.conversationlist_more_menu, null);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on the key's release rather than its press, and only while the
                // dialog shows; every other key falls through to default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        // The content view must be set before bindViews, whose findViewById calls search it.
        setContentView(view);
        setupWindow();
        bindViews();
    }

    private void setupWindow() {
        // A touch outside the window cancels the dialog.
        this.setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.format = -2;
        layoutParams.alpha = 1.0F;
        layoutParams.dimAmount = 0.5F;
        getWindow().setAttributes(layoutParams);
    }

    public void hideAll() {
        privacyItem.setVisibility(View.GONE);
        lineOne.setVisibility(View.GONE);
        blacklistItem.setVisibility(View.GONE);
        lineTwo.setVisibility(View.GONE);
    }
    
    public void updateVisibility(boolean privacysvaprofile, boolean privacysvastate,
                                 boolean blackdiststate, boolean blackdistprofile) {
        // Everything is made visible first, so each call starts from a full menu rather than from
        // the previous call's result.
        privacyItem.setVisibility(View.VISIBLE);
        lineOne.setVisibility(View.VISIBLE);
        blacklistItem.setVisibility(View.VISIBLE);
        lineTwo.setVisibility(View.VISIBLE);
        
        // Either privacy flag hides both optional rows and both dividers, overriding the blacklist
        // flags.
        if(privacysvastate || privacysvaprofile){
            privacyItem.setVisibility(View.GONE);
            lineOne.setVisibility(View.GONE);
            blacklistItem.setVisibility(View.GONE);
            lineTwo.setVisibility(View.GONE);
            
        }else{
            // Otherwise each blacklist flag hides one row plus lineOne; with both set, only
            // lineTwo and the shortcut row remain.
            if(blackdiststate){
                lineOne.setVisibility(View.GONE);
                blacklistItem.setVisibility(View.GONE);
            }
            
            if(blackdistprofile){
                privacyItem.setVisibility(View.GONE);
                lineOne.setVisibility(View.GONE);
            }
        }
    }
    
    private void bindViews() {
        privacyItem = findViewById(R.id.conversation_menu_add_to_privacy);
        blacklistItem = findViewById(R.id.conversation_menu_add_to_blacklist);
        shortcutItem = findViewById(R.id.conversation_menu_add_shortcut);
        lineOne = findViewById(R.id.line_one);
        lineTwo = findViewById(R.id.line_two);
        privacyItem.setOnClickListener(clickListener);
        blacklistItem.setOnClickListener(clickListener);
        shortcutItem.setOnClickListener(clickListener);
    }

    /** Shows every row again; updateVisibility then hides what the chosen threads do not allow. */
    public void refreshMenu() {
        updateVisibility(false, false, false, false);
    }
}
