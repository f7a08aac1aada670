/*
 * Builds and launches the intents the compose screen uses to open a conversation, forward a
 * message, pick contacts, view a picture and edit an attached media file. forwardMessage starts
 * from newComposeIntent and, for anything other than SMS, first persists a copy of the message as
 * a draft so the forward screen receives that draft's URI. startMediaEditor relies on fillFileInfo
 * to describe the file behind a path or content URI before it chooses a request code and view type
 * from the MIME type. The class holds no fields; the picker, viewer and editor report back through
 * the request codes passed to startActivityForResult.
 */
package com.nordelor.coolsms.ui.composemessage.intent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.ImageEditorForBigMms;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.utils.CursorUtils;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.media.MediaModel;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.composemessage.media.MimeTypes;
import com.nordelor.coolsms.ui.contacts.ContactsListActivity;
import com.nordelor.coolsms.ui.contacts.SelectionManager;
import com.nordelor.coolsms.ui.pictureviewer.PictureViewerActivity;
import com.nordelor.coolsms.util.FileUtils2;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.SendReq;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for create intents
 */
public class MessageIntents {

    /**
     * Only a positive thread id is attached as the conversation data URI; 0 or a negative id
     * leaves the data unset, so the compose screen opens without an existing thread. The dbSrc and
     * outside-recipient extras are always put, even when the recipient is null.
     */
    public static Intent newComposeIntent(Context context, long threadId, String mOutSideRecipient,
            int from) {
        Intent composeIntent = new Intent(context, ComposeMessageActivity.class);
        composeIntent.putExtra("dbSrc", from);
        composeIntent.putExtra("recipientsFromOutSide", mOutSideRecipient);
        if (threadId > 0) {
            composeIntent.setData(Conversation.getUri(threadId));
        }
        return composeIntent;
    }

