/*
 * On each recipient edit, copies the recipient list into the activity's WorkingMessage and updates
 * its email flag. In the group screen it also sets normal or group mode. It then makes sure the
 * bottom panel exists, shows or hides the recent-contacts tip, refreshes the editor and send
 * state, and finally checks the recipient count.
 */
package com.nordelor.coolsms.ui.composemessage.recipient2;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.RecipientUtils;
import com.nordelor.coolsms.ui.composemessage.ComposeMessageEditor;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;
import com.nordelor.coolsms.util.Loger;

import java.util.List;

public class RecipientChangeListener implements RecipientsEditor.OnRecipientChangeListener {

    RecipientsEditor editor;

    ComposeMessageActivity activity;

    public RecipientChangeListener(RecipientsEditor editor, ComposeMessageActivity activity) {
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public void onRecipientChange(RecipientsEditor recipientsEditor, boolean reformat) {
        // If the recipients editor is hidden, nothing is updated.
        if (!activity.isRecipientsEditorVisible()) {
            Loger.w("RecipientsEditor",
                    "OnRecipientChangeListener: onRecipientChange called with invisible mRecipientsEditor");
            return;
        }

        List<String> recipients = editor.getRecipients();
        ComposeMessageEditor bottomPanel = activity.getComposeMessageBottomPanel();
        int size = recipients.size();
        boolean containsEmail = false;

        WorkingMessage workingMessage = activity.getWorkingMessage();
        // The message gets the new list before the email and mode flags are derived from it.
        workingMessage.setWorkingRecipients(recipients);

        containsEmail = RecipientUtils.containsEmail(recipients);
        workingMessage.setHasEmail(containsEmail,true);

        boolean b = RecipientUtils.canUseNormalMode(recipients);

        // With more than one recipient, the group-message tips dialog appears whenever the
        // activity allows it.
        if(size >1 && activity.isShowGroupMsgTipsDialog()){
            activity.showGroupMsgTipsDialog();
        }

        // 其实这里应该要考虑是否是群发界面：
        if (activity.isGroupMessage()) {//如果是群发界面，这个要考虑好各种情况。
            // One recipient forces normal mode. Two or more use normal mode only when
            // canUseNormalMode allows it. Zero recipients leave the mode unchanged.
            if (size == 1) {// 如果收件人==1，进入正常界面。
                workingMessage.setNormalMode(true,true);
            }
            if (size >= 2) {
                if (b) {
                    workingMessage.setNormalMode(true,true);
                }else{
                    workingMessage.setNormalMode(false,true);
                }
            }
        }

        // The panel is created when it does not exist yet.
        if(bottomPanel == null){
            activity.createMsgBottomPanel();
            // Fetched again so the refresh calls below act on the newly created panel.
            bottomPanel = activity.getComposeMessageBottomPanel();
        }
        activity.drawBottomPanel(true);
        // An empty list shows the recent-contacts tip; any recipient dismisses it.
        if(size == 0){
            activity.sendShowRecentTipMsg(); //发送显示最近联系人的消息
        } else {
            activity.dismissRecentTipPopup();
        }

        bottomPanel.refreshEditor();
        bottomPanel.refreshSendState();

        activity.checkForTooManyRecipients();
    }
}
