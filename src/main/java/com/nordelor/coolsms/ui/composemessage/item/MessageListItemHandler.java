/*
 * Turns the numeric codes sent from message-list rows into actions on the compose activity. The
 * actions are editing, resending, requerying the list, counting checked rows, group-message
 * actions, closing the attach panel and confirming a single delete. The activity is held only by a
 * weak reference, so messages are dropped once it has been collected. Editing goes through
 * editMessageItem. For an SMS it deletes the stored row and moves its body into the working
 * message. For other protocols it replaces the working message with the thread's draft.
 */
package com.nordelor.coolsms.ui.composemessage.item;

import android.content.ContentUris;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.delete.DeleteAllListener;
import com.nordelor.coolsms.ui.composemessage.send.ComposeValidator;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.util.Loger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MessageListItemHandler extends Handler {
    private static final String TAG = "MessageListItemHandler";

    private WeakReference activityRef;

    public MessageListItemHandler(ComposeMessageActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        int msgWhat = msg.what;
        // Null once the activity has been garbage-collected, in which case the message is ignored
        // entirely.
        ComposeMessageActivity activity = (ComposeMessageActivity) activityRef.get();
        if (activity != null) {
            switch (msgWhat) {
                case 1: {
                    // Case 1 looks the id up as MMS and case 2 as SMS, both reading msg.obj as a
                    // Long. A missing item is ignored, and the bottom panel is redrawn only after
                    // an edit.
                    MessageItem msgItem = activity.getMessageItem("mms", (Long) msg.obj, false);
                    if (msgItem != null) {
                        editMessageItem(activity, msgItem);
                        activity.drawBottomPanel(false);
                    }
                    break;
                }
                case 2: {
                    MessageItem msgItem = activity.getMessageItem("sms", (Long) msg.obj, false);
                    if (msgItem != null) {
                        editMessageItem(activity, msgItem);
                        activity.drawBottomPanel(false);
                    }
                    break;
                }
                case 3: {
                    activity.startMsgListQuery();
                    break;
                }
                case 4: {
                    resendItem(activity, (MessageItem) msg.obj);
                    break;
                }
                case 9:
                    // Case 9 counts one more checked row. The bottom bar is updated only once the
                    // button bar exists, and mark-all turns on when the count reaches the row
                    // total, for example 3 of 3.
                    activity.mCheckedItemCount += 1;
                    if (activity.mCheckedItemCount > 0 && activity.mButtonBar != null) {
                        activity.setButtomViewVisible(activity.mCheckedItemCount);
                        if (activity.mCheckedItemCount == activity.mMsgListAdapter.getCount()) {
                            activity.isMarkAll = true;
                        }
                    }
                    break;
                case 10:
                    // Case 10 counts one row unchecked, so mark-all is always cleared. When the
                    // count reaches zero or below, the checkboxes are hidden.
                    activity.mCheckedItemCount -= 1;
                    activity.isMarkAll = false;
                    activity.setButtomViewVisible(activity.mCheckedItemCount);
                    if (activity.mCheckedItemCount <= 0) {
                        activity.setCheckBoxShow(View.INVISIBLE);
                    }
                    break;
                case 11: {
                    Conversation2 conv = (Conversation2) msg.obj;
                    MessageItem msgItem = conv.getConversation();
                    handleGroupMessage(activity, conv, msgItem);
                    break;
                }
                case 12:
                    if (activity.getComposeMessageBottomPanel().isAttachPanelShown()) {
                        activity.getComposeMessageBottomPanel().hideAttachPanel();
                    }
                    break;
                // Deletes one message. Its id goes into the SMS (first) or MMS (second) list of
                // DeleteAllListener. The dialog variant is chosen by the item's lockable flag.
                case 13:
                    ArrayList unlockedItems = new ArrayList();
                    ArrayList lockedItems = new ArrayList();
                    MessageItem msgItem = (MessageItem) msg.obj;
                    if (msgItem.isMms()) {
                        lockedItems.add(msgItem.msgId);
                    } else {
                        unlockedItems.add(msgItem.msgId);
                    }
                    // The item's lockable flag decides whether the locked checkbox and locked
                    // title appear. Whether the item is locked now is not checked.
                    boolean deletingLockedMessage = msgItem.lockable;
                    DeleteAllListener listener = new DeleteAllListener(unlockedItems, lockedItems);
                    // The listener gets the thread id, adapter and background query handler before
                    // the dialog that can trigger it is shown.
                    listener.init(activity, activity.getConv().getThreadId(),
                            activity.mMsgListAdapter, activity.mBackgroundQueryHandler);
                    showDeleteDialog(activity, listener, deletingLockedMessage);
                    break;
                default:
                    // Unrecognised codes are only logged, with no other effect.
                    Loger.w(TAG, "Unknown message: " + msg.what);
                    break;
            }
        }

    }

    /**
     * Resending uses the activity's current conversation and database source.
     */
    private void resendItem(ComposeMessageActivity activity, MessageItem msgItem) {
        ComposeValidator.resend(activity, activity.getConv(), activity.mDbSrc, msgItem);
    }

    private void handleGroupMessage(ComposeMessageActivity activity,
                                    Conversation2 conv, final MessageItem msgItem) {
        // Nothing happens unless both the conversation and the item are non-null. The attach panel
        // is hidden even when no group manager exists.
        if (conv != null && msgItem != null) {
            if (activity.getGroupMessageManager() != null) {
                activity.getGroupMessageManager().handleMessageAction(activity, conv, msgItem);
            }
            activity.hideAttachPanel();
        }
    }

    private void showDeleteDialog(ComposeMessageActivity activity, final DeleteAllListener listener,
                                  boolean deletingLockedMessage) {
        // Reuses the thread-deletion layout with the multiple-messages prompt.
        View contents = View.inflate(activity, R.layout.delete_thread_dialog_view, null);
        ((TextView) contents.findViewById(R.id.message))
                .setText(R.string.confirm_delete_multiple_messages);
        final CheckBox lockedCheckbox = (CheckBox) contents.findViewById(R.id.delete_locked);
        if (!deletingLockedMessage) {
            // A non-lockable item hides the checkbox, and the listener's delete-locked setting is
            // not touched.
            lockedCheckbox.setVisibility(View.GONE);
        } else {
            // The checkbox's initial state is pushed to the listener first, so it applies even if
            // the user never taps it. Each later tap updates the listener again.
            listener.setDeleteLocked(lockedCheckbox.isChecked());
            lockedCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setDeleteLocked(lockedCheckbox.isChecked());
                }
            });
        }

        // The title switches to the locked confirmation for lockable items. The confirm button is
        // labelled Delete.
        DialogUtil.showDialog(activity, contents, listener, null,
                android.R.drawable.ic_dialog_alert,
                deletingLockedMessage ? R.string.confirm_dialog_locked_title : R.string.delete,
                R.string.delete, R.string.cancel);
    }

    public void editMessageItem(ComposeMessageActivity activity, MessageItem msgItem) {
        // Only the exact protocol "sms" takes the delete path. Any other value, including null,
        // loads the thread's draft instead.
        if ("sms".equals(msgItem.protocol)) {
            deleteMessageItem(activity, msgItem);
        } else {
            editDraftItem(activity, msgItem);
        }

        // This check runs after either path has already changed the working message.
        if (msgItem.isMms()) {
            // At most one message left in the list: rebuild the recipients editor.
            if (activity.mMsgListAdapter != null &&
                    activity.mMsgListAdapter.getCount() <= 1) {
                activity.initRecipientsEditor();
            }
        }
    }

    private void deleteMessageItem(ComposeMessageActivity activity, final MessageItem msgItem) {
        Conversation conv = activity.getConv();
        // Locking the conversation keeps the size check and the unpin together. A thread with at
        // most one message, which the delete below may leave empty, is unpinned first.
        synchronized (conv) {
            if (conv.getSize() <= 1) {
                conv.setPinned(false);
            }
        }

        // The row is removed by its id under the SMS content URI, in the activity's database
        // source.
        SmsMmsDbManager.delete(activity, ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgItem.msgId), null, null, activity.mDbSrc);

        final WorkingMessage workingMessage = activity.getWorkingMessage();
        // The deleted message's draft URI is dropped, and its body becomes the compose text so it
        // can be edited and sent again.
        workingMessage.removeDraftUri(msgItem.messageUri);
        workingMessage.setText(msgItem.body, false);
    }

    /**
     * The current working message is discarded before the thread's draft is loaded, and the
     * loaded draft becomes the activity's working message. If loading fails, an error toast is
     * shown and an empty message takes its place, so the steps below always have a non-null
     * message.
     */
    private void editDraftItem(ComposeMessageActivity activity, final MessageItem msgItem) {
        final WorkingMessage workingMessage = activity.getWorkingMessage();
        if (workingMessage != null) {
            workingMessage.discard();
        }
        WorkingMessage newWorkingMessage = WorkingMessage.loadDraft(activity, msgItem.threadId);
        if (newWorkingMessage == null) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            newWorkingMessage = WorkingMessage.createEmpty(activity);
        }
        activity.mWorkingMessage = newWorkingMessage;

        // The new message is tied to the current conversation before the attachment editor and top
        // panel are redrawn from it.
        newWorkingMessage.setConversation(activity.getConv());
        activity.getComposeMessageBottomPanel().getAttachmentEditor().update(newWorkingMessage);
        activity.drawTopPanel();

        // The item's body replaces the loaded draft text. The subject editor opens only if the
        // draft carries a subject.
        newWorkingMessage.setText(msgItem.body, false);
        if (newWorkingMessage.hasSubject()) {
            activity.showSubjectEditor(true);
        }
    }
}
