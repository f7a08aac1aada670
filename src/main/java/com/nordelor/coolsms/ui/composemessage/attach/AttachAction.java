/*
 * Defines the two steps of a compose-screen attachment action: toAttach starts something from an
 * activity, and attached later handles the returned Intent for the working message.
 */
package com.nordelor.coolsms.ui.composemessage.attach;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

abstract class AttachAction {
    /**
     * Prefixes of the external video and image content URIs; PickMediaAction's attachUri matches a
     * wildcard type against them by string prefix.
     */
    public static final String videoUri = MediaStore.Video.Media.getContentUri("external").toString();
    public static final String imageUri = MediaStore.Images.Media.getContentUri("external").toString();

    abstract void toAttach(AppCompatActivity activity);

    abstract void attached(ComposeMessageActivity messageActivity, WorkingMessage message, Intent data);
}
