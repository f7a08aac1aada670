/*
 * Holds one MessageItem in a static field shared across the process; it starts as null.
 */
package com.nordelor.coolsms.tag;

import com.nordelor.coolsms.ui.MessageItem;

public class TagHolder {
    public static MessageItem item = null;
}
