/*
 * A tap on the recipients area opens the keyboard on the recipient text view if it is hidden. If
 * it is already shown, the tap moves focus to that view and closes the attachment panel.
 */
package com.nordelor.coolsms.ui.composemessage.recipient2;

import android.view.View;

import com.nordelor.coolsms.ui.composemessage.ComposeMessageEditor;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;
import com.nordelor.coolsms.util.AppUtil;

public class RecipientsClickListener implements View.OnClickListener {

    private RecipientsEditor editor;

    private ComposeMessageEditor bottomPanel;

    public RecipientsClickListener(RecipientsEditor editor, ComposeMessageEditor bottomPanel) {
        this.editor = editor;
        this.bottomPanel = bottomPanel;
    }

    @Override
    public void onClick(View view) {
        if (!bottomPanel.isKeyboardShown()) {//如果此时键盘不显示，则显示键盘
            // The keyboard is shown with a delay, using the application context.
            AppUtil.showKeyboardDelayed(view.getContext().getApplicationContext(),
                    editor.getTextView());
        } else {
            // Focus is requested only if the view does not already have it.
            if (!editor.getTextView().hasFocus()) {
                editor.getTextView().requestFocus();
            }
            if (bottomPanel.isAttachPanelShown()) {
                bottomPanel.closeAttachPanel();
            }
        }
    }
}
