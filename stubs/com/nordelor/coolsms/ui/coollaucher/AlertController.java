// Stand-in: replaces the platform's hidden alert controller (com.android.internal.app.AlertController) for the chooser clone.
package com.nordelor.coolsms.ui.coollaucher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lays out an alert: a title, then a message, a custom view or a list.
 */
public class AlertController {

    public static class AlertParams {
        public final Context mContext;
        public CharSequence mTitle;
        public CharSequence mMessage;
        public View mView;
        public ListAdapter mAdapter;

        public AlertParams(Context context) {
            mContext = context;
        }

        /** Builds the alert's content from the parameters. */
        public View createContent() {
            int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextSize(20);
                title.setPadding(padding, padding, padding, padding / 2);
                root.addView(title);
            }
            if (mMessage != null) {
                TextView message = new TextView(mContext);
                message.setText(mMessage);
                message.setPadding(padding, padding / 2, padding, padding);
                root.addView(message);
            }
            // Here a custom view hides the list; the platform controller puts a custom view in its
            // own panel, apart from the list.
            if (mView != null) {
                root.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (mAdapter != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mAdapter);
                root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return root;
        }
    }
}
