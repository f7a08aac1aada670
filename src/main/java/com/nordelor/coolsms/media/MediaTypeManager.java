package com.nordelor.coolsms.media;

import com.nordelor.coolsms.CoolSmsException;

/**
 * Says which MIME types an MMS attachment may have.
 */
public class MediaTypeManager {
    private static final MediaTypeManager INSTANCE = new MediaTypeManager();

    private MediaTypeManager() {
    }

    public static MediaTypeManager getInstance() {
        return INSTANCE;
    }

    public boolean isSupported(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase();
        return type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")
                || type.startsWith("text/") || type.startsWith("application/");
    }

    /** Throws when the type is not one an MMS can carry. */
    public void checkMimeType(String mimeType) throws CoolSmsException {
        if (!isSupported(mimeType)) {
            throw new CoolSmsException("Unsupported MIME type: " + mimeType);
        }
    }
}
