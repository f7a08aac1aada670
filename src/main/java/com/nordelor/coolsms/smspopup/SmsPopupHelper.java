/*
 * Marks SMS and MMS messages read, finds a conversation's thread id by phone number, and checks or
 * copies the image, video and audio parts of an MMS into a download folder on external storage.
 * PduCache is shared static state holding one loaded PDU body. hasMediaParts and copyParts both
 * reach it through getPdu, so calling one after the other for the same message loads the body only
 * once. Each copy opens the part through SmsMmsDbManager, writes only when that stream is a
 * FileInputStream, picks a free file name with createUniqueFile, and then broadcasts a media-scan
 * intent for the new file.
 */
package com.nordelor.coolsms.smspopup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.nordelor.android.telephony.Telephony.Mms;
import com.nordelor.android.telephony.Telephony.MmsSms;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.MmsUtil;
import com.nordelor.google.android.mms.pdu.PduBody;
import com.nordelor.google.android.mms.pdu.PduPart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SmsPopupHelper {

    public static final Uri smsUri      = Uri.parse("content://sms");
    public static final Uri smsInboxUri = Uri.withAppendedPath(smsUri, "inbox");
    public static final Uri mmsUri      = Uri.parse("content://mms");
    public static final Uri mmsInboxUri = Uri.withAppendedPath(mmsUri, "inbox");

    // caches the last loaded PDU body together with its uri
    private static class PduCache {

        /**
         * Single-entry cache: loading a different uri replaces both fields, so only the most
         * recently loaded body is kept.
         */
        private static Uri cachedUri;
        private static PduBody cachedPdu;

        public static PduBody load(final Context context, final Uri uri, final int subId) {
            // The key is the uri alone, so a later call with the same uri but another subId gets
            // the cached body. cachedUri starts as null, so the first call always loads.
            if (uri.equals(cachedUri)) {
                return cachedPdu;
            }
            try {
                // cachedUri is set only after a successful load, so a failed load returns null and
                // leaves the previous pair in place.
                cachedPdu = SlideshowModel.loadPduBody(context, uri, subId);
                cachedUri = uri;
            } catch (MmsException e) {
                Loger.e("SmsPopup", e.getMessage(), e);
                return null;
            }

            return cachedPdu;
        }
    }

    /**
     * 标记为已读
     * @param messageType 0 为短信, 1 为彩信
     */
    public static synchronized void markAsRead(final Context context, final long id, final int messageType,
                                               final int subId) {
        // Ids of zero or below are ignored without touching the provider.
        if (id <= 0) {
            return;
        }

        ContentValues cv;

        // The "seen" column is written only when DeviceUtils asks for it for this message type;
        // "read" is always set below.
        if (messageType == 0 && DeviceUtils.shouldMarkSmsSeen()) {
            cv = new ContentValues(2);
            cv.put("seen", Integer.valueOf(1));
        } else if (1 == messageType && DeviceUtils.shouldMarkMmsSeen()) {
            cv = new ContentValues(2);
            cv.put("seen", Integer.valueOf(1));
        } else {
            cv = new ContentValues(1);
        }
        cv.put("read", Integer.valueOf(1));
        Uri smsuri = null;
        // MMS rows are addressed under the inbox path and SMS rows under the base sms uri. Any
        // other messageType returns before the database is touched.
        if (1 == messageType) {
            smsuri = Uri.withAppendedPath(mmsInboxUri, String.valueOf(id));
        } else if (0 == messageType) {
            smsuri = Uri.withAppendedPath(smsUri, String.valueOf(id));
        } else {
            return;
        }
        int r = 0;
        try {
            // r is the updated row count, used only in the log. A failure is logged and swallowed,
            // so callers cannot tell success from failure.
            r = SmsMmsDbManager.update(context, smsuri, cv, null, null, subId);
        } catch (Exception e) {
            Loger.e("SmsPopup", "failed to mark message id = " + id + " as read", e);
            return;
        }

        Loger.v("SmsPopup", String.format("message id = %s marked as read, result = %s", id, r));
    }

    /**
     * Returns 0 when either argument is null, when no conversation matches, or when the query
     * throws.
     */
    public static synchronized long getThreadId(Context context, String phoneNumber, int subId) {
        long id = 0;

        if (phoneNumber == null || context == null) {
            return id;
        }

        Cursor cursor = null;
        final String[] projection = new String[] { "thread_id" };
        // sqlEscapeString quotes the number, so it is embedded as an SQL string literal inside the
        // PHONE_NUMBERS_EQUAL call.
        final String selection = "PHONE_NUMBERS_EQUAL(address," + DatabaseUtils.sqlEscapeString(phoneNumber) + ")";
        try {

            // Sorting by date descending makes the first row the newest matching conversation,
            // which is the one returned.
            cursor = SmsMmsDbManager.query(context, MmsSms.CONVERSATIONS_URI, projection, selection, null, "date DESC",
                    subId);

            if ((cursor != null) && (cursor.moveToFirst())) {
                final long thread = cursor.getLong(0);
                id = thread;
            }
        } catch (Exception e2) {
            Loger.e("SmsPopup", e2.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    public static boolean hasMediaParts(final Context context, final long id, final int subId) {
        boolean ret = false;

        final PduBody pdu = getPdu(context, ContentUris.withAppendedId(Mms.CONTENT_URI, id), subId);
        if (pdu == null) {
            return ret;
        }

        // The loop does not stop early; the result is true if at least one part has an image,
        // video or audio content type.
        final int parts = pdu.getPartsNum();
        for (int i = 0; i < parts; i++) {
            final PduPart part = pdu.getPart(i);
            final String type = new String(part.getContentType());
            if (MmsUtil.isImageType(type) || MmsUtil.isVideoType(type) || MmsUtil.isAudioType(type)) {
                ret = true;
            }
        }

        return ret;
    }

    public static PduBody getPdu(final Context context, final Uri uri, final int subId) {
        return PduCache.load(context, uri, subId);
    }

    // 复制彩信的附件片段
    public static boolean copyParts(final Context context, final long id, final int subId) {
        // Builds the same uri as hasMediaParts, so the PduCache entry is reused when both run for
        // one message.
        final PduBody pdu = getPdu(context, ContentUris.withAppendedId(Mms.CONTENT_URI, id), subId);
        if (pdu == null) {
            return false;
        }

        boolean ret = true;
        final int parts = pdu.getPartsNum();
        for (int i = 0; i < parts; i++) {
            final PduPart part = pdu.getPart(i);
            final String type = new String(part.getContentType());

            if (MmsUtil.isImageType(type) || MmsUtil.isVideoType(type) || MmsUtil.isAudioType(type)) {
                // The &= keeps copying the remaining parts after a failure but reports false
                // overall. The fallback name is the id in hex; for example, id 255 gives "ff".
                ret &= copyPart(context, part, Long.toHexString(id));
            }
        }

        return ret;
    }

    // 复制彩信的附件片段
    private static boolean copyPart(final Context context, final PduPart part, final String filename) {
        boolean ret = true;
        InputStream in = null;
        FileOutputStream out = null;

        final Uri uri = part.getDataUri();
        try {
            in = SmsMmsDbManager.openInputStream(context, uri, part.getSubId());

            // only want to save file parts
            if (in instanceof FileInputStream) {
                // When the stream is not a file stream nothing is written, and ret stays true.
                final FileInputStream fin = (FileInputStream) in;
                String src = null;
                // The name is chosen in this order: part name, then filename, then content
                // location.
                byte[] location = part.getName();
                if (location == null) {
                    location = part.getFilename();
                }
                if (location == null) {
                    location = part.getContentLocation();
                }

                // Some MMSes don't contain a filename, so if there's no
                // filename in the part, use the given fallback name.
                if (location == null) {
                    src = filename;
                } else {
                    // Only the last path segment is kept; for example, "a/b/pic.jpg" becomes
                    // "pic.jpg". Empty, "." and ".." fall back to the given name.
                    src = lastPathSegment(new String(location));
                    if (src.length() == 0 || ".".equals(src) || "..".equals(src)) {
                        src = filename;
                    }
                }

                String extension = null;
                // The split is at the first dot, so "photo.tar.gz" gives the base "photo" and the
                // extension "tar.gz". Without a dot, the extension comes from the part's MIME
                // type.
                final int index = src.indexOf(".");
                if (index == -1) {
                    final String type = new String(part.getContentType());
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                } else {
                    extension = src.substring(index + 1, src.length());
                    src = src.substring(0, index);
                }

                final File file = createUniqueFile(getSaveDirectory() + src, extension);
                final File parent = file.getParentFile();
                // If the directory cannot be created, the method returns false. The finally block
                // still closes the input stream.
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        Loger.e("SmsPopup", "[MMS] copyPart: mkdirs for " + parent.getPath() + " failed!");
                        return false;
                    }
                }
                out = new FileOutputStream(file);

                final byte[] buffer = new byte[8000];
                int size = 0;
                while ((size = fin.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                //通知系统刷新
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file));
                context.sendBroadcast(intent);

            }
        } catch (final IOException e) {
            Loger.e("SmsPopup", "IOException caught while opening or reading stream", e);
            ret = false;
        } finally {
            // A close failure returns false from finally, overriding any earlier result.
            if (null != in) {
                try {
                    in.close();
                } catch (final IOException e) {
                    Loger.e("SmsPopup", "IOException caught while closing stream", e);
                    return false;
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (final IOException e) {
                    Loger.e("SmsPopup", "IOException caught while closing stream", e);
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Unlike copyPart, this returns true only after a complete copy, so a non-file stream gives
     * false.
     */
    public static boolean copySlideshowPart(final Context context, final Uri uri, final String filename,
            final String extension, final int subId) {

        boolean ret = false;
        InputStream in = null;
        FileOutputStream out = null;

        if (context == null || uri == null || filename == null || extension == null) {
            return false;
        }

        try {
            in = SmsMmsDbManager.openInputStream(context, uri, subId);
            if (in instanceof FileInputStream) {
                final FileInputStream fin = (FileInputStream) in;
                // Both filename and extension are cut to their last path segment, which keeps the
                // resulting file inside the save directory.
                final File file = createUniqueFile(getSaveDirectory() + lastPathSegment(filename),
                        lastPathSegment(extension));
                final File parent = file.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        Loger.e("SmsPopup", "[MMS_slideshow] copyPart: mkdirs for " + parent.getPath() + " failed!");
                        return false;
                    }
                }
                out = new FileOutputStream(file);

                final byte[] buffer = new byte[8000];
                int size = 0;
                while ((size = fin.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                ret = true;
                // 通知系统刷新
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file));
                context.sendBroadcast(intent);
            }
        } catch (final IOException e) {
            // Read and write errors are not logged here; they only make the result false.
            ret = false;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (final IOException e) {
                    ret = false;
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (final IOException e) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    public static String getSaveDirectory() {
        // The path is the external storage root, then the app's save-data name, then "download/".
        // The trailing slash lets callers append a file name directly.
        return Environment.getExternalStorageDirectory() + "/"
                + MmsApp.getApplication().getString(R.string.app_name_for_save_data) + "/download/";
    }

    private static String lastPathSegment(final String name) {
        return new File(name).getName();
    }

    private static File createUniqueFile(final String filename, final String extension) {
        // Tries name.ext first, then adds _2, _3 and so on; for "pic" and "jpg" that is pic.jpg,
        // pic_2.jpg, pic_3.jpg, stopping at the first name that does not exist.
        File file = new File(filename + "." + extension);
        int index = 2;
        while (file.exists()) {
            file = new File(filename + "_" + index + "." + extension);
            index++;
        }
        return file;
    }


    /**
     * Returns exactly the save directory, trailing slash included.
     */
    public static String getPrefix() {
        return getSaveDirectory();
    }

    /** Saves the media parts of an MMS to the save directory (see copyParts). */
    public static boolean saveMms(final Context context, final long id, final int subId) {
        return copyParts(context, id, subId);
    }

    /** Saves one attachment to the save directory (see copySlideshowPart). */
    public static boolean saveMmsAttachment(final Context context, final Uri uri, final String filename,
            final String extension, final int subId) {
        return copySlideshowPart(context, uri, filename, extension, subId);
    }
}
