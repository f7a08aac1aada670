/*
 * Copies the parts of the menu's selected message using the activity's mDbSrc, then shows a short
 * toast for success or failure.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.smspopup.SmsPopupHelper;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;

class CopyToSdcardAction extends MenuAction {
  @Override
  void perform(ComposeMessageActivity context) {
    copyToSdcard(context);
  }

  private void copyToSdcard(ComposeMessageActivity context) {
    MessageItem msgItem = null;
    // A null context leaves msgItem null, so nothing is copied and no toast is shown.
    if (context != null) {
      msgItem = context.getMenuMsgItem();
    }
    if (msgItem != null) {
      boolean res = SmsPopupHelper.copyParts(context, msgItem.msgId, context.mDbSrc);
      int strId = res ? R.string.copy_to_sdcard_success
              : R.string.copy_to_sdcard_fail;
      Toast.makeText(context.getApplicationContext(), strId, Toast.LENGTH_SHORT)
              .show();
    }
  }
}
