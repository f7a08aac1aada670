/*
 * Copies the text of the checked messages to the clipboard, then calls setCheckBoxShow(4) on the
 * activity whether or not anything was copied.
 */
package com.nordelor.coolsms.ui.composemessage.batch;

import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.util.PackageUtil;

import java.util.ArrayList;

public class CopyTextAction extends BatchAction {

    @Override
    void execute(ComposeMessageActivity activity) {
        copyText(activity);
    }

    protected void copyText(ComposeMessageActivity activity) {
        ArrayList<MessageItem> checkItems = activity.getSelectIds();
        MessageItem lastMessageItem = activity.getMenuMsgItem();
        MessageItem msg;
        int checkCount = activity.getCheckedItemCount();
        // One checked item copies the menu's message rather than an entry from getSelectIds; 2 to
        // 5 items are joined, and any other count copies nothing.
        if (checkCount == 1) {
            if (lastMessageItem != null) {
                if (lastMessageItem.body != null) {
                    copyToClipboard(activity, lastMessageItem.body);
                }
            }
        } else if (checkCount > 1 && checkCount < 6) {
            if (checkItems != null) {
                StringBuilder longStr = new StringBuilder();
                int size = checkItems.size() - 1;
                // Walks the list from its end, so bodies are joined in reverse order with newlines
                // between them; for example, [a, null, c] gives c, an empty line, then a.
                while (size >= 0) {
                    msg = checkItems.get(size);
                    longStr.append(msg.body != null ? msg.body : "");
                    if (size != 0) {
                        longStr.append("\n");
                    }
                    size--;
                }
                copyToClipboard(activity, longStr.toString());
            }
        }
        activity.setCheckBoxShow(4);
    }

    private void copyToClipboard(ComposeMessageActivity activity, String str) {
        if (str != null) {
            PackageUtil.copyToClipboard(activity, str);
        }
    }

}
