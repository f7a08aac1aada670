/*
 * Test stand-in for the platform's media provider (authority "media"), which Robolectric lacks.
 * It serves content://media/{external,internal}/{images,audio}/media and .../media/# with the columns
 * that the app queries (the picker's images, the ringtone picker's audio), from a SQLite table a
 * volume and kind. A test registers it with install() and adds files with addImage / addAudio, as the
 * media scanner would. Like the platform, call("scan_file", path) records a picture file and answers its
 * content URI (Intent does so for a file:// EXTRA_OUTPUT of apps targeting SDK < 30), and openFile opens
 * a row's file.
 */
package com.nordelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class HostMediaProvider extends ContentProvider {

    private static final String IMAGE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, "
            + "date_modified INTEGER, mime_type TEXT";
    private static final String AUDIO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, "
            + "is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0";

    private SQLiteOpenHelper helper;

    public static void install() {
        Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A picture file on the external volume, as the scanner records it. */
    public static Uri addImage(Context ctx, File file, String mimeType) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** A sound file: external = local music; internal with the tone flags = a system tone. */
    public static Uri addAudio(Context ctx, boolean external, File file, String title, boolean tone) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, file.getPath());
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.IS_NOTIFICATION, tone ? 1 : 0);
        v.put(MediaStore.Audio.Media.IS_RINGTONE, tone ? 1 : 0);
        return ctx.getContentResolver().insert(external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : new String[] {"external", "internal"}) {
                    db.execSQL("CREATE TABLE " + volume + "_images (" + IMAGE_COLUMNS + ")");
                    db.execSQL("CREATE TABLE " + volume + "_audio (" + AUDIO_COLUMNS + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of volume/kind/media(/#); null for any other path. */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || s.size() > 4 || !"media".equals(s.get(2))
                || !s.get(0).matches("external|internal") || !s.get(1).matches("images|audio")) {
            return null;
        }
        return s.get(0) + "_" + s.get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        if (uri.getPathSegments().size() == 4) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()});
        }
        Cursor c = helper.getReadableDatabase().query(table, projection, selection, args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null || uri.getPathSegments().size() != 3) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("the app deletes no media");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the app updates no media");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = query(uri, new String[] {"_id"}, "_data = ?", new String[] {arg}, null)) {
            uri = c.moveToFirst() ? ContentUris.withAppendedId(uri, c.getLong(0))
                    : addImage(getContext(), new File(arg), "image/jpeg");
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
