package com.nordelor.coolsms.compose.face;

import java.util.List;

/**
 * One grid of faces as IconAdapter reads it: name and key identify it in the thumbnail cache,
 * count is the number of faces. Packs of the app's own faces (BUILT_IN_PACKAGE) are loaded page
 * by page through FaceRepository; other packs carry their items in emojis.
 */
public class EmojiPack {
    public static final String BUILT_IN_PACKAGE = "com.nordelor.sms.emoji";

    public String name;
    public int key;
    public int count;
    public String packageName;
    public List emojis;
}
