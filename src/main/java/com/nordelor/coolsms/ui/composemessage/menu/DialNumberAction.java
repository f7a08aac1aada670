/*
 * Dials the thread's recipient when there is exactly one and it is not flagged, closing the attach
 * panel first when MmsConfig.autoRetrieve is set.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.util.PackageUtil;

public class DialNumberAction extends MenuAction {
  @Override
  void perform(ComposeMessageActivity context) {
    prepareAndCall(context);
  }

  private void prepareAndCall(ComposeMessageActivity context) {
    if (MmsConfig.autoRetrieve && context.getComposeMessageBottomPanel()
            .isAttachPanelShown()) {
      context.getComposeMessageBottomPanel().closeAttachPanel();
    }
    callSingleRecipient(context);
  }

  private void callSingleRecipient(ComposeMessageActivity context) {
    if (hasSingleRecipient(context)) {
      Recipient recipient = context.getRecipients().get(0);
      // A null first recipient skips the dial silently.
      if (recipient != null) {
        PackageUtil.dialNumber(context, recipient.getNumber());
      }
    }
  }
  /**
   * For example, two recipients, or one flagged recipient, give false, so no call is placed.
   */
  private boolean hasSingleRecipient(ComposeMessageActivity context) {
    NumberList recipients = context.getRecipients();
    return recipients.size() == 1 && !recipients.hasFlagged();
  }
}
