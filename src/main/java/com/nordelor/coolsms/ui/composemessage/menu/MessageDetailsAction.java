/*
 * Shows a dialog with details of the menu's selected message. It uses group details for an SMS in
 * a multi-recipient thread while MmsConfig.notifyOnReceive is set, and single-message details
 * otherwise; both include the message size and mDbSrc.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;

class MessageDetailsAction extends MenuAction {
  @Override
  void perform(ComposeMessageActivity context) {
    showMessageDetails(context);
  }

  void showMessageDetails(ComposeMessageActivity context) {
    MessageItem msgItem = context.getMenuMsgItem();
    if (msgItem != null) {
      CharSequence details;

      // Failing any one test selects single details; for example, an MMS in a multi-recipient
      // thread still gets single details.
      if ((!MmsConfig.notifyOnReceive) || (!context.isMultiRecipients()) || (!msgItem.isSms())) {
        details = AddressHelper.getMessageDetails(context, msgItem, msgItem.getMessageSize(),
                context.mDbSrc);
      } else {
        Conversation2 group = context.getGroupMessage();
        details = AddressHelper.getGroupMessageDetails(context, msgItem, group,
                context.getRecipients(), msgItem.getMessageSize(), context.mDbSrc);
      }
      // Shown only when a menu item exists; a null item shows nothing.
      DialogUtil.showMessageDialog(context, null,
              context.getString(R.string.message_details_title), details,
              context.getString(R.string.ok));
    }
  }
}
