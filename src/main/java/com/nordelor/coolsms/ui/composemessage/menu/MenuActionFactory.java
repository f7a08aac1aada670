/*
 * Maps menu ids 1 to 5 to single shared action instances, built on first use in a static
 * SparseArray. Any other id resolves to the logging fallback stored under -1. perform looks up the
 * action and runs it on the given activity.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import android.util.SparseArray;

import com.nordelor.coolsms.ui.ComposeMessageActivity;

public class MenuActionFactory {
  private static SparseArray actions;

  private static void initActions() {
    if (actions == null) {
      actions = new SparseArray(10);
      actions.put(1, new DialNumberAction());
      actions.put(2, new MessageDetailsAction());
      actions.put(3, new ToggleLockAction());
      actions.put(4, new ResendMessageAction());
      actions.put(5, new CopyToSdcardAction());
      // Fallback for ids without an action
      actions.put(-1, new DefaultMenuAction());
    }
  }

  /**
   * For example, menuId 9 finds no entry and returns the DefaultMenuAction under -1, so the result
   * is never null.
   */
  private static MenuAction getAction(int menuId) {
    if (actions == null) {
      initActions();
    }
    MenuAction action = (MenuAction) actions.get(menuId);
    return action == null ? (MenuAction) actions.get(-1) : action;
  }

  public static void perform(int menuId, ComposeMessageActivity composeMessageActivity) {
    getAction(menuId).perform(composeMessageActivity);
  }
}
