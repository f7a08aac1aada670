/*
 * Resends the menu's selected message by posting messages to the activity's list-item handler. An
 * SMS in a multi-recipient thread, while MmsConfig.notifyOnReceive is set, goes straight to the
 * handler as a group resend. Other messages first get a confirm dialog offering resend or remove.
 * getMenuMsgItem must be non-null, because resend reads it without a check.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;

class ResendMessageAction extends MenuAction {
  @Override
  void perform(ComposeMessageActivity context) {
    resend(context);
  }

  private void resend(final ComposeMessageActivity context) {
    final MessageItem msgItem = context.getMenuMsgItem();
    if ((MmsConfig.notifyOnReceive) && (context.isMultiRecipients())
            && (msgItem.isSms())) {
      // With no group message the group route does nothing.
      if (context.getGroupMessage() != null) {
        resendGroupMessage(context, msgItem, context.getGroupMessage());
      }
    } else {
      // An MMS with no slideshow returns without showing the dialog.
      if ((!msgItem.isSms()) && (msgItem.getSlideshow() == null)) {
        return;
      }
      showResendDialog(context);
    }
  }

  private void resendGroupMessage(ComposeMessageActivity context, MessageItem msgItem, Conversation2 group) {
    Handler handler = context.getMessageListItemHandler();
    if (handler != null) {
      // The group message is sent with what 11, after setConversation has recorded the chosen item
      // on it.
      Message msg = Message.obtain(handler, 11);
      msg.obj = context.getGroupMessage();
      context.getGroupMessage().setConversation(msgItem);
      msg.sendToTarget();
    }
  }

  /**
   * Both the handler and the item are captured when the dialog is built, not when a button is
   * clicked.
   */
  public void showResendDialog(final ComposeMessageActivity context) {
    final Handler handler = context.getMessageListItemHandler();
    final MessageItem msgItem = context.getMenuMsgItem();
    DialogInterface.OnClickListener resendListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Resend posts what 4 with the item; a null handler only dismisses the dialog.
        if (handler != null) {
          Message msg = Message.obtain(handler, 4);
          msg.obj = msgItem;
          msg.sendToTarget();
        }
        dialog.dismiss();
      }
    };

    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Remove posts what 13 with the same item.
        if (handler != null) {
          Message msg = Message.obtain(handler, 13);
          msg.obj = msgItem;
          msg.sendToTarget();
        }
        dialog.dismiss();
      }
    };
    DialogUtil.showConfirmDialog(context, resendListener, deleteListener, R.string.tip,
            R.string.auto_send_tips, R.string.message_resend,
            R.string.remove);
  }
}
