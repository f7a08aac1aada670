/*
 * Builds the app's dialogs from string resources or plain texts. The alert, edit and list-view
 * variants all go through the private show method, which sets title, message, custom view and up
 * to two buttons on a CustomAlertDialog. Resource ids pass through text, which maps 0 to null, and
 * show reads null as "leave this part out", so one path serves dialogs with or without a title,
 * message or second button. The list and progress factories return their dialogs without showing
 * them.
 */
package com.nordelor.coolsms.ui.uiutil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ListItemAdapter;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;

import java.util.List;

/**
 * The app's dialogs in the app's own dialog style (CustomAlertDialog): confirmations, messages,
 * text input, lists and progress. A null listener lets a button just close the dialog; a text
 * of 0 or null leaves that button out.
 */
public class DialogUtil {

    /**
     * Example: negativeRes 0 becomes null here, so the dialog gets only its positive button.
     */
    private static String text(Context context, int resId) {
        return resId != 0 ? context.getString(resId) : null;
    }

    /** Builds and shows a dialog; any of the texts may be null to leave that part out. */
    private static CustomAlertDialog show(Context context, CharSequence title, CharSequence message,
            View custom, String positive, DialogInterface.OnClickListener positiveListener,
            String negative, DialogInterface.OnClickListener negativeListener) {
        // A new dialog is built on each call; nothing is reused.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        // Without a title, the title area is hidden rather than left empty.
        if (title != null) {
            dialog.setTitle(title);
        } else {
            dialog.hideTitle();
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (custom != null) {
            dialog.setCustomView(custom);
        }
        // A button is added only when its text is non-null; its listener may still be null.
        if (positive != null) {
            dialog.setPositiveButton(positive, positiveListener);
        }
        if (negative != null) {
            dialog.setNegativeButton(negative, negativeListener);
        }
        // The dialog is not shown for an Activity that is finishing, but it is still built and
        // returned. This lets callers such as showConfirm attach listeners without a null check. A
        // non-Activity context always shows it.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    // ---- confirmations (OK / Cancel) ----

    public static void showConfirmDialog(Activity activity, int messageRes,
            DialogInterface.OnClickListener okListener) {
        // Fixed texts: the tip title and OK and Cancel buttons; Cancel has no listener.
        show(activity, activity.getString(R.string.tip), activity.getString(messageRes), null,
                activity.getString(R.string.ok), okListener, activity.getString(R.string.cancel), null);
    }

    public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, int titleRes, int messageRes,
            int positiveRes, int negativeRes) {
        // Any of the four resource ids may be 0 to leave that part out.
        show(activity, text(activity, titleRes), text(activity, messageRes), null,
                text(activity, positiveRes), okListener, text(activity, negativeRes), cancelListener);
    }

    /** A confirmation without a message: the title asks, the button says what happens. */
    /** Confirm dialog with a title and a composed message (iconRes 0: no icon). */
    public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, int iconRes, int titleRes, String message,
            int positiveRes, int negativeRes) {
        // The message is a ready string, so it can be composed at run time.
        show(activity, text(activity, titleRes), message, null, text(activity, positiveRes), okListener,
                text(activity, negativeRes), cancelListener);
    }

