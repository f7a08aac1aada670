package com.nordelor.coolsms.ui.composemessage.query;

import android.database.Cursor;
import android.net.Uri;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.util.AdvancedAsyncQueryHandler;
import com.nordelor.coolsms.util.Loger;

/**
 * Runs the conversation screen's list query and message deletes off the main thread and hands the
 * results back to the screen: a list result becomes the adapter's cursor (and lets the screen mark
 * the thread read), and the end of a delete
 * (a single delete, or the end marker of a batch) dismisses the waiting dialog, leaves selection
 * mode and requeries.
 */
public class BackgroundQueryHandler extends AdvancedAsyncQueryHandler {
    private static final String TAG = "BackgroundQueryHandler";
    /** Id of the waiting dialog that a delete shows (showDialog(1)). */
    private static final int WAITING_DIALOG = 1;

    private final ComposeMessageActivity activity;

    public BackgroundQueryHandler(ComposeMessageActivity activity, int dbSrc) {
        super(dbSrc);
        this.activity = activity;
    }

    /** Starts the query after delayMillis (0 starts it now). */
    public void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String orderBy, long delayMillis) {
        if (delayMillis <= 0L) {
            startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
            }
        }, delayMillis);
    }

    /**
     * Queues the end marker of a batch of deletes: an empty query under the delete token. The
     * worker runs operations in order, so its result arrives after every delete queued before it.
     */
    public void batchDeleteEndMsg(int token, Object cookie) {
        startQuery(token, cookie, Telephony.Sms.CONTENT_URI, new String[] {"_id"}, "0 = 1", null, null);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (token == ComposeMessageActivity.DELETE_MESSAGE_TOKEN) {
            if (cursor != null) {
                cursor.close();
            }
            onDeleteComplete(token, cookie, 0);
            return;
        }
        if (token != ComposeMessageActivity.MESSAGE_LIST_QUERY_TOKEN
                && token != ComposeMessageActivity.TOKEN_LOCK_DELETE) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        activity.mOnQuery = false;
        if (activity.isFinishing() || activity.mMsgListAdapter == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        boolean firstLoad = activity.mMsgListAdapter.getCursor() == null;
        activity.mMsgListAdapter.changeCursor(cursor);
        int count = cursor == null ? 0 : cursor.getCount();
        // A full page means older messages may remain, so scrolling to the top loads more.
        activity.mHasShowMoreMsgButton = count >= activity.getCurSearchNum();
        activity.dealLastMessage(cursor);
        if (firstLoad || token == ComposeMessageActivity.TOKEN_LOCK_DELETE) {
            activity.setSelectionBottom(50, 1);
        }
        // The messages are shown: reading them may now mark the thread read.
        activity.blockMarkAsRead(false);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (token != ComposeMessageActivity.DELETE_MESSAGE_TOKEN) {
            return;
        }
        if (Loger.isD()) {
            Loger.d(TAG, "delete complete, cookie " + cookie + ", rows " + result);
        }
        // Cookie 1 marks one delete inside a batch; the batch finishes with its end marker.
        if (cookie instanceof Long && ((Long) cookie).longValue() == 1L) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        activity.dismissDialogEx(WAITING_DIALOG);
        activity.setCheckBoxShow(4);
        activity.afterDeleteMessage(getDbSrc());
        activity.startMsgListQuery();
    }
}
