/*
 * Runs the two-step rating prompt: an "enjoying the app?" dialog and, after a yes, a dialog that
 * sends the user to the store page. Each step logs an analytics event and updates GuidePrefs,
 * which shouldShowGuide reads to decide whether the prompt may appear again. A no in the first
 * step leads to the feedback screen, and a refusal or cancel in either step records the time.
 */
package com.nordelor.coolsms.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.FeedbackActivity;
import com.nordelor.coolsms.util.DialogUtils;

public class RateGuideDialog {

    public void showEnjoyDialog(final Context context) {
        StatisticsUploader.logEvent("comment_dialog_show", "");
        // The count rises as soon as the dialog shows, so any later appearance is the second and
        // last.
        GuidePrefs.incrementShowCount();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.guide_enjoy_dialog, null,  false);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        View mNo = v.findViewById(R.id.guide_enjoy_no);
        mNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUploader.logEvent("comment_dialog_unlike", "");
                // Two more increments put the count at 2 or more, so shouldShowGuide never offers
                // the guide again after a no; for example, a count of 1 after showing becomes 3.
                GuidePrefs.incrementShowCount();
                GuidePrefs.incrementShowCount();
                dialog.dismiss();
                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.putExtra("feedback_type", 1);
                context.startActivity(intent);
            }
        });
        View mYes = v.findViewById(R.id.guide_enjoy_yes);
        mYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUploader.logEvent("comment_dialog_like", "");
                dialog.dismiss();
                showRateDialog(context);
            }
        });
        // Only a cancel, such as Back, fires this. dismiss() calls from the buttons do not, so
        // they record nothing here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GuidePrefs.recordCancelTime();
            }
        });
        dialog.show();
    }

    private void showRateDialog(final Context context) {
        StatisticsUploader.logEvent("rate_dialog_show", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.guide_rate_dialog, null,  false);
        builder.setView(v);
        // Declining records the refusal time, which allows one more prompt after 2 days if the
        // count is still 1.
        builder.setNegativeButton(R.string.guide_rate_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatisticsUploader.logEvent("rate_dialog_no", "");
                GuidePrefs.recordCancelTime();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.guide_rate_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatisticsUploader.logEvent("rate_dialog_ok", "");
                dialog.dismiss();
                // Marking the app as rated makes shouldShowGuide return false from then on.
                GuidePrefs.markRatedOnStore();
                DialogUtils.openMarketPage(context);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GuidePrefs.recordCancelTime();
            }
        });
        dialog.show();
    }
}
