/*
 * Shows intercepted SMS messages in a list, with a batch mode for deleting or restoring the
 * selected rows. onStart asks SmsInterceptionWorkHandler for the intercepted messages, and its
 * onQueryResult hands the cursor to SmsInterceptCursorAdapter through updateCursor. A long press
 * enters batch mode, which shows check boxes, the bottom bar and the select-all top bar. Delete
 * runs through the work handler's onDeleteComplete, and restore runs through
 * SmsInterceptionManager, which signals the inner handler. Both end by dismissing the progress
 * dialog, re-querying and leaving batch mode. Batch mode is not kept in a field: it is read from
 * the list's choice mode.
 */
package com.nordelor.coolsms.ui.intercept;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinListActivity;
import com.nordelor.coolsms.smsinterception.SmsInterceptionHandler;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.smsinterception.lv.ListViewForClickEvent;
import com.nordelor.coolsms.tag.TagHolder;
import com.nordelor.coolsms.ui.MessageDisplayActivity;
import com.nordelor.coolsms.ui.MessageItem;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;
import com.nordelor.coolsms.ui.uiutil.ListSelection;
import com.nordelor.coolsms.util.ContactAddHelper;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;

public class SmsInterceptActivity extends BasicSkinListActivity {
    /**
     * The tokens let onQueryResult and onDeleteComplete tell which request finished, so each value
     * must stay distinct.
     */
    public static final int GET_INTERCEPTED_SMS = 1;
    public static final int DELETE_INTERCEPTED_SMS = 2;
    public static final int DELETE_ALL_INTERCEPTED_SMS = 3;
    private ImageView backView;
    private FrameLayout listPanel;
    private SmsInterceptionWorkHandler interceptHandler;
    private SmsInterceptCursorAdapter adapter;
    private View buttonBar;
    private View emptyView;
    /**
     * Holds only the most recent dialog, and both delete and restore replace it with a new one.
     */
    private TimedProgressDialog progressDialog;
    private ImageView settingView;

