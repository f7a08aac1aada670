/*
 * A bottom-right popup dialog of message actions: resend, details, lock or unlock, and copy. Every
 * item uses the single click listener given to the constructor. The constructor inflates the
 * layout, sets the back-key handling, configures the window, then binds the items, so the listener
 * is attached during construction. updateVisibility and showLockMenu then show or hide items and
 * dividers for the selected message, and setLockLabel picks the lock text.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.nordelor.coolsms.R;

public class MoreMenuDialog extends Dialog {
    private View lockItem;
    private View copyItem;
    private View detailItem;
    private View resendItem;
    private TextView lockText;
    private View dividerTwo;
    private View dividerCool;
    private View dividerFive;

    private View.OnClickListener clickListener = null;

    public MoreMenuDialog(Activity context, View.OnClickListener listener) {
        super(context, R.style.popupmenu);
        // Stored before bindViews runs, because bindViews attaches this listener to every item.
        clickListener = listener;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.compose_message_more_menu, null);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key-down events are always passed on. BACK acts on the release instead,
                // dismissing and consuming it only while the dialog is showing.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isShowing()) {
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        // The content must be set before bindViews, because findViewById searches the dialog's
        // content.
        setContentView(layout);
        initWindow();
        bindViews();
    }

    private void initWindow() {
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window wraps its content in the bottom-right corner, with the background behind it
        // dimmed by half.
        lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.format = PixelFormat.TRANSPARENT;
        lp.alpha = 1;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
    }

    public void updateVisibility(boolean sms, boolean locked, boolean update) {
        detailItem.setVisibility(View.VISIBLE);
        // Resend and its divider follow the update flag. The details item is always shown, and the
        // lock item is left as it was.
        if (update) {
            resendItem.setVisibility(View.VISIBLE);
            dividerCool.setVisibility(View.VISIBLE);
        } else {
            resendItem.setVisibility(View.GONE);
            dividerCool.setVisibility(View.GONE);
        }
        if (sms) {

            // Copy and its divider appear only for an SMS that is locked. Every other combination
            // hides them.
            if (locked) {
                dividerFive.setVisibility(View.VISIBLE);
                copyItem.setVisibility(View.VISIBLE);
            } else {
                dividerFive.setVisibility(View.GONE);
                copyItem.setVisibility(View.GONE);
            }
        } else {
            dividerFive.setVisibility(View.GONE);
            copyItem.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves only the lock item and its divider visible, with the label chosen from the locked
     * flag.
     */
    public void showLockMenu(boolean locked) {
        resendItem.setVisibility(View.GONE);
        dividerCool.setVisibility(View.GONE);
        detailItem.setVisibility(View.GONE);
        dividerTwo.setVisibility(View.VISIBLE);
        lockItem.setVisibility(View.VISIBLE);

        dividerFive.setVisibility(View.GONE);
        copyItem.setVisibility(View.GONE);
        setLockLabel(locked);
    }

    public void setLockLabel(boolean locked) {
        if (locked) {
            lockText.setText(R.string.menu_unlock);
        } else {
            lockText.setText(R.string.menu_lock);
        }
    }

    private void bindViews() {
        resendItem = findViewById(R.id.composemessage_menu_resend);
        detailItem = findViewById(R.id.composemessage_menu_detail);
        lockItem = findViewById(R.id.composemessage_menu_lock);
        copyItem = findViewById(R.id.composemessage_menu_copy);
        dividerCool = findViewById(R.id.line_cool);
        dividerTwo = findViewById(R.id.line_two);
        dividerFive = findViewById(R.id.line_five);
        lockText = (TextView) findViewById(R.id.composemessage_lock_text);
        // Copy starts hidden until updateVisibility shows it.
        copyItem.setVisibility(View.GONE);
        dividerFive.setVisibility(View.GONE);
        resendItem.setOnClickListener(clickListener);
        detailItem.setOnClickListener(clickListener);
        lockItem.setOnClickListener(clickListener);
        copyItem.setOnClickListener(clickListener);
    }
}
