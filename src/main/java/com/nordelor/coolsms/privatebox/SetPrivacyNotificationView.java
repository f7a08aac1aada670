/*
 * Builds a vertical panel that shows the title and content strings saved under the private-box
 * preference keys, along with an icon picked from the private-box icon preference. The stored
 * strings are loaded once into hiddenTitle and hiddenContent and copied onto two pairs of text
 * views. Tapping the title or content row opens an edit dialog prefilled with the cached string.
 * On OK, the new text is applied only when the host activity is a ChangePrivacyStatusBarActivity.
 * In that case both text views of the pair are updated, the activity is asked to store the text,
 * and the cached field is replaced so the next dialog opens with it.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.util.AppUtil;

public class SetPrivacyNotificationView extends LinearLayout {

    public static final String SHOW_CANCEL = "show_cancel";
    public static final String SHOW_CONFIRM = "show_confirm";
    public static final String SHOW_PREV = "show_prev";
    public static final String SHOW_NEXT = "show_next";

    private Activity activity;

    private View titleContainer;
    private View contentContainer;

    private TextView titleLabel;
    private TextView contentLabel;

    private TextView firstTitleLabel;
    private TextView secondTitleLabel;

    private ImageView iconView;

    private TextView titleValue;
    private TextView contentValue;

    private String hiddenTitle;
    private String hiddenContent;

    public SetPrivacyNotificationView(Activity context, Bundle savedState) {
        super(context);
        this.activity = context;
        init(savedState);
    }

    /**
     * setupViews must run first because it looks up firstTitleLabel and secondTitleLabel, which
     * setTitleLabels writes to.
     */
    private void init(Bundle savedState) {
        setupViews();
        setTitleLabels();
    }

    /**
     * Hides the soft keyboard from the windows of both value views, skipping either one that is
     * null, and ignores any exception thrown while doing so.
     */
    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (titleValue != null)
                imm.hideSoftInputFromWindow(titleValue.getWindowToken(), 0);
            if (contentValue != null)
                imm.hideSoftInputFromWindow(contentValue.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    private void setupViews() {
        // attachToRoot is true, so the layout's children become children of this view, and the
        // findViewById calls below search them.
        LayoutInflater.from(activity).inflate(R.layout.set_privacy_notify_view, this, true);

        setOrientation(LinearLayout.VERTICAL);

        iconView = (ImageView) findViewById(R.id.pic);
        titleLabel = (TextView) findViewById(R.id.tv1);
        contentLabel = (TextView) findViewById(R.id.tv2);
        titleContainer = findViewById(R.id.title);
        contentContainer = findViewById(R.id.content);

        // Passing hidden=true means a "default" setting shows the lock drawable; any other setting
        // falls back to the messaging default icon.
        int iconId = resolveIconRes(getIconSetting(activity), true);
        iconView.setImageResource(iconId);

        hiddenTitle = loadHiddenTitle();
        hiddenContent = loadHiddenContent();

        titleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is opened with the small edit layout for the title. The OK listener
                // runs later on a click, by which time setupViews has finished, so titleValue is
                // already assigned.
                showEditDialog(activity, activity.getString(R.string.private_pro_notify_title1), hiddenTitle,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's own view tree is searched because the edit box
                                // lives in the inflated custom view, not in this panel.
                                EditText editbox = (EditText) ((CustomAlertDialog) dialog)
                                        .findViewById(R.id.mid_editbox);
                                String title = editbox.getText().toString();
                                // If the host is any other activity, the typed text is dropped and
                                // nothing on screen or in storage changes.
                                if (activity instanceof ChangePrivacyStatusBarActivity) {
                                    titleLabel.setText(title);
                                    titleValue.setText(title);

                                    ((ChangePrivacyStatusBarActivity) activity).storeTitle(title);

                                    hiddenTitle = title;
                                }

                            }
                        }, false);
                // Logged as soon as the dialog is shown, so the event counts taps on the row, not
                // confirmed edits.
                StatisticsUploader.logEvent("pb_status_bar_title", null);
            }
        });

        contentContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same flow as the title row, but with big=true, which selects the larger edit
                // layout for the content text.
                showEditDialog(activity, activity.getString(R.string.private_pro_notify_title2), hiddenContent,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText editbox = (EditText) ((CustomAlertDialog) dialog)
                                        .findViewById(R.id.mid_editbox);
                                String content = editbox.getText().toString();
                                if (activity instanceof ChangePrivacyStatusBarActivity) {
                                    contentLabel.setText(content);
                                    contentValue.setText(content);

                                    ((ChangePrivacyStatusBarActivity) activity).storeContent(content);

                                    hiddenContent = content;
                                }
                            }
                        }, true);
                StatisticsUploader.logEvent("pb_status_bar_content", null);
            }
        });
        firstTitleLabel = (TextView) findViewById(R.id.title1);
        titleValue = (TextView) findViewById(R.id.text1);
        secondTitleLabel = (TextView) findViewById(R.id.title2);
        contentValue = (TextView) findViewById(R.id.text2);

        // Both pairs start from the values loaded from preferences, or from the string-resource
        // defaults when no value is saved.
        titleValue.setText(hiddenTitle);
        contentValue.setText(hiddenContent);
        titleLabel.setText(hiddenTitle);
        contentLabel.setText(hiddenContent);
    }

    /**
     * big selects between the two edit-box layouts. When text is null, the edit box is never
     * looked up, so it gets no prefill, focus or keyboard.
     */
    private void showEditDialog(Activity activity, String title, String text, DialogInterface.OnClickListener listener,
                                boolean big) {
        CustomAlertDialog dialog = new CustomAlertDialog(activity);
        dialog.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = null;
        if (big) {
            contentView = inflater.inflate(R.layout.normal_one_mid_editbox_32_2, null);
        } else {
            contentView = inflater.inflate(R.layout.normal_one_mid_editbox_32, null);
        }
        EditText editbox = null;
        if (text != null) {
            editbox = (EditText) contentView.findViewById(R.id.mid_editbox);
            editbox.setText(text);
            // Places the cursor after the last character, so typing appends to the existing text.
            editbox.setSelection(text.length());
        }
        dialog.setCustomView(contentView);
        dialog.setPositiveButton(activity.getString(R.string.ok), listener);
        dialog.setNegativeButton(activity.getString(R.string.cancel), null);

        dialog.show();
        // Focus and keyboard are requested only after show(), once the edit box is part of the
        // dialog's displayed window.
        if (editbox != null) {
            editbox.requestFocus();
            AppUtil.showKeyboard(activity, editbox);
        }
    }

    private String loadHiddenTitle() {
        // Returns the string resource default when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_key_private_box_hidden_title",
                activity.getString(R.string.def_privacy_notify_title));
    }

    private String loadHiddenContent() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_key_private_box_hidden_content",
                activity.getString(R.string.def_privacy_notify_content));
    }

    private void setTitleLabels() {
        firstTitleLabel.setText(R.string.private_pro_notify_title1);
        secondTitleLabel.setText(R.string.private_pro_notify_title2);
    }

    private String getIconSetting(Context context) {
        // Returns "default" when no icon has been chosen.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_private_box_icon", "default");
    }

    /**
     * Starts from the messaging default icon and replaces it only for the combination hidden=true
     * with setting "default". For example, ("default", true) gives the lock drawable, while
     * ("default", false), any other string, or null each give the messaging default icon.
     */
    private int resolveIconRes(String setting, boolean hidden) {
        int result = MessagingNotification.getDefaultIcon();
        if (setting != null) {
            if (hidden) {
                if (setting.equals("default")) {
                    result = R.drawable.state_notify_msg_lock;
                }
            } else {
                if (setting.equals("default")) {
                    result = MessagingNotification.getDefaultIcon();
                }
            }
        }
        return result;
    }
}
