/*
 * Process-wide singleton holding a picking session's state: all images, folder groups keyed by
 * parent path, the videos, and the selection in picking order. readFile turns MediaLoader cursor
 * rows into FileInfo records and re-links any already selected path to its fresh record. Selection
 * entries are identified by fullFilePath. Every public method that touches the collections
 * directly is synchronized on the instance, but most return the internal lists themselves, so
 * later loads and selections show up in them.
 */
package com.nordelor.coolsms.bigmms.media.selection;

import android.database.Cursor;
import android.provider.MediaStore;

import com.nordelor.coolsms.bigmms.media.dataentry.FileGroup;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.utils.CursorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Holds the media of one picking session: the images grouped by folder (the folder path is the
 * category key, "recent_category_key" means all images), the videos, and the selected files in
 * the order they were picked.
 */
public class SelectionManager {

    public static final String ALL_CATEGORY_KEY = "recent_category_key";

    private static SelectionManager instance;

    /**
     * Picked files in picking order; indexOf scans it linearly by fullFilePath.
     */
    private final ArrayList selected = new ArrayList();
    private final ArrayList allImages = new ArrayList();
    /**
     * Keyed by parent folder path; LinkedHashMap keeps first-insertion order, which follows the
     * cursor's newest-first rows.
     */
    private final LinkedHashMap<String, FileGroup> folders = new LinkedHashMap<String, FileGroup>();
    private final ArrayList allVideos = new ArrayList();

    public static synchronized SelectionManager getInstance() {
        if (instance == null) {
            instance = new SelectionManager();
        }
        return instance;
    }

    /** The selected files. */
    public synchronized ArrayList getItems() {
        return selected;
    }

    public synchronized int getCount() {
        return selected.size();
    }

    public synchronized void add(FileInfo info) {
        // Adding a path that is already selected does nothing, so the earlier record stays in
        // place.
        if (info != null && indexOf(info.fullFilePath) < 0) {
            selected.add(info);
        }
    }

    public synchronized void remove(FileInfo info) {
        if (info != null) {
            // Removal goes by path, so any record with the same fullFilePath removes the stored
            // one, even when it is a different object.
            int index = indexOf(info.fullFilePath);
            if (index >= 0) {
                selected.remove(index);
            }
        }
    }

    /**
     * Empties the selection as well as the loaded media.
     */
    public synchronized void clear() {
        selected.clear();
        allImages.clear();
        folders.clear();
        allVideos.clear();
    }

    public ArrayList getSelectedList() {
        return getItems();
    }

    public ArrayList getSelectedItems() {
        return getItems();
    }

    public int getSelectedCount() {
        return getCount();
    }

    public void select(FileInfo info) {
        add(info);
    }

    public void deselect(FileInfo info) {
        remove(info);
    }

    /** Reads the image cursor of MediaLoader into the all-images list and the folder groups. */
    public synchronized void loadFromCursor(Cursor cursor) {
        // Both collections are rebuilt from scratch; the selection is kept, and readFile patches
        // it.
        allImages.clear();
        folders.clear();
        // A null or empty cursor leaves the images and folders empty.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        do {
            FileInfo info = readFile(cursor);
            if (info == null) {
                // Inside a do-while, continue jumps to the moveToNext condition, so a row without
                // a path is skipped rather than looped on.
                continue;
            }
            allImages.add(info);
            FileGroup group = folders.get(info.filePath);
            if (group == null) {
                // The group's display name is the folder's last path segment; for example,
                // /sdcard/DCIM/Camera gives Camera.
                group = new FileGroup(new File(info.filePath).getName(), info.filePath);
                folders.put(info.filePath, group);
            }
            group.files.add(info);
        } while (cursor.moveToNext());
    }

    public void setCursor(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /** The images of a folder path, or all images for the all-category key; null if unknown. */
    public synchronized ArrayList getItemsByCategory(String category) {
        // A null category also means all images; the lists returned here are the live internal
        // ones.
        if (category == null || ALL_CATEGORY_KEY.equals(category)) {
            return allImages;
        }
        FileGroup group = folders.get(category);
        return group == null ? null : group.files;
    }

    public ArrayList getItemsInFolder(String category) {
        return getItemsByCategory(category);
    }

    public ArrayList getFiles(String category) {
        ArrayList files = getItemsByCategory(category);
        // An unknown folder gives a fresh empty list instead of null.
        return files == null ? new ArrayList() : files;
    }

    public synchronized FileGroup getFolderInfo(String category) {
        return folders.get(category);
    }

    /** The folder groups, in the order of their newest file. */
    public synchronized ArrayList getFolders() {
        // Returns a copy, so later loads do not change the caller's list; the FileGroup objects
        // themselves are shared.
        return new ArrayList(folders.values());
    }

    public synchronized void setVideoCursor(Cursor cursor) {
        allVideos.clear();
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        do {
            FileInfo info = readFile(cursor);
            if (info != null) {
                // Duration is read separately because only the video projection has that column;
                // it reads as 0 when the column is absent.
                info.duration = CursorUtils.getLong(cursor, MediaStore.Video.VideoColumns.DURATION);
                allVideos.add(info);
            }
        } while (cursor.moveToNext());
    }

    public synchronized ArrayList getAllVideos() {
        return allVideos;
    }

    private FileInfo readFile(Cursor cursor) {
        String path = CursorUtils.getString(cursor, MediaStore.MediaColumns.DATA);
        // A row whose DATA column is absent or null produces no record.
        if (path == null) {
            return null;
        }
        File file = new File(path);
        FileInfo info = new FileInfo();
        info.fullFilePath = path;
        info.thumbnailPath = path;
        info.filePath = file.getParent();
        info.fileName = file.getName();
        info.fileSize = CursorUtils.getLong(cursor, MediaStore.MediaColumns.SIZE);
        info.modifiedDate = CursorUtils.getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED);
        info.mimeType = CursorUtils.getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
        info.thumbnailId = CursorUtils.getInt(cursor, MediaStore.MediaColumns._ID);
        // canRead and canWrite query the file system once per row during the load.
        info.canRead = file.canRead();
        info.canWrite = file.canWrite();
        // A file picked before a reload stays selected.
        int index = indexOf(path);
        if (index >= 0) {
            info.selected = true;
            // The selection entry is swapped for the new record, so the selection and the loaded
            // lists share one object per path.
            selected.set(index, info);
        }
        return info;
    }

    private int indexOf(String path) {
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < selected.size(); i++) {
            if (path.equals(((FileInfo) selected.get(i)).fullFilePath)) {
                return i;
            }
        }
        return -1;
    }
}