    /**
     * Receives the completion message of the restore started in restoreChecked. It dismisses the
     * dialog, reloads the list so restored rows disappear, and leaves batch mode.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // restore of the selected messages has finished
                case 14: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    onPauseGuard();
                    exitBatchMode();
                }
                break;
            }
        }
    };
    private LinearLayout titleLayout;
    private LinearLayout topSelectView;
    private ImageView selectAllView;

    private ContactAddHelper.ChangeListener changeListener = new ContactAddHelper.ChangeListener() {
    };

    /**
     * changeCursor closes the previous cursor, so each query result takes over from the last one.
     * The empty hint shows for both a null cursor and a zero-row cursor. The intercept
     * notification is cleared every time fresh results arrive.
     */
    private void updateCursor(Cursor result) {
        adapter.changeCursor(result);
        if (result == null || result.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        SmsInterceptionManager.getInstance().cancelInterceptNotification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_intercept);
        settingView = (ImageView) findViewById(R.id.coolsms_backup_main_setting);
        buttonBar = findViewById(R.id.button_bar);
        titleLayout = (LinearLayout) findViewById(R.id.title);
        topSelectView = (LinearLayout) findViewById(R.id.top_select_view);
        selectAllView = (ImageView) topSelectView.findViewById(R.id.batch_all);
        selectAllView.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_top_select_all_icon));
        backView = (ImageView) topSelectView.findViewById(R.id.top_panel_back_view);
        buttonBar.setVisibility(View.GONE);
        listPanel = (FrameLayout) findViewById(R.id.list_panel);
        initEmptyView();
        initAdapter();
        interceptHandler = new SmsInterceptionWorkHandler();

        bindClickListeners();

        applySkin();

        // Registered here and removed in onDestroy, so the listener spans the whole life of the
        // activity rather than just the started period.
        ContactAddHelper.addListener(changeListener);
        hardwareAcceleratedByWindow();
    }

    private void applySkin() {
        // theme is inherited from BasicSkinListActivity
        ListView lv = getListView();
        if (lv != null) {
            lv.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_inbox_bg_default));
            lv.setDivider(null);
        }
        findViewById(R.id.intercept_screen).setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_main_screen_bg));
        ImageView setting = (ImageView) findViewById(R.id.coolsms_backup_main_setting);
        setting.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_icon_background_selector));
        setting.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_tags_settings));
        backView.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_top_back_icon));
        backView.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_icon_background_selector));
        selectAllView.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_top_select_all_icon));
        selectAllView.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_icon_background_selector));
        buttonBar.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_bottom_bar_background));
        RelativeLayout delete = (RelativeLayout) buttonBar.findViewById(R.id.btn3);
        RelativeLayout restore = (RelativeLayout) buttonBar.findViewById(R.id.btn4);
        delete.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_icon_background_selector));
        restore.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_icon_background_selector));
        ImageView deleteImage = (ImageView) buttonBar.findViewById(R.id.batch_image_botton1);
        ImageView restoreImage = (ImageView) buttonBar.findViewById(R.id.batch_image_botton2);
        deleteImage.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_botton_batch_delete));
        restoreImage.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_botton_batch_moveout));

    }

    private void initEmptyView() {
        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        CustomizedRobotoLightTextView log = (CustomizedRobotoLightTextView) findViewById(R.id.blocker_tips);
        ColorStateList list = theme.getColorStateList(R.color.cooltheme_conv_list_date_color);
        log.setTextColor(list);
    }

    /**
     * RelativeLayout.addRule stores one anchor per verb, so calling it with BELOW replaces the
     * earlier anchor. The list panel then sits under whichever top bar is visible: the select bar
     * in batch mode, the title otherwise.
     */
    private void setBatchLayout(boolean enable) {
        if (enable) {
            topSelectView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listPanel.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.top_select_view);
            listPanel.setLayoutParams(lp);
        } else {
            topSelectView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listPanel.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.title);
            listPanel.setLayoutParams(lp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContactAddHelper.removeListener(changeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseCursor();
        adapter.releaseListeners();
    }

    private void bindClickListeners() {
        RelativeLayout delete = (RelativeLayout) findViewById(R.id.btn3);
        RelativeLayout restore = (RelativeLayout) findViewById(R.id.btn4);
        // One listener serves four views and dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.batch_all) {
                    // Select-all works as a toggle. With 5 rows and 3 checked, all 5 become
                    // checked. With all 5 already checked, each is unchecked and batch mode ends.
                    int checkedNumber = ListSelection.getCheckedItemIds(getListView()).length;
                    int count = adapter.getCount();
                    if (checkedNumber == count) {
                        for (int i = 0; i < count; i++) {
                            getListView().setItemChecked(i, false);
                        }
                        exitBatchMode();
                    } else {
                        for (int i = 0; i < count; i++) {
                            getListView().setItemChecked(i, true);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else if (v.getId() == R.id.btn3) {
                    // The positions array can still hold entries whose value is false, because
                    // unchecked rows stay in the array. deleteChecked filters on valueAt for that
                    // reason.
                    SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                    if (checkedItems == null || checkedItems.size() != 0) {
                        showDeleteConfirm();
                    } else {
                        exitBatchMode();
                    }
                } else if (v.getId() == R.id.btn4) {
                    SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                    restoreChecked(checkedItems);
                } else if (v.getId() == R.id.coolsms_backup_main_setting) {
                    Intent i = new Intent(SmsInterceptActivity.this, SmsInterceptSettingActivity.class);
                    startActivity(i);
                }

            }
        };
        selectAllView.setOnClickListener(listener);
        delete.setOnClickListener(listener);
        restore.setOnClickListener(listener);
        settingView.setOnClickListener(listener);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitBatchMode();
            }
        });
        final ListView listView = getListView();
        // Returning true consumes the long press, so no item click follows the press that starts
        // batch mode. In batch mode it returns false and the normal click path handles the row.
        // The list must be a ListViewForClickEvent, because of the timestamp call.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((ListViewForClickEvent) listView).setmLongClickTimeStamp(System.currentTimeMillis());
                boolean returnValue;
                if (isBatchMode()) {
                    returnValue = false;
                } else {
                    enterBatchMode();
                    // clearChoices in enterBatchMode runs first, so the pressed row is the only
                    // one checked.
                    getListView().setItemChecked(position, true);
                    if (Loger.isD()) Loger.i("jordan", "onItemLongClick: " + ListSelection.getCheckedItemIds(getListView()).length);
                    returnValue = true;
                }
                return returnValue;
            }
        });
    }

    private void showDeleteConfirm() {
        // The positions are read when OK is pressed, not when the dialog opens.
        DialogUtil.showConfirmDialog(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                deleteChecked(checkedItems);
            }
        }, null, R.string.delete, R.string.confirm_delete_multiple_messages, R.string.ok, R.string.cancel);
    }

    /**
     * Only positions still marked true are deleted, each mapped to the cursor row's id. If
     * positions 2 and 4 are true, the ids of those two rows are sent under DELETE_INTERCEPTED_SMS.
     * The dialog closes in onDeleteComplete.
     */
    private void deleteChecked(SparseBooleanArray checkedItems) {
        if (checkedItems != null) {
            ArrayList<Long> messageIds = new ArrayList<Long>();
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    messageIds.add(adapter.getItemId(checkedItems.keyAt(i)));
                }
            }
            interceptHandler.deleteInterceptedSms(DELETE_INTERCEPTED_SMS, messageIds);
            showProgress(getString(R.string.deleteing));
        }
    }

    private void showProgress(String tip) {
        progressDialog = new TimedProgressDialog(this);
        progressDialog.setTitle(tip);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * adapter.getItem builds a MessageItem from the row at each checked position. If nothing is
     * checked, the method returns before any restore or dialog starts. Cancelling the dialog asks
     * the manager to stop the restore. The normal finish arrives through the inner handler.
     */
    private void restoreChecked(SparseBooleanArray checkedItems) {
        if (checkedItems != null) {
            ArrayList<MessageItem> items = new ArrayList<MessageItem>();
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    items.add((MessageItem) adapter.getItem(checkedItems.keyAt(i)));
                }
            }
            if (items.size() == 0) return;
            SmsInterceptionManager.getInstance().restoreMessages(items, handler, this);
            progressDialog = new TimedProgressDialog(this);
            progressDialog.setTitle(getString(R.string.tagbox_restoring));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    SmsInterceptionManager.getInstance().cancelRestore();
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Routes the async results back into the activity by token. A normal delete also leaves batch
     * mode. DELETE_ALL_INTERCEPTED_SMS only dismisses the dialog and reloads.
     */
    class SmsInterceptionWorkHandler extends SmsInterceptionHandler {

        @Override
        protected void onQueryResult(int token, Cursor cursor) {
            super.onQueryResult(token, cursor);
            if (token == GET_INTERCEPTED_SMS) {
                updateCursor(cursor);
            }
        }

        @Override
        protected void onDeleteComplete(int token) {
            super.onDeleteComplete(token);
            if (token == DELETE_INTERCEPTED_SMS) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                onPauseGuard();
                exitBatchMode();
            } else if (token == DELETE_ALL_INTERCEPTED_SMS) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                onPauseGuard();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        onPauseGuard();
    }

    /**
     * The sole entry point for loading the list. It runs on start and after every delete or
     * restore.
     */
    void onPauseGuard() {
        interceptHandler.getInterceptedSmsQuery(GET_INTERCEPTED_SMS);
    }

    private void releaseCursor() {
        adapter.changeCursor(null);
    }

    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        // In multiple-choice mode the list has already toggled the clicked row's checked state. So
        // when the last checked row is unchecked, no ids remain and batch mode ends. No message is
        // opened while in batch mode.
        if (isBatchMode()) {
            long[] ids = ListSelection.getCheckedItemIds(getListView());
            if (ids == null || ids.length == 0) {
                exitBatchMode();
                if (Loger.isD()) Loger.i("jordan", "onListItemClick leaveBatchState");
            }
            return;
        }
        Object item = view.getTag();
        if (isBatchMode()) {
            return;
        }
        // The tag is the MessageInfo set by the adapter's bindView. Rows without one are ignored,
        // and so is a message that fails to build.
        if (item != null && item instanceof SmsInterceptCursorAdapter.MessageInfo) {
            Cursor cursor = adapter.getCursor();
            try {
                cursor.moveToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageItem msgItem = createMessage(cursor);
            if (msgItem != null) {
                openMessage(msgItem);
            }
        }
    }

    /**
     * The "type" column chooses how MessageItem reads the row. Any failure in the constructor
     * yields null, and onListItemClick then opens nothing.
     */
    private MessageItem createMessage(Cursor cursor) {
        MessageItem msgItem = null;
        if (cursor != null) {
            String msgType = cursor.getString(cursor.getColumnIndex("type"));
            try {
                msgItem = new MessageItem(this, msgType, cursor);
            } catch (Exception e) {
                e.printStackTrace();
                msgItem = null;
            }
        }
        return msgItem;
    }

    /**
     * The message is passed through the static TagHolder.item, not the intent, so it
     * must be set before startActivity.
     */
    private void openMessage(MessageItem item) {
        Intent it = new Intent(this, MessageDisplayActivity.class);
        TagHolder.item = item;
        startActivity(it);
    }

    private void initAdapter() {
        ListView listView = getListView();
        // Starts with no cursor, and the first query result supplies the data.
        adapter = new SmsInterceptCursorAdapter(this, null);
        listView.setAdapter(adapter);
    }

    /**
     * Checked state is cleared before the choice mode is switched, so no choices left from an
     * earlier session carry over. The final notifyDataSetChanged rebinds the rows so their check
     * boxes follow showCheckBoxes.
     */
    private void enterBatchMode() {
        adapter.setShowCheckBoxes(true);
        getListView().clearChoices();
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        buttonBar.setVisibility(View.VISIBLE);
        setBatchLayout(true);
        adapter.notifyDataSetChanged();
    }

    private void exitBatchMode() {
        adapter.setShowCheckBoxes(false);
        getListView().clearChoices();
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        buttonBar.setVisibility(View.GONE);
        setBatchLayout(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * The choice mode acts as the batch-mode flag. enterBatchMode and exitBatchMode are the only
     * code here that changes it.
     */
    private boolean isBatchMode() {
        return getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In batch mode Back only leaves batch mode. Otherwise it closes the screen as usual.
        if (isBatchMode() && keyCode == KeyEvent.KEYCODE_BACK) {
            exitBatchMode();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
