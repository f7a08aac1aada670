package com.nordelor.coolsms.background.pro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Takes statistics records from the app's other processes. It runs in the main process, so an
 * insert puts the record into StatisticsUploader's queues there: UPLOAD_URI a queue-0 record,
 * OLD_URI a queue-6 record, POST_URI a queue-4 record. Nothing can be read back.
 */
public class BgDataProviderPro extends ContentProvider {

	public static final String AUTHORITY = "com.nordelor.sms.bgdatapro";
	public static final Uri UPLOAD_URI = Uri.parse("content://" + AUTHORITY + "/upload");
	public static final Uri OLD_URI = Uri.parse("content://" + AUTHORITY + "/old");
	public static final Uri POST_URI = Uri.parse("content://" + AUTHORITY + "/post");

	private static final int UPLOAD = 1;
	private static final int OLD = 2;
	private static final int POST = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "upload", UPLOAD);
		MATCHER.addURI(AUTHORITY, "old", OLD);
		MATCHER.addURI(AUTHORITY, "post", POST);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			return null;
		}
		switch (MATCHER.match(uri)) {
		case UPLOAD:
			StatisticsUploader.enqueueRecord(new StatEntry(values));
			return uri;
		case OLD:
			StatisticsUploader.enqueueRecord(new OldStatRecord(values));
			return uri;
		case POST:
			StatisticsUploader.enqueuePostRecord(new StatEntry(values));
			return uri;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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
