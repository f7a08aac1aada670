package com.nordelor.coolsms.coolsmsconv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves ConversationHelper's thread list (pinned threads first) to the main list's query, which
 * runs on the AsyncQueryHandler's worker thread like any other query.
 */
public class ConversationListProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.nordelor.sms.conversationlist");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return ConversationHelper.getInstance().queryAll(getContext());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
