/*
 * Turns a long press on a message row into multi-select mode on the compose screen. The activity
 * moves the adapter's cursor to the pressed row. The press is consumed only when that row exists
 * and the activity's mCurState is 2001. In any other case false is returned, so the default
 * long-press handling runs. All selection state (check count, mark-all flag, group message, bars
 * and checkboxes) lives in the activity, and this listener changes it directly.
 */
package com.nordelor.coolsms.ui.composemessage.item;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageListAdapter;

public class MessageItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private MessageListAdapter adapter;
    private ComposeMessageActivity activity;

    public MessageItemLongClickListener(MessageListAdapter adapter, ComposeMessageActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        if (adapter == null) {
            return false;
        }
        Cursor cursor = adapter.getCursor();
        if (cursor == null) {
            return false;
        }

        // moveCursorToRealPosition picks the row. A negative position afterwards means no row
        // matched, so the press is not consumed.
        activity.moveCursorToRealPosition(cursor);
        if (cursor.getPosition() >= 0) {
            if (activity.mCurState != 2001) {
                return false;
            }

            activity.hideSubject();
            StatisticsUploader.logSimpleEvent("conver_long");

            activity.setTopSelectViewVisible(true);
            activity.initButtonBar();

            if (MmsConfig.notifyOnReceive) {
                if (activity.isMultiRecipients()) {
                    activity.mGroupMessage = activity.getGroupMessageManager().getGroup(cursor.getPosition());
                }
            }

            activity.mTitleView.setVisibility(View.GONE);

            activity.setCheckBoxShow(View.VISIBLE);

            // Mark-all is recomputed against the current row total: 5 checked of 5 rows sets it
            // true, and 4 of 5 clears it.
            int count = adapter.getCount();
            if (activity.mCheckedItemCount == count) {
                activity.isMarkAll = true;
            } else {
                activity.isMarkAll = false;
            }

            activity.getMsgListView().markSelectOne(view);

            if (activity.getIntent() != null && activity.getIntent().getBooleanExtra("search", false)) {
                adapter.updateVisibleCount();
            }

            activity.setButtomViewVisible(1);

            // The tip shows only while the preference flag is unset, and the flag is written right
            // after. It is also skipped when the menu item is absent or locked.
            if (!activity.getDefaultSharePreference().getBoolean("pref_key_is_first_long_click_message", false)
                    && activity.getMenuMsgItem() != null && !activity.getMenuMsgItem().isLocked()) {
                Toast.makeText(activity, R.string.long_click_message_tip,
                        Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = activity.getDefaultSharePreference().edit();
                editor.putBoolean("pref_key_is_first_long_click_message", true);
                editor.commit();
            }
            return true;
        }

        return false;
    }
}
