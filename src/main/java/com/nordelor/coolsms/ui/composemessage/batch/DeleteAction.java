/*
 * Deletes the collected messages after the user confirms. deleteSelected builds a
 * DeleteAllListener from the SMS and MMS id lists and binds it to the conversation thread, list
 * adapter and background query handler. showDeleteDialog then passes the listener to DialogUtil
 * along with the dialog. The dialog's checkbox decides whether the listener also deletes locked
 * messages.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.delete.DeleteAllListener;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;

import java.util.ArrayList;

public class DeleteAction extends BatchSelectionAction {

    @Override
    protected void processSelection(ComposeMessageActivity activity, boolean anyLocked, boolean allLocked, ArrayList<Long> smsIds, ArrayList<Long> mmsIds, ArrayList<MessageItem> checked) {
        deleteSelected(activity, anyLocked, smsIds, mmsIds, checked);
    }

    private void deleteSelected(ComposeMessageActivity activity, boolean anyLocked, ArrayList<Long> smsIds, ArrayList<Long> mmsIds, ArrayList<MessageItem> checkItems) {
        DeleteAllListener deleteAllListener = new DeleteAllListener(smsIds, mmsIds);
        // The listener is initialised before the dialog is built, so it is complete by the time
        // DialogUtil receives it.
        deleteAllListener.init(activity, activity.getConv().getThreadId(), activity.mMsgListAdapter, activity.mBackgroundQueryHandler);
        showDeleteDialog(activity, deleteAllListener, anyLocked);
    }

    private void showDeleteDialog(ComposeMessageActivity activity, final DeleteAllListener deleteAllListener, boolean anyLocked) {
        View contents = View.inflate(activity, R.layout.delete_thread_dialog_view, null);
        TextView msg = (TextView) contents.findViewById(R.id.message);
        msg.setText(R.string.confirm_delete_multiple_messages);
        final CheckBox checkBox = (CheckBox) contents.findViewById(R.id.delete_locked);
        // With no locked message, the checkbox is hidden (8 is View.GONE) and setDeleteLocked is
        // never called; otherwise the listener takes the box's initial state and each click
        // updates it.
        if (!anyLocked) {
            checkBox.setVisibility(8);
        } else {
            deleteAllListener.setDeleteLocked(checkBox.isChecked());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAllListener.setDeleteLocked(checkBox.isChecked());
                }
            });
        }
        // The title warns about locked messages only when anyLocked is true, and the positive
        // button is labelled delete.
        DialogUtil.showDialog(activity, contents, deleteAllListener, null, android.R.drawable.ic_dialog_alert, anyLocked ? R.string.confirm_dialog_locked_title : R.string.delete, R.string.delete, R.string.cancel);
    }
}
