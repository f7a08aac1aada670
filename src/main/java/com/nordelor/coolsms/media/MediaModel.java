/*
 * Describes one MMS media item and fills in its name, size, path and MIME type from one of three
 * sources: a URI through initFromUri, which URI-built subclasses call, a DataSource file path, or
 * raw bytes. openInputStream reads the bytes back, preferring in-memory data over the URI, and
 * message-store URIs go through SmsMmsDbManager with partId. The is* checks compare the type
 * string fixed at construction.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.source.DataSource;
import com.nordelor.coolsms.util.Loger;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * One media item of an MMS slide: image, video, audio, text, vCard or other file.
 * The partId is the data source (0 normal store, 1 private box, 2 game) of the message it
 * belongs to.
 */
public abstract class MediaModel extends Model implements EventListener {
    private static final String TAG = "Mms/media";

    protected final Context context;
    /** "image", "video", "audio", "text", "vcard" or "file". */
    protected final String type;
    protected String tag;
    protected String src;
    protected Uri uri;
    protected byte[] data;
    protected String mimeType;
    protected String filePath;
    protected String fileName;
    protected int fileSize;
    protected final int partId;
    /**
     * Free-form display values filled by subclasses, such as "filename" and "filesize".
     */
    protected final HashMap<String, Object> extras = new HashMap<String, Object>();

    public MediaModel(Context context, String type, String tag, String src, Uri uri, int partId) {
        this.context = context;
        this.type = type;
        this.tag = tag;
        this.src = src;
        this.uri = uri;
        this.partId = partId;
    }

    public MediaModel(Context context, String type, String tag, String src, DataSource dataSource,
            int partId) throws IOException {
        // A DataSource without a path gives a null URI and leaves name, size and type unset.
        this(context, type, tag, src, dataSource.getPath() == null ? null
                : Uri.fromFile(new File(dataSource.getPath())), partId);
        filePath = dataSource.getPath();
        if (filePath != null) {
            // Keeps the text after the last slash: "/sdcard/a.jpg" gives "a.jpg", and a path with
            // no slash is kept whole.
            fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            fileSize = (int) dataSource.getSize();
            mimeType = mimeTypeOf(filePath);
        }
    }

    public MediaModel(Context context, String type, String contentType, String src, byte[] data, int partId) {
        // Here the content type goes into mimeType, not tag, and the tag stays null; fileSize is
        // the byte count, 0 for null data.
        this(context, type, null, src, (Uri) null, partId);
        this.mimeType = contentType;
        this.data = data;
        this.fileSize = data == null ? 0 : data.length;
    }

    protected static String mimeTypeOf(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // When the platform helper gives no extension, falls back to the text after the last dot;
        // either way the extension is lowercased, so "JPG" is looked up as "jpg".
        if ((extension == null || extension.length() == 0) && path.lastIndexOf('.') >= 0) {
            extension = path.substring(path.lastIndexOf('.') + 1);
        }
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /** Reads the name, size and MIME type of the media behind the URI. */
    protected void initFromUri() {
        if (uri == null) {
            return;
        }
        // File URIs are read straight from disk and return early, so the stream-counting and
        // last-segment fallbacks below never run for them; a missing file gives size 0.
        if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
            File file = new File(filePath);
            fileName = file.getName();
            fileSize = (int) file.length();
            // A type already set is kept.
            if (mimeType == null) {
                mimeType = mimeTypeOf(filePath);
            }
            return;
        }
        Cursor cursor = null;
        try {
            // Message-store rows need the data source to reach the right store; other providers go
            // through the ContentResolver.
            if (isPrivateUri(uri)) {
                cursor = SmsMmsDbManager.query(context, uri, null, null, null, null, partId);
            } else {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                // The name comes from the first of three columns that exists, tried in order:
                // display name, "name", then "cl".
                int col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (col < 0) {
                    col = cursor.getColumnIndex("name");
                }
                if (col < 0) {
                    col = cursor.getColumnIndex("cl");
                }
                if (col >= 0 && !cursor.isNull(col)) {
                    fileName = cursor.getString(col);
                }
                col = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (col >= 0 && !cursor.isNull(col)) {
                    fileSize = cursor.getInt(col);
                }
                col = cursor.getColumnIndex("_data");
                if (col >= 0 && !cursor.isNull(col)) {
                    filePath = cursor.getString(col);
                }
                // "ct" wins over "mime_type" when both exist, and a type already set is not
                // replaced.
                col = cursor.getColumnIndex("ct");
                if (col < 0) {
                    col = cursor.getColumnIndex("mime_type");
                }
                if (mimeType == null && col >= 0 && !cursor.isNull(col)) {
                    mimeType = cursor.getString(col);
                }
            }
        } catch (Exception e) {
            // A query failure is only logged; fields read before it stay set and the fallbacks
            // below still run.
            Loger.w(TAG, "Cannot read media info of " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (mimeType == null) {
            try {
                // Still no type: asks the resolver for the URI's type; a failure leaves it null.
                mimeType = context.getContentResolver().getType(uri);
            } catch (Exception e) {
                // no type known
            }
        }
        // Size unknown or zero: reads the whole stream and counts its bytes, which costs a full
        // read of the media.
        if (fileSize <= 0) {
            InputStream in = null;
            try {
                in = openInputStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    int total = 0;
                    while ((n = in.read(buffer)) != -1) {
                        total += n;
                    }
                    fileSize = total;
                }
            } catch (IOException e) {
                // size stays unknown
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
        if (fileName == null) {
            // Last-resort name: the URI's final path segment.
            fileName = uri.getLastPathSegment();
        }
    }

    /** Opens the media's bytes from its store. */
    public InputStream openInputStream() throws IOException {
        // In-memory bytes win over the URI; with neither, null is returned rather than throwing.
        if (data != null) {
            return new java.io.ByteArrayInputStream(data);
        }
        if (uri == null) {
            return null;
        }
        return SmsMmsDbManager.openInputStream(context, uri, partId);
    }

    /** Whether the URI is one of the message stores (normal, private box or game), whose
     *  rows are read through SmsMmsDbManager with the data source. */
    protected static boolean isPrivateUri(Uri uri) {
        return uri != null && SmsMmsDbManager.isSmsMmsUri(uri);
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public String getSrc() {
        // getSrc prefers src and getName prefers fileName; each falls back to the other.
        return src != null ? src : fileName;
    }

    public String getContentType() {
        return mimeType;
    }

    public void setContentType(String contentType) {
        mimeType = contentType;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return fileName != null ? fileName : src;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSize() {
        return fileSize;
    }

    /** The data source of the store the media lives in. */
    public int getDataSource() {
        // Returns partId, the store index given at construction.
        return partId;
    }

    public boolean isDrmProtected() {
        return false;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public boolean isText() {
        // Type tests compare the fixed type string, so their answers never change after
        // construction.
        return "text".equals(type);
    }

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    public boolean isVCard() {
        return "vcard".equals(type);
    }

    public boolean isFile() {
        return "file".equals(type);
    }

    @Override
    public void handleEvent(Event evt) {
    }
}
