/*
 * Runs a content-provider query through SqliteWrapper and turns any runtime failure into a logged
 * null result, so callers must read null as both no data and a failed query.
 */
package com.nordelor.android.database.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;

import com.nordelor.coolsms.util.Loger;

/**
 * A content query that answers null instead of throwing when the provider fails.
 */
public final class Query {
    /**
     * Static helper only, never instantiated.
     */
    private Query() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return SqliteWrapper.query(context, resolver, uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            Loger.e("Query", "query failed: " + uri, e);
            return null;
        }
    }
}