    public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String title, String positive) {
        // There is no message, and the second button always reads Cancel.
        show(activity, title, null, null, positive, okListener,
                activity.getString(R.string.cancel), cancelListener);
    }

    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String title, String message,
            String positive, String negative) {
        // Takes a plain Context, so it also works outside an Activity; any text may be null.
        show(context, title, message, null, positive, okListener, negative, cancelListener);
    }

    public static void showConfirm(Activity activity, int titleRes, int messageRes,
            DialogInterface.OnClickListener okListener) {
        // Like the first showConfirmDialog, but with a title resource that may be 0 to hide the
        // title.
        show(activity, text(activity, titleRes), text(activity, messageRes), null,
                activity.getString(R.string.ok), okListener, activity.getString(R.string.cancel), null);
    }

    /** One button only. */
    public static void showConfirm(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, int titleRes, int messageRes, int positiveRes) {
        // Only the positive button is added, so cancelListener has no button; it is bound to
        // cancelling instead.
        CustomAlertDialog dialog = show(activity, text(activity, titleRes), text(activity, messageRes),
                null, text(activity, positiveRes), okListener, null, null);
        if (cancelListener != null) {
            // A cancel reaches the listener as a click on BUTTON_NEGATIVE, so one listener can
            // handle both outcomes.
            dialog.setOnCancelListener(new CancelAdapter(cancelListener));
        }
    }

    public static void showConfirm(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String title, String message,
            String positive, String negative) {
        show(activity, title, message, null, positive, okListener, negative, cancelListener);
    }

    public static void showDeleteDialog(Activity activity, int titleRes, int messageRes,
            DialogInterface.OnClickListener deleteListener) {
        // The positive button reads Delete instead of OK.
        show(activity, text(activity, titleRes), text(activity, messageRes), null,
                activity.getString(R.string.delete), deleteListener, activity.getString(R.string.cancel), null);
    }

    // ---- dialogs with free texts or a custom view ----

    public static void showDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, int titleRes, int messageRes,
            int positiveRes, int negativeRes) {
        show(activity, text(activity, titleRes), text(activity, messageRes), null,
                text(activity, positiveRes), okListener, text(activity, negativeRes), cancelListener);
    }

    public static void showDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String title, CharSequence message,
            String positive, String negative) {
        show(activity, title, message, null, positive, okListener, negative, cancelListener);
    }

    /** A dialog around a view; iconRes is not shown by this dialog style. */
    public static void showDialog(Context context, View contents,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
            int iconRes, int titleRes, int positiveRes, int negativeRes) {
        // The view becomes the dialog body, and no message is set.
        show(context, text(context, titleRes), null, contents, text(context, positiveRes), okListener,
                text(context, negativeRes), cancelListener);
    }

    public static void showMessageDialog(Activity activity, DialogInterface.OnClickListener okListener,
            String title, CharSequence message, String positive) {
        // Single-button dialog, with no cancel listener attached.
        show(activity, title, message, null, positive, okListener, null, null);
    }

    public static void showMessageDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String title, CharSequence message,
            String positive, String negative) {
        show(activity, title, message, null, positive, okListener, negative, cancelListener);
    }

    public static void showInfoDialog(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, String title, String message, String positive) {
        // The same as showMessageDialog, plus an optional cancel listener bound as in showConfirm.
        CustomAlertDialog dialog = show(activity, title, message, null, positive, okListener, null, null);
        if (cancelListener != null) {
            dialog.setOnCancelListener(new CancelAdapter(cancelListener));
        }
    }

    /** A message with one OK button. */
    public static void showMessage(Activity activity, int messageRes) {
        // The OK button has no listener.
        show(activity, activity.getString(R.string.tip), activity.getString(messageRes), null,
                activity.getString(R.string.ok), null, null, null);
    }

    public static void showHint(Activity activity, int messageRes) {
        // showHint and showAlert(Activity, int) both show this same tip dialog.
        showMessage(activity, messageRes);
    }

    public static void showAlert(Activity activity, int messageRes) {
        showMessage(activity, messageRes);
    }

    public static void showAlert(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener, int iconRes, int titleRes, int messageRes,
            int positiveRes, int negativeRes) {
        // Resource-id variant of showDialog; 0 leaves a part out.
        show(activity, text(activity, titleRes), text(activity, messageRes), null,
                text(activity, positiveRes), okListener, text(activity, negativeRes), cancelListener);
    }

    // ---- text input: the edit box is R.id.mid_editbox of the dialog ----

    public static void showEditDialog(Activity activity, String title, String hint, String text,
            DialogInterface.OnClickListener okListener) {
        // Shows a hint in the box and no message above it.
        showEdit(activity, title, null, hint, text, okListener);
    }

    public static void showInputDialog(Activity activity, String title, String message, String text,
            DialogInterface.OnClickListener okListener) {
        // Shows a message above the box and no hint.
        showEdit(activity, title, message, null, text, okListener);
    }

    private static void showEdit(Activity activity, String title, String message, String hint,
            String text, DialogInterface.OnClickListener okListener) {
        // Inflated without a parent, because show attaches it as the dialog's custom view.
        View view = View.inflate(activity, R.layout.normal_one_mid_editbox, null);
        EditText edit = (EditText) view.findViewById(R.id.mid_editbox);
        if (hint != null) {
            edit.setHint(hint);
        }
        if (text != null) {
            edit.setText(text);
            // Moves the cursor after the prefilled text, so typing continues at its end.
            edit.setSelection(text.length());
        }
        // okListener is not given the typed text; it has to read it from the edit box.
        show(activity, title, message, view, activity.getString(R.string.ok), okListener,
                activity.getString(R.string.cancel), null);
    }

    // ---- lists ----

    /** A list of the strings of arrayRes, each shown in itemRes, in the ListView of layoutRes. */
    public static CustomListDialog createListDialog(Activity activity,
            AdapterView.OnItemClickListener listener, int arrayRes, int layoutRes, int itemRes,
            String title) {
        // The array is read as CharSequence, so styled strings keep their spans.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, itemRes,
                activity.getResources().getTextArray(arrayRes));
        CustomListDialog dialog = new CustomListDialog(activity, layoutRes, adapter);
        if (title != null) {
            dialog.setTitle(title);
        } else {
            dialog.hideTitle();
        }
        // The dialog is returned unshown; the caller shows it, and listener handles item clicks.
        dialog.setOnItemClickListener(listener);
        return dialog;
    }

    public static void showListDialog(Context context, List items, int itemLayout, String[] fields,
            int[] viewIds, int titleRes, int positiveRes, DialogInterface.OnClickListener okListener,
            int negativeRes, DialogInterface.OnClickListener cancelListener) {
        // Single-choice form: no choice mode is set and no check boxes are drawn.
        showListDialog(context, items, itemLayout, fields, viewIds, titleRes, positiveRes, okListener,
                negativeRes, cancelListener, false);
    }

    /** The list is R.id.listview of the dialog; with multipleChoice its rows can be checked. */
    public static void showListDialog(Context context, List items, int itemLayout, String[] fields,
            int[] viewIds, int titleRes, int positiveRes, DialogInterface.OnClickListener okListener,
            int negativeRes, DialogInterface.OnClickListener cancelListener, boolean multipleChoice) {
        View view = View.inflate(context, R.layout.dialog_list_view, null);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        if (multipleChoice) {
            // Choice mode is set before the adapter is attached. The checked rows can later be
            // read from the list's checked positions, as ListSelection.getCheckedIds does.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        ListItemAdapter adapter = new ListItemAdapter(context, listView, items, itemLayout, fields, viewIds);
        if (multipleChoice) {
            adapter.setShowCheckBox(true);
        }
        listView.setAdapter(adapter);
        // There is no message; the inflated list layout is the dialog body.
        show(context, text(context, titleRes), null, view, text(context, positiveRes), okListener,
                text(context, negativeRes), cancelListener);
    }

    // ---- progress ----

    public static Dialog createProgressDialog(Activity activity, int messageRes) {
        TimedProgressDialog dialog = new TimedProgressDialog(activity);
        dialog.hideTitle();
        dialog.setProgressText(activity.getString(messageRes));
        // Not cancelable, so the back key does not dismiss it; the caller must show and dismiss
        // it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Turns a cancel into a negative click for callers that pass only OnClickListeners.
     */
    private static class CancelAdapter implements DialogInterface.OnCancelListener {
        private final DialogInterface.OnClickListener listener;

        CancelAdapter(DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Passes the cancelled dialog on, with BUTTON_NEGATIVE as the which argument.
            listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
