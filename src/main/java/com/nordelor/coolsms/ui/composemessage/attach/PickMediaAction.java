/*
 * Opens the in-app media selector and adds the picked items to the working message. toAttach
 * starts MediaSelectActivity, and attached reads the list of Bundles it returns. An empty list
 * removes the current attachment. Otherwise the shared limit type is switched and the subject
 * editor shown. A single item is attached at once on the calling thread. Several items are capped
 * so the slideshow holds at most ten and are attached on a background thread, with a dialog that
 * appears only if the work takes over a second.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.activity.MediaSelectActivity;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

import java.io.File;
import java.util.ArrayList;

class PickMediaAction extends AttachAction {
    @Override
    void toAttach(AppCompatActivity activity) {
        startMediaPicker(activity);
    }

    @Override
    void attached(ComposeMessageActivity activity, WorkingMessage workingMessage, Intent data) {
        handleResult(activity, workingMessage, data);
    }

    private void startMediaPicker(AppCompatActivity context) {
        Intent intent = new Intent();
        // MediaSelectActivity reads the media_type extra; RecordAudioAction opens the same
        // activity with 120 instead.
        intent.putExtra("media_type", 110);
        intent.setClass(context, MediaSelectActivity.class);
        // Request code 10 equals this action's key in AttachDispatcher.
        context.startActivityForResult(intent, 10);
    }

    private void handleResult(ComposeMessageActivity activity, final WorkingMessage workingMessage, Intent data) {
        Uri uri;
        if (data != null) {
            // Each entry must be a Bundle, because it is cast and read by FileInfo below.
            final ArrayList<Parcelable> list = data.getParcelableArrayListExtra("result_arraylist");
            // An empty selection clears the existing attachment rather than leaving the old one in
            // place.
            if (list.isEmpty()) {
                if (workingMessage != null && workingMessage.hasAttachment()) {
                    workingMessage.removeAttachment();
                }
            } else {
                // Writes the static limit type kept on ComposeMessageActivity; ToggleSubjectAction
                // and RecordAudioAction read the same field.
                ComposeMessageActivity.limitType = 16385;
                activity.showSubjectEditor(true);
                int totalNum;
                if (list.size() == 1) {
                    Bundle bundle = (Bundle) list.get(0);
                    FileInfo fileInfo = new FileInfo(bundle);
                    // An item without a thumbnailPath has no file to build a URI from, so the
                    // existing attachment is removed instead.
                    if (TextUtils.isEmpty(fileInfo.thumbnailPath)) {
                        if (workingMessage != null) {
                            workingMessage.removeAttachment();
                        }
                    } else {
                        uri = Uri.fromFile(new File(fileInfo.thumbnailPath));
                        // The single item goes through the message handler with deleteAfterAttach
                        // false, while the batch path below passes true through attachUri.
                        workingMessage.addAttachment(activity.getComposeMessageBottomPanel().getMessageHandler(), uri, false);
                    }
                } else {
                    SlideshowModel slide = workingMessage.getSlideshow();
                    if (slide != null) {
                        totalNum = slide.size();
                    } else {
                        totalNum = 0;
                    }
                    int insertNum = list.size();
                    // At most 10 attachments in total
                    if (insertNum + totalNum > 10) {
                        // Example: with 7 slides already present and 5 picked, 5 + 7 > 10, so
                        // insertNum becomes min(3, 5) = 3 and the toast reports 10 and 3.
                        insertNum = Math.min(10 - totalNum, insertNum);
                        Toast.makeText(activity, activity.getString(R.string.too_many_attachments, new Object[]{"10", insertNum + ""}), Toast.LENGTH_LONG).show();
                    }
                    AlertDialog showDialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.adding_attachments_title).setMessage(R.string.adding_attachments).create();
                    final AlertDialog dialog = showDialog;
                    final Runnable showDialogTask = new Runnable() {
                        public void run() {
                            dialog.show();
                        }
                    };
                    // The dialog is posted with a one-second delay, so a batch that finishes
                    // sooner removes the task before the dialog ever appears.
                    activity.getComposeMessageBottomPanel().getMessageHandler().postDelayed(showDialogTask, 1000L);
                    // Final copies let the anonymous thread below capture these values.
                    final int i2 = insertNum;
                    final ComposeMessageActivity activity2 = activity;
                    final AlertDialog dialog2 = showDialog;
                    final WorkingMessage workingMessage2 = workingMessage;
                    final ArrayList<Parcelable> arrayList2 = list;
                    // Attaching runs off the UI thread, and only the first insertNum entries are
                    // read, which is where the cap above takes effect.
                    new Thread(new Runnable() {
                        public void run() {
                            for (int i = 0; i < i2; i++) {
                                Uri uri;
                                Bundle bundle = (Bundle) arrayList2.get(i);
                                FileInfo fileInfo = new FileInfo(bundle);
                                if (TextUtils.isEmpty(fileInfo.thumbnailPath)) {
                                    if (workingMessage2 != null) {
                                        workingMessage2.removeAttachment();
                                    }
                                    // Stops at the first entry without a path
                                    break;
                                } else {
                                    uri = Uri.fromFile(new File(fileInfo.thumbnailPath));
                                    attachUri(activity2, workingMessage2, "image/*", uri, true);
                                }
                            }
                            // Removes the pending show task, then dismisses the dialog in case it
                            // already appeared; both steps run after a break as well.
                            activity2.getComposeMessageBottomPanel().getMessageHandler().removeCallbacks(showDialogTask);
                            dialog2.dismiss();
                        }
                    }, "handleSendIntentThread").start();
                }
            }
        }
    }

    private void attachUri(ComposeMessageActivity activity, WorkingMessage workingMessage, String type, Uri uri, boolean deleteAfterAttach) {
        if (type != null && uri != null) {
            boolean wildcard = "*/*".equals(type);
            if (type.startsWith("image/") || (wildcard && uri.toString().startsWith(imageUri))) {
                workingMessage.addAttachment(activity.getComposeMessageBottomPanel().getMessageHandler(), uri, deleteAfterAttach);
            } else if (type.startsWith("video/") || (wildcard && uri.toString().startsWith(videoUri))) {
                workingMessage.addAttachment(uri, deleteAfterAttach);
            }
        }
    }
}
