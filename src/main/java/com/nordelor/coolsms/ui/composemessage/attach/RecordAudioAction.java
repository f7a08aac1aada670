/*
 * Opens MediaSelectActivity in its recording mode and attaches the file it returns. attached goes
 * on only when the result Intent carries a data URI. saveRecording then swaps the temporary scrap
 * URI for a renamed file when the result points at it, and copies the mms_type extra into the
 * shared limit type. It shows or hides the subject to match and adds the URI to the working
 * message without deleting it afterwards.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.bigmms.media.activity.MediaSelectActivity;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.google.android.mms.TempFileProvider;

import java.io.File;

class RecordAudioAction extends AttachAction {
    @Override
    void toAttach(AppCompatActivity activity) {
        startRecording(activity);
    }

    private void startRecording(AppCompatActivity context) {
        Intent it = new Intent();
        // Same selector as PickMediaAction, but with media_type 120 and a key_from extra naming
        // the caller.
        it.putExtra("media_type", 120);
        it.setClass(context, MediaSelectActivity.class);
        it.putExtra("key_from", "composeMessage");
        // Request code 12 equals this action's key in AttachDispatcher.
        context.startActivityForResult(it, 12);
    }

    @Override
    void attached(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        handleRecordResult(activity, workingMessage, data);
    }

    private void handleRecordResult(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        if (data != null && data.getData() != null) {
            String filePath = data.getData().getPath();
            FileInfo fileInfo = new FileInfo();
            fileInfo.thumbnailPath = filePath;
            fileInfo.fullFilePath = filePath;
            fileInfo.uri = data.getData().toString();
            File f = new File(filePath);
            if (f != null && f.exists() && f.isFile()) {
                fileInfo.fileSize = f.length();
            }
            saveRecording(activity, workingMessage, data);
        }
    }

    private void saveRecording(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        Uri copyUri;
        if (data == null || data.getData() == null) {
            // With no data URI, the scrap file is renamed with a .3gp extension and the current
            // millisecond time as its name, and its thumbnail is cached.
            copyUri = TempFileProvider.renameScrapFile(".3gp", "" + System.currentTimeMillis(), activity);
            MmsApp.getMmsApp().getThumbnailManager().cacheThumbnail(copyUri);
        } else {
            copyUri = data.getData();
            // Compared case-insensitively with the scrap content URI; only that exact URI is
            // renamed, and any other URI is attached as returned.
            if (copyUri.toString().equalsIgnoreCase(TempFileProvider.SCRAP_CONTENT_URI.toString())) {
                copyUri = TempFileProvider.renameScrapFile(".3gp", "" + System.currentTimeMillis(), activity);
                MmsApp.getMmsApp().getThumbnailManager().cacheThumbnail(copyUri);
            }
        }
        if (data != null) {
            // Keeps the current limit type when the extra is absent; the value 16386 hides the
            // subject, the same value for which ToggleSubjectAction does nothing.
            ComposeMessageActivity.limitType = data.getIntExtra("mms_type", ComposeMessageActivity.limitType);
            if (ComposeMessageActivity.limitType == 16386) {
                activity.hideSubject();
            } else {
                activity.showSubjectEditor(true);
            }
        }
        workingMessage.addAttachment(copyUri, false);
    }
}
