package com.nordelor.coolsms.task;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.util.LayoutUtils;

import java.util.ArrayList;

/**
 * Deletes several threads of one data source in the background (locked messages only with
 * deleteLocked) and then tells the listener.
 */
public class ThreadDeleteTask extends AsyncTask<String, Integer, Integer> {

    private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations");

    private final Context context;
    private final boolean deleteLocked;
    private final ArrayList<Long> threadIds = new ArrayList<Long>();
    private final int dbSrc;
    private final LayoutUtils.ChangeListener listener;

    public ThreadDeleteTask(Context context, boolean deleteLocked, ArrayList threadIds, int dbSrc,
            LayoutUtils.ChangeListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.deleteLocked = deleteLocked;
        if (threadIds != null) {
            for (Object o : threadIds) {
                // Each element is cast to Long, so an element of another type throws
                // ClassCastException in the constructor.
                this.threadIds.add((Long) o);
            }
        }
        this.dbSrc = dbSrc;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int deleted = 0;
        MmsApp.isSmsUpdating = true;
        try {
            for (Long id : threadIds) {
                // Without deleteLocked the selection locked = 0 keeps locked messages; n is the
                // number of rows deleted.
                int n = SmsMmsDbManager.delete(context, ContentUris.withAppendedId(THREADS_URI, id),
                        deleteLocked ? null : "locked = 0", null, dbSrc);
                if (n > 0) {
                    deleted += n;
                    MmsApp.isSmsModified = true;
                }
                // Invalidated even when nothing was deleted, for example when every message was
                // locked.
                Conversation.invalidate(id, dbSrc);
            }
        } finally {
            MmsApp.isSmsUpdating = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Integer deleted) {
        if (listener != null) {
            // The count passed is rows deleted across all threads, not threads.
            listener.onChanged(deleted, null);
        }
    }
}
