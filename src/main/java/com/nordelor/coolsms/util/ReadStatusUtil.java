/*
 * Marks one thread as read by wrapping its id in a one-element list and passing that list to
 * Conversation.markAsRead, with 0 as the last argument.
 */
package com.nordelor.coolsms.util;

import android.content.Context;

import com.nordelor.coolsms.data.Conversation;

import java.util.ArrayList;

/**
 * Marks whole threads of the normal store read.
 */
public class ReadStatusUtil {

    private static final ReadStatusUtil sInstance = new ReadStatusUtil();

    public static ReadStatusUtil getInstance() {
        return sInstance;
    }

    public void markThreadRead(Context context, long threadId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(threadId);
        Conversation.markAsRead(context, ids, 0);
    }
}
