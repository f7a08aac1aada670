/*
 * Plain data record for one picked media file, whose public fields SelectionManager.readFile fills
 * from a MediaStore row. The Bundle constructor and toBundles convert it to and from a Bundle that
 * uses each field's name as its key, so the two must list the same keys with the same types.
 */
package com.nordelor.coolsms.bigmms.media.dataentry;

import android.os.Bundle;

/**
 * One media file of the picker. It travels between activities as a Bundle; the keys are the
 * field names (see toBundles).
 */
public class FileInfo {

    public String alias;
    public boolean canRead;
    public boolean canWrite;
    public int count;
    public String fileName;
    /**
     * SelectionManager.readFile sets this to the parent folder of fullFilePath, and the same value
     * serves as the folder's category key.
     */
    public String filePath;
    /**
     * Absolute path of the file; SelectionManager matches selection entries by this value, so two
     * records with the same fullFilePath count as one selection.
     */
    public String fullFilePath;
    public boolean isDir;
    public boolean isHidden;
    public String mimeType;
    public boolean needHide;
    public boolean selected;
    public String thumbnailPath;
    public String uri;
    public long fileSize;
    public long modifiedDate;
    public long duration;
    /**
     * The MediaStore row id, as readFile stores it.
     */
    public int thumbnailId;

    public FileInfo() {
    }

    /**
     * A null bundle leaves every field at its Java default; keys missing from a non-null bundle
     * also read as null, 0 or false, because those are Bundle's getter defaults.
     */
    public FileInfo(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        alias = bundle.getString("alias");
        canRead = bundle.getBoolean("canRead");
        canWrite = bundle.getBoolean("canWrite");
        count = bundle.getInt("count");
        fileName = bundle.getString("fileName");
        filePath = bundle.getString("filePath");
        fullFilePath = bundle.getString("fullFilePath");
        isDir = bundle.getBoolean("isDir");
        isHidden = bundle.getBoolean("isHidden");
        mimeType = bundle.getString("mimeType");
        needHide = bundle.getBoolean("needHide");
        selected = bundle.getBoolean("selected");
        thumbnailPath = bundle.getString("thumbnailPath");
        uri = bundle.getString("uri");
        fileSize = bundle.getLong("fileSize");
        modifiedDate = bundle.getLong("modifiedDate");
        duration = bundle.getLong("duration");
        thumbnailId = bundle.getInt("thumbnailId");
    }

    /**
     * Writes all eighteen fields; a field added to the class must be put here and read back in the
     * Bundle constructor under the same key, or it is lost when the record is passed on.
     */
    public Bundle toBundles() {
        Bundle bundle = new Bundle();
        bundle.putString("alias", alias);
        bundle.putBoolean("canRead", canRead);
        bundle.putBoolean("canWrite", canWrite);
        bundle.putInt("count", count);
        bundle.putString("fileName", fileName);
        bundle.putString("filePath", filePath);
        bundle.putString("fullFilePath", fullFilePath);
        bundle.putBoolean("isDir", isDir);
        bundle.putBoolean("isHidden", isHidden);
        bundle.putString("mimeType", mimeType);
        bundle.putBoolean("needHide", needHide);
        bundle.putBoolean("selected", selected);
        bundle.putString("thumbnailPath", thumbnailPath);
        bundle.putString("uri", uri);
        bundle.putLong("fileSize", fileSize);
        bundle.putLong("modifiedDate", modifiedDate);
        bundle.putLong("duration", duration);
        bundle.putInt("thumbnailId", thumbnailId);
        return bundle;
    }
}
