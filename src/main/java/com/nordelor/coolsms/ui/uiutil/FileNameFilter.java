package com.nordelor.coolsms.ui.uiutil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts the image files of a sticker folder (png, jpg, jpeg, gif, webp).
 */
public class FileNameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        String n = name.toLowerCase(Locale.US);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".gif") || n.endsWith(".webp");
    }
}
