/*
 * Content provider that exposes one fixed scrap file, so that another app can write a capture into
 * it through SCRAP_CONTENT_URI. openFile opens that file in the requested mode and delete removes
 * it. renameScrapFile later moves the file to a named file in the same folder and returns its file
 * URI. The folder lives in the external cache when one is available, and in the internal cache
 * otherwise; query, insert and update do nothing.
 */
package com.nordelor.google.android.mms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a scrap file to a camera or recorder app (as its output URI); the compose screen then
 * renames the recorded scrap file to a file of its own.
 */
public class TempFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.nordelor.sms.mms_temp_file";
    public static final Uri SCRAP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/scrapSpace");
    private static final String SCRAP_FILE_NAME = ".temp";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * getExternalCacheDir returns null when shared storage is unavailable, hence the fallback.
     * mkdirs runs on every call, so the folder exists again after the cache has been cleared.
     */
    private static File scrapDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File scrap = new File(dir, "scrapSpace");
        scrap.mkdirs();
        return scrap;
    }

    public static File getScrapFile(Context context) {
        return new File(scrapDirectory(context), SCRAP_FILE_NAME);
    }

    /** Renames the scrap file to name+suffix in the same folder and returns its file URI. */
    public static Uri renameScrapFile(String fileSuffix, String fileName, Context context) {
        File scrap = getScrapFile(context);
        File target = new File(scrapDirectory(context), fileName + fileSuffix);
        // Returns null when the rename fails, for example when no capture was ever written to the
        // scrap file.
        if (!scrap.renameTo(target)) {
            return null;
        }
        return Uri.fromFile(target);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the path is compared, so any URI whose path is "/scrapSpace" is served whatever its
        // authority; every other path is refused.
        if (!SCRAP_CONTENT_URI.getPath().equals(uri.getPath())) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode turns the caller's mode string into open flags, e.g. "w" opens the file for
        // writing and creates or truncates it, so the requesting app decides how the scrap file is
        // opened.
        int modeBits = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(getScrapFile(getContext()), modeBits);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "*/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The uri and selection are ignored: any delete call removes the scrap file, returning 1
        // if it existed and was deleted and 0 otherwise.
        return getScrapFile(getContext()).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
