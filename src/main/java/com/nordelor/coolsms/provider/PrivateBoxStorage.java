package com.nordelor.coolsms.provider;

import android.content.Context;
import android.os.Environment;

import com.nordelor.coolsms.MmsApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folder for the private box backup files. It is on the SD card when one is mounted, so that a
 * backup outlives the app; without a card the app's own files folder is used instead.
 */
public class PrivateBoxStorage {

    private static final String EXTERNAL_DIR = "/COOLSMS/.privatebox/";
    private static final String INTERNAL_DIR = "privatebox";

    private static String externalPath() {
        return Environment.getExternalStorageDirectory() + EXTERNAL_DIR;
    }

    private static String internalPath(Context context) {
        return new File(context.getFilesDir(), INTERNAL_DIR).getAbsolutePath() + "/";
    }

    /** True when no SD card is mounted, so the backup lives in the app's files folder. */
    public static boolean isInternalStorage() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Path of the backup folder, ending with '/'. */
    public static String getStoragePath(Context context) {
        return isInternalStorage() ? internalPath(context) : externalPath();
    }

    public static boolean createStorageDir(Context context, String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean hasStorage(Context context, String path) {
        return path != null && new File(path).isDirectory();
    }

    /** Whether the SD card backup folder exists. */
    public static boolean hasAppStorage() {
        return new File(externalPath()).isDirectory();
    }

    /** Copies the files of the SD card backup folder, if it can be read, into the app's folder. */
    public static void migrateToInternal() {
        Context context = MmsApp.getApplication();
        File[] files = new File(externalPath()).listFiles();
        if (files == null) {
            return;
        }
        File target = new File(internalPath(context));
        if (!target.isDirectory() && !target.mkdirs()) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                copy(f, new File(target, f.getName()));
            }
        }
    }

    private static void copy(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // the file stays where it is; a target this copy began to write is taken away
            if (out != null) {
                to.delete();
            }
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }
}