    /**
     * SMS forwards carry only the body text. Any other type is rebuilt as a SendReq whose subject
     * is the forward prefix plus the original subject, with a copy of the slideshow body, and is
     * persisted into the drafts of the store chosen by storeId. If persisting fails, a toast is
     * shown and no activity is started.
     */
    public static void forwardMessage(Context context, int storeId, MessageItem msg) {
        // Thread id 0 means no conversation URI; the target class is replaced further down, so
        // only the extras set on this intent are carried over.
        Intent intent = newComposeIntent(context, 0, null, 0);
        intent.putExtra("from_inside", true);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        Uri copiedUri = null;
        if (msg.type.equals("sms")) {
            intent.putExtra("sms_body", msg.body);
        } else {
            // Get the copied uri from the original mms
            SendReq sendReq = new SendReq();
            String subject = context.getString(R.string.forward_prefix);
            if (msg.subject != null) {
                subject += msg.subject;
            }
            sendReq.setSubject(new EncodedStringValue(subject));
            if (msg.slideshow != null) {
                // Without a slideshow the draft gets a subject but no body.
                sendReq.setBody(msg.slideshow.copyBody(context));
            }

            try {
                // copy the mms as a draft
                copiedUri = PduPersister.getPduPersister(storeId).persist(sendReq, Telephony.Mms.Drafts.CONTENT_URI);
            } catch (MmsException e) {
                Loger.e("MessageSendUtils", "Failed to copy message: " + msg.messageUri, e);
                Toast.makeText(context.getApplicationContext(),
                        R.string.cannot_save_message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The forwarded copy keeps the source message's dbSrc, replacing the 0 put by
            // newComposeIntent.
            intent.putExtra("dbSrc", msg.dbSrc);
            intent.putExtra("msg_uri", copiedUri);
            intent.putExtra("subject", subject);
        }
        // The forward screen is resolved by a class name built from the app's action prefix, not
        // by a class reference.
        intent.setClassName(context, AppConstants.actionPrefix + ".ui.ForwardMessageActivity");
        context.startActivity(intent);
    }

    /**
     * Requests 19 and 27 set identical extras: multi-select mode with return_numbers off, and the
     * shared "cache1" selection is cleared. Any other request opens single-select mode and seeds
     * the same selection with the given addresses plus mGroupNumbers. The request code is also the
     * code the result returns with.
     */
    public static void openContactPicker(AppCompatActivity activity, int request,
            String[] mGroupNumbers, List addresses) {
        int i;
        Intent intent = new Intent(activity, ContactsListActivity.class);
        if (request == 19) {
            intent.putExtra("return_numbers", false);
            intent.putExtra("remove_go_chat", true);
            intent.putExtra("remove_sms_recents_list", true);
            intent.putExtra("vcard_type", request);
            intent.putExtra("single_select_mode", false);
            SelectionManager.getInstance("cache" + (1)).clear();
        } else if (request == 27) {
            intent.putExtra("return_numbers", false);
            intent.putExtra("remove_go_chat", true);
            intent.putExtra("remove_sms_recents_list", true);
            intent.putExtra("vcard_type", request);
            intent.putExtra("single_select_mode", false);
            SelectionManager.getInstance("cache" + (1)).clear();
        } else {
            intent.putExtra("return_numbers", true);
            intent.putExtra("show_sina_weibo", true);
            intent.putExtra("single_select_mode", true);
            intent.putExtra("show_free_friend", false);
            intent.putExtra("show_coolsms_team", true);
            // Group numbers are appended to the caller's list, which is changed in place; a new
            // list is created only when addresses is null and there is at least one group number.
            // For example addresses [a] and group numbers [b, c] give [a, b, c].
            if (mGroupNumbers != null && mGroupNumbers.length > 0) {
                for (i = 0; i < mGroupNumbers.length; ++i) {
                    if (addresses == null) {
                        addresses = new ArrayList<String>();
                    }
                    addresses.add(mGroupNumbers[i]);
                }
            }
            // Receives null when addresses is null and mGroupNumbers has no entries.
            SelectionManager.getInstance("cache" + (1)).setNumbers(addresses);
        }
        activity.startActivityForResult(intent, request);
    }

    /**
     * A null model only logs a warning. Otherwise the viewer receives one-element lists holding
     * the URI string and the data source, starts at index 0, and returns with request code 156.
     */
    public static void startPictureViewer(AppCompatActivity activity, MediaModel mm) {
        if (mm == null) {
            Loger.w("MessageSendUtils", "Argument 'mm' is null on startPictureViewer(MediaModel)");
        } else {
            Intent zoomIntent = new Intent();
            zoomIntent.setClass(activity, PictureViewerActivity.class);
            final ArrayList<String> uris = new ArrayList<String>();
            uris.add(mm.getUri().toString());
            final ArrayList<Integer> dataSrcs = new ArrayList<Integer>();
            dataSrcs.add(mm.getDataSource());
            zoomIntent.putExtra("picture_fromtype", 5);
            zoomIntent.putExtra("go_curr_id", 0);
            zoomIntent.putExtra("picture_uri", uris);
            zoomIntent.putExtra("picture_data_src", dataSrcs);
            activity.startActivityForResult(zoomIntent, 156);
        }
    }

    /**
     * Fills size, MIME type, thumbnail id and paths in info for a file or content URI, leaving
     * fields as they were where nothing is found. When SmsCompat.useContentResolver() is true and
     * the path cannot be read directly, the content is copied to a local file described by the
     * resolver's display name, size and type; otherwise the file is read directly and a MediaStore
     * query then refines the values. Exceptions from either query are logged and swallowed, so
     * callers must treat every field as possibly unset.
     */
    public static void fillFileInfo(Context context, Uri uri, FileInfo info) {
        if (uri == null || info == null)
            return;
        
        boolean isContentUri = (null != uri.getScheme() && 0 != uri.getScheme().compareTo("file"))
        ? true : false;
        String path = uri.getPath();
        File f = new File(path);
        if (TextUtils.isEmpty(path) || null == f) {
            return;
        }
        Cursor cursor = null;

        if (SmsCompat.useContentResolver() && !f.canRead()) {
            // The file is not readable directly, copy it through the content resolver
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                // Requires exactly one row; otherwise info stays as passed in and the method still
                // returns.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
                    String name = CursorUtils.getString(cursor, MediaStore.Images.Media.DISPLAY_NAME);
                    int sizeIdx = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    int typeIdx = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                    if (sizeIdx >= 0) {
                        info.fileSize = cursor.getLong(sizeIdx);
                    }
                    if (typeIdx >= 0) {
                        info.mimeType = cursor.getString(typeIdx);
                    }
                    info.thumbnailId = 999999;
                    // Only the last segment of the display name names the copy, so "dir/pic.jpg"
                    // becomes "pic.jpg".
                    String filePath = FileUtils2.buildFilePath(lastPathSegment(name));

                    FileUtils2.copyUriToFile(context, uri, filePath);
                    // A missing or zero size column falls back to the size of the copied file.
                    if (info.fileSize == 0) {
                        info.fileSize = FileUtils2.getFileSize(filePath);
                    }
                    info.thumbnailPath = filePath;
                    info.fullFilePath = filePath;
                }
            } catch (Throwable e) {
                Loger.e("MessageSendUtils", "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The MediaStore lookup below is skipped on this branch.
            return;
        }

        // Readable regular files take their size and both paths from the file system first; the
        // query below may overwrite them.
        if (f.canRead() && f.isFile()) {
            info.fileSize = f.length();
            info.thumbnailPath = path;
            info.fullFilePath = path;
        }
        String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE, };
        String selection = null;
        String[] selectionArgs = null;
        // File URIs select their row by matching the DATA column against the path; a content URI
        // already names its row, so no selection is passed.
        if (!isContentUri) {
            selection = MediaStore.Images.Media.DATA + " = ?";
            selectionArgs = new String[] { path };
        }
        try {
            cursor = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
            // Accepts at most one row, so the loop body runs once; a larger result keeps the
            // file-system values set above.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() <= 1) {
                do {
                    info.thumbnailId = CursorUtils.getInt(cursor, MediaStore.Files.FileColumns._ID);
                    if (isContentUri) {
                        String dataPath = CursorUtils.getString(cursor,
                                MediaStore.Images.ImageColumns.DATA);
                        // An empty DATA column falls back to the URI's own path before it is
                        // normalized.
                        if (TextUtils.isEmpty(dataPath)) {
                            dataPath = path;
                        }
                        info.thumbnailPath = FileUtils2.normalizePath(dataPath);
                        info.fullFilePath = info.thumbnailPath;
                    } else {
                        info.thumbnailPath = path;
                        info.fullFilePath = path;
                    }
                    long size = CursorUtils.getLong(cursor,
                            MediaStore.Files.FileColumns.SIZE);
                    // A zero size from the cursor falls back to measuring the file at
                    // fullFilePath.
                    if (size == 0) {
                        size = FileUtils2.getFileSize(info.fullFilePath);
                    }
                    info.fileSize = size;
                    info.mimeType = CursorUtils.getString(cursor,
                            MediaStore.Files.FileColumns.MIME_TYPE);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Loger.e("MessageSendUtils", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the part after the last separator, e.g. "a/b/c.png" gives "c.png"; null stays null.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Fills a FileInfo from the URI, uses the given type when no MIME type was found, then picks
     * request code and view type from the resolved type: image gives 10 with view type 110, video
     * 157 with 120, audio 158 with 130, and anything else keeps 22 with 110. Extras from
     * inputIntent are copied last, so they replace same-named keys set here. A null URI or empty
     * type starts nothing.
     */
    public static void startMediaEditor(AppCompatActivity activity, Uri uri, String type, Intent inputIntent) {
        if (uri == null || TextUtils.isEmpty(type))
            return;
        int requestCode = 22;
        int viewType = 110;
        ArrayList<Bundle> infoList = new ArrayList<Bundle>();
        FileInfo info = new FileInfo();
        MessageIntents.fillFileInfo(activity, uri, info);
        if (TextUtils.isEmpty(info.mimeType)) {
            info.mimeType = type;
        }

        // The bundle is taken before the type is re-guessed, so the editor receives the MIME type
        // from fillFileInfo or the passed type, not the guess below.
        infoList.clear();
        infoList.add(info.toBundles());

        boolean isWildcardsMimeType = "*/*".equals(type);

        // Guess a better mime type from the file path
        String filePath = info.thumbnailPath;
        // Only a wildcard type is replaced by a guess from the thumbnail path.
        if (filePath != null && isWildcardsMimeType) {
            type = MimeTypes.getMimeType(filePath);
        }
        if (TextUtils.isEmpty(type)) {
            if (!isWildcardsMimeType || TextUtils.isEmpty(info.mimeType)) {
                type = "*/*";
            } else {
                type = info.mimeType;
            }
        }

        // Tested in the order image, video, audio; the contains check also matches the word
        // anywhere, so "application/x-image" counts as an image.
        if (type.startsWith("image/")
                || type.contains("image")) {
            requestCode = 10;

        } else if (type.startsWith("video/")
                || type.contains("video")) {
            requestCode = 157;
            viewType = 120;

        } else if (type.startsWith("audio/")
                || type.contains("audio")) {
            requestCode = 158;
            viewType = 130;
        }

        Intent intent = new Intent();
        intent.setClass(activity, ImageEditorForBigMms.class);
        intent.putParcelableArrayListExtra("info_arraylist", infoList);
        intent.putExtra("media_type", viewType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (inputIntent != null) {
            intent.putExtras(inputIntent);
        }
        activity.startActivityForResult(intent, requestCode);
    }

}
