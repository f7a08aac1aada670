package com.nordelor.coolsms.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where a media item's bytes come from when it is not behind a content URI: a file.
 */
public class DataSource {
    private final String path;

    public DataSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return new File(path).length();
    }

    public InputStream open() throws IOException {
        return new FileInputStream(path);
    }
}
