package com.nordelor.coolsms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nordelor.coolsms.R;

/**
 * Dialogs of the conversation screen.
 */
public class ComposeUtils {

    private ComposeUtils() {
    }

    /** Asks whether the unsent message may be thrown away; discardListener runs on "Discard". */
    public static void confirmDiscardDraft(Context context, DialogInterface.OnClickListener discardListener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.discard_message)
                .setMessage(R.string.discard_message_reason)
                .setPositiveButton(R.string.discard, discardListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
