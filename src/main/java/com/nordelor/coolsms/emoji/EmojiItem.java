package com.nordelor.coolsms.emoji;

import android.graphics.drawable.Drawable;

/**
 * One named face of a face pack that is not built into the app; its picture is the file at its
 * file path.
 */
public class EmojiItem extends Emoji {
    private final String name;

    public EmojiItem(String name, String filePath) {
        this.name = name;
        setFilePath(filePath);
    }

    public String getName() {
        return name;
    }

    public Drawable getThumbnail(int width, int height) {
        return getThumbnailDrawable(width, height);
    }
}
