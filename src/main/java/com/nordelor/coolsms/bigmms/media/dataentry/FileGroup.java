package com.nordelor.coolsms.bigmms.media.dataentry;

import java.util.ArrayList;

/**
 * A folder of media files: fileName is the folder's name, filePath its path (the category key),
 * files its FileInfo entries, newest first.
 */
public class FileGroup {

    public String fileName;
    public String filePath;
    public ArrayList files = new ArrayList();

    public FileGroup() {
    }

    public FileGroup(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }
}
