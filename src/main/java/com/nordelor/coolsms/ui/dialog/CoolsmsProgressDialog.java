/*
 * Shows a full-screen, non-cancelable dialog with a title, an optional message, an optional
 * progress bar with percentage text and an optional OK button. The message and progress parts
 * start hidden; setProgress with a nonzero max reveals them, and setMessageVisibility reveals the
 * message panel. show() hides the button row unless setOkButton was called first.
 */
package com.nordelor.coolsms.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordelor.coolsms.R;

public class CoolsmsProgressDialog extends Dialog {

    private View titlePanel;
    private View messagePanel;
    private View customPanel;
    private View buttonPanel;
    private TextView stateText;
    private ProgressBar progressBar;

    private Button okButton;
    private Button negativeButton;

    /**
     * When true, an OK tap closes the dialog after the listener runs; setDismissOnOk changes it.
     */
    private boolean dismissOnOk = true;
    private boolean keepOpenFlag = true;
    public View contentView;


    public CoolsmsProgressDialog(Context context) {
        super(context, R.style.CustomDialog);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.coolsms_progress_dialog_layout, null, false);
        setContentView(contentView);

        Window win = getWindow();
        WindowManager.LayoutParams attributes = win.getAttributes();
        attributes.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        win.setAttributes(attributes);

        // Not cancelable, so Back and outside taps do not close it; only the code or the OK button
        // can.
        setCancelable(false);
        initViews();

    }

    private void initViews() {
        //初始化Title，message,等几个Panel
        titlePanel = contentView.findViewById(R.id.coolsms_progress_top_panel);
        messagePanel = contentView.findViewById(R.id.coolsms_progress_message_panel);
        customPanel = contentView.findViewById(R.id.coolsms_progress_customPanel);
        buttonPanel = contentView.findViewById(R.id.coolsms_progress_button_panel);

        //初始化几个对象
        progressBar = (ProgressBar) messagePanel.findViewById(R.id.coolsms_progressbar_Horizontal);
        stateText = (TextView) messagePanel.findViewById(R.id.coolsms_progress_bar_state);

        //加一些初始化化规则
        progressBar.setVisibility(View.GONE);
        stateText.setVisibility(View.GONE);
        messagePanel.setVisibility(View.GONE);
        customPanel.setVisibility(View.GONE);

    }

    public void setTitleText(String text) {
        TextView title = (TextView) titlePanel.findViewById(R.id.coolsms_progress_dialog_title);
        title.setText(text);
    }

    /**
     * Has no effect until setOkButton has been called, and only the three View visibility
     * constants are applied, to both the bar and its text.
     */
    public void setProgressVisibility(int visibility) {
        if (progressBar != null && okButton != null) {
            switch (visibility) {
                case View.VISIBLE:
                case View.GONE:
                case View.INVISIBLE:
                    progressBar.setVisibility(visibility);
                    stateText.setVisibility(visibility);
                default:
                    break;
            }
        }
    }

    public void setProgress(int max, int progress) {
        if (progressBar != null) {
            // A max of 0 hides the bar and text instead, which also keeps the percentage below
            // from dividing by zero.
            if (max != 0) {
                messagePanel.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                stateText.setVisibility(View.VISIBLE);
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                // The percentage is truncated, not rounded. For example, progress 3 of max 8 gives
                // 37.5, shown as "37%   3/8".
                String stateString = (int) ((float) progress / (float) max * 100) + "%" + "   " + progress + "/" + max;
                stateText.setText(stateString);
            } else {
                progressBar.setVisibility(View.GONE);
                stateText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The listener runs before the dismiss. A tap closes the dialog unless setDismissOnOk(false)
     * was called.
     */
    public void setOkButton(String text, final DialogInterface.OnClickListener listener) {
        okButton = (Button) buttonPanel.findViewById(R.id.btn_coolsms_progress_ok);
        okButton.setVisibility(View.VISIBLE);
        okButton.setText(text);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(CoolsmsProgressDialog.this, DialogInterface.BUTTON_POSITIVE);
                if (dismissOnOk) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Returns null until setOkButton has been called.
     */
    public Button getOkButton() {
        if (okButton != null) {
            return okButton;
        } else {
            return null;
        }
    }

    @Override
    public void show() {
        // negativeButton is never assigned in this class, so the button row is shown only when
        // setOkButton ran before show().
        if ((negativeButton == null && okButton == null)) {
            buttonPanel.setVisibility(View.GONE);
        }

        super.show();
    }

    public void setOkEnabled(boolean enable) {
        if (okButton != null) {
            okButton.setEnabled(enable);
        }
    }

    public void setMessageVisibility(int visibility) {
        if (messagePanel != null) {
            // Always makes the message panel visible; the visibility argument applies only to the
            // message text inside it.
            messagePanel.setVisibility(View.VISIBLE);
            TextView message = (TextView) messagePanel.findViewById(R.id.coolsms_progress_message);
            message.setVisibility(visibility);
        }
    }

    public void setMessage(String text) {
        // This does not reveal the message panel, which starts hidden; setMessageVisibility or
        // setProgress with a nonzero max must also run.
        TextView message = (TextView) messagePanel.findViewById(R.id.coolsms_progress_message);
        message.setText(text);
    }

    /** Starts the bar at 0 of max; 0 hides it. */
    public void setProgressMax(int max) {
        setProgress(max, 0);
    }

    public void setDismissOnOk(boolean dismissOnOk) {
        this.dismissOnOk = dismissOnOk;
    }
}
