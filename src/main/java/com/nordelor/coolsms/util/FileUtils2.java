package com.nordelor.coolsms.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers over the app's folder on external storage: paths, copies,
 * deletes and unzipping of downloaded packs.
 */
public class FileUtils2 {

    private static final String TAG = "FileUtils2";
    /** Same folder as DirectoryUtil.rootDir. */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/COOLSMS";
    private static final String TEMP_DIR = ".temp";
    private static final String ATTACHMENT_DIR = "attachment";
    private static final String PICTURE_DIR = "picture";

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdcardAvailable() {
        return isSdCardAvailable();
    }

    /** Folder under the app's root folder, made if missing. */
    public static String getDirectory(String name) {
        String path = ROOT_DIR + "/" + name;
        new File(path).mkdirs();
        return path;
    }

    public static String getAppDir(String name) {
        return getDirectory(name);
    }

    public static String getStoragePath(String name) {
        return getDirectory(name);
    }

    /** Path of a temporary file of that name. */
    public static String getTempPath(String name) {
        return getDirectory(TEMP_DIR) + "/" + toSafeName(name);
    }

    /** Path in the attachment folder for a file of that name. */
    public static String buildFilePath(String name) {
        return getDirectory(ATTACHMENT_DIR) + "/" + toSafeName(name);
    }

    /** Attachment path for a name as a provider gives it (possibly URL-encoded). */
    public static String decodeName(String name) {
        return buildFilePath(Uri.decode(name == null ? "" : name));
    }

    /** The name with path separators and characters illegal in file names replaced by '_'. */
    public static String toSafeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "_";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /** A "file://" URI string or a path, as a plain path. */
    public static String normalizePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** A log file is worth keeping when it exists and is not empty. */
    public static boolean isLogFileValid(String path) {
        return getFileSize(path) > 0;
    }

    /** Deletes a file, or a folder with its content (StickerManager deletes an unzipped pack). */
    public static boolean deleteFile(String path) {
        return path != null && deleteRecursive(new File(path));
    }

    public static boolean deleteDir(String path) {
        return path != null && deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        return f.delete();
    }

    public static boolean renameFile(String from, String to) {
        return from != null && to != null && new File(from).renameTo(new File(to));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static boolean writeBytes(byte[] data, String path) {
        FileOutputStream out = null;
        try {
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            out = new FileOutputStream(f);
            out.write(data);
            return true;
        } catch (IOException e) {
            Loger.w(TAG, "writeBytes " + path, e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /** Copies the content of uri into the file at path. */
    public static boolean copyUriToFile(Context context, Uri uri, String path) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            out = new FileOutputStream(f);
            copy(in, out);
            return true;
        } catch (Exception e) {
            Loger.w(TAG, "copyUriToFile " + uri, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Keeps a local copy of a shared document. */
    public static boolean cacheDocument(Context context, Uri uri, String path) {
        return copyUriToFile(context, uri, path);
    }

    /**
     * Copies a file into the app's picture folder on external storage (unless it is there
     * already) and has the media scanner index it. Returns the path of the copy.
     */
    public static String copyToSdcard(Context context, String path) {
        if (path == null) {
            return null;
        }
        String target = path;
        String dir = getDirectory(PICTURE_DIR);
        if (!path.startsWith(dir)) {
            String name = new File(path).getName();
            target = dir + "/" + name;
            int dot = name.lastIndexOf('.');
            for (int i = 1; new File(target).exists(); i++) {
                target = dir + "/" + (dot > 0
                        ? name.substring(0, dot) + "_" + i + name.substring(dot)
                        : name + "_" + i);
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(path);
                out = new FileOutputStream(target);
                copy(in, out);
            } catch (IOException e) {
                Loger.w(TAG, "copyToSdcard " + path, e);
                return null;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
        MediaScannerConnection.scanFile(context, new String[] { target }, null, null);
        return target;
    }

    public static boolean unzip(String zipPath, String dirPath) {
        return unzip(zipPath, dirPath, null);
    }

    /**
     * Unpacks the zip into dirPath, or into dirPath/subDir when subDir is given. Entries that
     * would land outside the target folder are skipped.
     */
    public static boolean unzip(String zipPath, String dirPath, String subDir) {
        File target = subDir == null ? new File(dirPath) : new File(dirPath, subDir);
        ZipInputStream zin = null;
        try {
            target.mkdirs();
            String root = target.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (out.getParentFile() != null) {
                    out.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    copy(zin, fos);
                } finally {
                    fos.close();
                }
            }
            return true;
        } catch (IOException e) {
            Loger.w(TAG, "unzip " + zipPath, e);
            return false;
        } finally {
            closeQuietly(zin);
        }
    }
}
