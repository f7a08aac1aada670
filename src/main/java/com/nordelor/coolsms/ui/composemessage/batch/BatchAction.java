/*
 * Single-method base for batch operations on the compose screen's message list, run by
 * BatchDispatcher.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import com.nordelor.coolsms.ui.ComposeMessageActivity;

abstract class BatchAction {
    abstract void execute(ComposeMessageActivity activity);
}
