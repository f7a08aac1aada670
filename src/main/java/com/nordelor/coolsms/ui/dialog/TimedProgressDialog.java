/*
 * Shows a CustomAlertDialog with a spinner and a text line in its custom slot. It also has a
 * polling loop: a Timer fires after 100 ms and posts message 0 to the handler. The handler
 * reschedules the timer while progressChecker reports not completed. dismiss() ends the loop by
 * dropping pending messages and cancelling the timer.
 */
package com.nordelor.coolsms.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ProgressChecker;

import java.util.Timer;
import java.util.TimerTask;

public class TimedProgressDialog extends CustomAlertDialog {

    private View progressView;
    /**
     * The handler is bound to the looper of the thread that builds the dialog; the Timer runs on
     * its own thread, so its task only posts here and never touches views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    if (!progressChecker.isCompleted()) {
                        // The loop continues only while the check is incomplete, rescheduling
                        // itself every 100 ms.
                        progressChecker.setCompleted(false);
                        scheduleStateCheck();
                    }
                    break;
            }
        }
    };
    private ProgressChecker progressChecker;
    private Timer timer;

    public TimedProgressDialog(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressView = inflater.inflate(R.layout.custom_dialog_progress, null, false);
        setCustomView(progressView);
    }

    public void setProgressText(String text) {
        TextView tv = (TextView) progressView.findViewById(R.id.progressText);
        tv.setText(text);

    }

    public TextView getProgressTextView() {
        return (TextView) progressView.findViewById(R.id.progressText);
    }

    public void hideProgressBar() {
        ProgressBar progress = (ProgressBar) progressView.findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pending messages are removed and the timer is cancelled and nulled, so no check runs
        // after the dialog closes. A cancelled Timer cannot schedule again, so the next schedule
        // creates a new one.
        handler.removeMessages(0);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void scheduleStateCheck() {
        if (timer == null) {
            timer = new Timer();
        }
        // Each call schedules one task, which posts message 0 after 100 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                message.what = 0;
                handler.sendMessage(message);
            }
        }, 100);
    }
}
