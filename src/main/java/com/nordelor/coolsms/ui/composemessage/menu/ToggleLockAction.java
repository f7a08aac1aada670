/*
 * Toggles the lock state through MessageLocker. With more than one selected message, all are
 * locked, or all are unlocked if every one is already locked. Otherwise only the menu's item is
 * toggled.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.lock.MessageLocker;

import java.util.ArrayList;

class ToggleLockAction extends MenuAction {
  @Override
  void perform(ComposeMessageActivity context) {
    toggleLock(context);
  }

  void toggleLock(ComposeMessageActivity context) {
    ArrayList selectIds = context.getSelectIds();
    MessageItem msgItem = context.getMenuMsgItem();
    // For example, three selected with two locked gives isAllLock false, so all three are locked.
    if (selectIds.size() > 1) {
      boolean isAllLock = true;
      for (int i = 0; i < selectIds.size(); i++) {
        isAllLock = (isAllLock) && (((MessageItem) selectIds.get(i)).locked);
      }
      for (int i = 0; i < selectIds.size(); i++) {
        MessageLocker.lockMessage(context, (MessageItem) selectIds.get(i), !isAllLock);
      }
      // The selection is cleared after the locks are queued, not after they finish.
      selectIds.clear();
    } else {
      // With zero or one selected, the selection is ignored and msgItem must be non-null.
      MessageLocker.lockMessage(context, msgItem, !msgItem.locked);
    }
  }
}
