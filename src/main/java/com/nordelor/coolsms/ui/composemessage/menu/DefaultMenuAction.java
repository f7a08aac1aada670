/*
 * Fallback action that only writes a debug log line with the class name and the activity.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import android.util.Log;

import com.nordelor.coolsms.ui.ComposeMessageActivity;

public class DefaultMenuAction extends MenuAction {
  @Override
  void perform(ComposeMessageActivity context) {
    Log.d("MenuAction", getClass().getSimpleName() + " onClick() called with: context = [" + context + "]");
  }
}
