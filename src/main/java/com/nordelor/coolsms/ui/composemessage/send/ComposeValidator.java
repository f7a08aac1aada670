/*
 * Static helpers for sending from the compose screen. They resend a message item through
 * SmsMmsDbUtils, count recipients and decide whether sending may proceed. canSend calls
 * countRecipients, which calls isEditorVisible. All three therefore agree on whether the visible
 * recipients editor or the activity's recipient list is used.
 */
package com.nordelor.coolsms.ui.composemessage.send;

import android.view.View;
import android.widget.Toast;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.transaction.mms.MmsTransactionHelper;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;
import com.nordelor.coolsms.util.SmsCompat;

public class ComposeValidator {
    /**
     * Branches on failed × MMS. A failed MMS is resent by id, and its pending transaction is
     * cancelled. A failed non-MMS with a stored PDU is resent from that PDU. A failed SMS goes
     * through resendSmsById, and the list is requeried on success. A non-failed SMS is resent from
     * its address and body. A non-failed MMS matches no branch and shows no toast.
     */
    public static void resend(ComposeMessageActivity activity, Conversation conv, int dbSrc, MessageItem msgItem) {
        boolean hasError = false;
        if (msgItem.isFailed()) {
            MmsApp app = MmsApp.getMmsApp();
            // Every failed item bumps the app's mResentFlag, whichever branch runs below. The
            // increment is guarded by the lock on mNumbersHaveMsgSent.
            synchronized (app.mNumbersHaveMsgSent) {
                app.mResentFlag++;
            }
        }
        if (msgItem.isFailed() && msgItem.isMms()) {
            hasError = !SmsMmsDbUtils.resendMmsById(activity, msgItem.msgId, dbSrc);
            // The pending transaction is cancelled even when resendMmsById reports failure.
            MmsTransactionHelper.cancelTransaction(msgItem.msgId, dbSrc);
        } else if (msgItem.isFailed() && !msgItem.isMms() && msgItem.mmsPdu != null) {
            hasError = !SmsMmsDbUtils.resendMmsPdu(activity, msgItem.messageUri, msgItem.mmsPdu, msgItem.timestamp, msgItem.boxType, dbSrc);
        } else if (msgItem.isFailed() && !msgItem.isMms()) {
            hasError = !SmsMmsDbUtils.resendSmsById(activity, msgItem.msgId, conv.getThreadId(), msgItem.boxType, dbSrc);
            if (!hasError) {
                activity.startMsgListQuery();
            }
        } else if (!msgItem.isFailed() && !msgItem.isMms()) {
            hasError = !SmsMmsDbUtils.resendSms(activity.getApplicationContext(), conv, msgItem.address, msgItem.body,
                    conv.getThreadId(), msgItem.boxType, dbSrc);
        }
        // Any branch that reports failure produces one toast. The silent non-failed MMS case never
        // does.
        if (hasError) {
            String errText =
                    activity.getString(R.string.resend_msg_failed);
            Toast.makeText(activity.getApplicationContext(), errText, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isEditorVisible(RecipientsEditor mRecipientsEditor) {
        return mRecipientsEditor != null && mRecipientsEditor.getVisibility() == View.VISIBLE;
    }

    public static int countRecipients(ComposeMessageActivity activity, RecipientsEditor mRecipientsEditor) {
        // A visible editor's count is used even when it is zero. When the editor is hidden or
        // null, the activity's recipient list size is used.
        return isEditorVisible(mRecipientsEditor) ?
                mRecipientsEditor.getRecipientCount() : activity.getRecipients().size();
    }

    public static boolean canSend(ComposeMessageActivity activity, RecipientsEditor mRecipientsEditor, WorkingMessage mWorkingMessage) {
        // When SmsCompat says the default-SMS role is required and this app does not hold it,
        // sending is refused whatever the content.
        if (SmsCompat.isDefaultSmsRequired() && !SmsCompat.isDefaultSms(activity.getApplicationContext())) {
            return false;
        }
        boolean isRecipientsEditorVisible = isEditorVisible(mRecipientsEditor);
        int recipientCount = countRecipients(activity, mRecipientsEditor);

        boolean recipientsOk = ((recipientCount > 0) &&
                (recipientCount <= MmsConfig.getMaxRecipients()));
        boolean editorErr = false;
        // A visible editor with text but no parsed recipients sets editorErr. That lets the
        // recipient clause below pass: count 0 with a non-empty editor gives recipientsOk false
        // and editorErr true, so (!recipientsOk && !editorErr) is false.
        if (isRecipientsEditorVisible
                && 0 == recipientCount
                && !mRecipientsEditor.isEmpty()) {
            recipientsOk = false;
            editorErr = true;
        }

        // Example: with a maximum of 20, 25 recipients give recipientsOk false and editorErr
        // false, so false is returned. With 3 recipients and an attachment but no text, true is
        // returned.
        if ((!recipientsOk && !editorErr) || (!mWorkingMessage.hasText() && !mWorkingMessage.hasAttachments())) {
            return false;
        }
        return true;
    }
}
