package com.nordelor.coolsms.util;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.data.SmsMmsDbManager;

/**
 * AsyncQueryHandler bound to one data source (0 normal store, 1 private box, 2 game): SMS/MMS
 * URIs are routed to that source's provider (SmsMmsDbManager.resolveUri). Deletes can be held
 * back for a short delay, so that a dialog can appear before the provider gets busy.
 */
public class AdvancedAsyncQueryHandler extends AsyncQueryHandler {

    private static final int EVENT_ARG_DELETE = 4;

    private int dbSrc;
    private long deleteDelay;

    public AdvancedAsyncQueryHandler(int dbSrc) {
        super(AppBaseApplication.getInstance().getContentResolver());
        this.dbSrc = dbSrc;
    }

    public int getDbSrc() {
        return dbSrc;
    }

    public void setDbSrc(int dbSrc) {
        this.dbSrc = dbSrc;
    }

    /** Delay in ms before each delete is started. */
    public void SetDelayBeforeDeleting(long delay) {
        deleteDelay = delay;
    }

    private Uri route(Uri uri) {
        return uri != null && SmsMmsDbManager.isSmsMmsUri(uri) ? SmsMmsDbManager.resolveUri(uri, getDbSrc()) : uri;
    }

    // A query is routed when it is started as well, so that it reaches the source's provider
    // whichever handler runs it (startInsert/Update/Delete are final and routed by the worker).
    @Override
    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        super.startQuery(token, cookie, route(uri), projection, selection, selectionArgs, orderBy);
    }

    @Override
    protected android.os.Handler createHandler(Looper looper) {
        return new RoutingWorker(looper);
    }

    /** Worker that routes each operation's URI to the source, and holds deletes back. */
    protected class RoutingWorker extends WorkerHandler {
        public RoutingWorker(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof WorkerArgs) {
                WorkerArgs args = (WorkerArgs) msg.obj;
                args.uri = route(args.uri);
            }
            if (msg.arg1 == EVENT_ARG_DELETE && deleteDelay > 0) {
                SystemClock.sleep(deleteDelay);
            }
            super.handleMessage(msg);
        }
    }
}
