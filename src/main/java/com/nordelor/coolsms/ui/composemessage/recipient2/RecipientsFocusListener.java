/*
 * Closes the bottom panel's attachment panel when the recipients text view gains focus.
 */
package com.nordelor.coolsms.ui.composemessage.recipient2;

import android.view.View;

import com.nordelor.coolsms.ui.composemessage.ComposeMessageEditor;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;

public class RecipientsFocusListener implements View.OnFocusChangeListener {

    private RecipientsEditor editor;

    private ComposeMessageEditor bottomPanel;

    public RecipientsFocusListener(RecipientsEditor editor, ComposeMessageEditor bottomPanel) {
        this.editor = editor;
        this.bottomPanel = bottomPanel;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus, events from other views and a null bottom panel are all ignored.
        if (hasFocus && view == editor.getTextView() && bottomPanel != null
                && bottomPanel.isAttachPanelShown()) {
            bottomPanel.closeAttachPanel();
        }
    }
}
