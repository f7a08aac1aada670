/*
 * Base for compose-screen menu actions, each run through perform.
 */
package com.nordelor.coolsms.ui.composemessage.menu;

import com.nordelor.coolsms.ui.ComposeMessageActivity;

abstract class MenuAction {
  abstract void perform(ComposeMessageActivity context);
}
