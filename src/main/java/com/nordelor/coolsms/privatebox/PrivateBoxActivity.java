/*
 * Shows the conversation list of the box returned by MessageBoxEng.getBoxByType(8), behind a
 * password or lock screen, with batch delete, batch move-out and several ways to add numbers to
 * the box. onCreate loads the box into the static mTagInfo, builds the layout and
 * ThreadListQueryHandler, and either asks for a new password or shows the lock screen. onStart
 * builds the views once and queries the thread list, and onQueryComplete fills the adapter.
 * Deletion is chained: a locked-message query, then a confirm dialog, then ThreadDeleteListener,
 * then onDeleteComplete, which leaves batch mode and queries again. Lock state is shared through
 * SelectionStore.unlocked and the "is_need_deblocking" and "is_in_lock_view" preferences.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordelor.android.common.crash.ErrorReporter;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicSkinListActivity;
import com.nordelor.coolsms.task.ContactImportTask;
import com.nordelor.coolsms.task.ThreadDeleteTask;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.MergedCursor;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbUtils;
import com.nordelor.coolsms.schedule.SchedulePrivateBoxTask;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.tag.TagInfo;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.ConversationContentSearchActivity;
import com.nordelor.coolsms.ui.ConversationHeader;
import com.nordelor.coolsms.ui.ConversationListAdapter;
import com.nordelor.coolsms.ui.ConversationListItemPanel;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;
import com.nordelor.coolsms.ui.contacts.ContactsListActivity;
import com.nordelor.coolsms.ui.contacts.SelectionManager;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.preference.notification.PhoneNumberValidator;
import com.nordelor.coolsms.ui.security.LockScreenHelper;
import com.nordelor.coolsms.ui.uiutil.ListSelection;
import com.nordelor.coolsms.util.AdvancedAsyncQueryHandler;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.LayoutUtils;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.List;

/**
 * Also listens for contact saves and for ContactRefresher finishing its database work; onFinished
 * answers the latter by reloading the box's number list.
 */
public class PrivateBoxActivity extends BasicSkinListActivity implements
        ContactImportTask.ContactSaveListener, ContactRefresher.DbFinishListener {
    /**
     * Tokens tell apart the async results that reach ThreadListQueryHandler. The thread-list and
     * locked-message tokens are handled in onQueryComplete, and the delete token in
     * onDeleteComplete.
     */
    public static final int THREAD_LIST_QUERY_TOKEN = 1701;
    public static final int DELETE_CONVERSATION_TOKEN = 1801;
    public static final int HAVE_LOCKED_MESSAGES_TOKEN = 1802;
    /**
     * No case in onQueryComplete matches this token, so the unread-count cursor reaches the
     * default branch, which logs it and closes it.
     */
    private static final int UNREAD_MESSAGE_QUERY_TOKEN = 1803;

    /**
     * Request codes for startActivityForResult, each matched by a case in onActivityResult. The
     * literal 101 shares the set-password branch.
     */
    private static final int REQUEST_CODE_ADD_CONTACT = 20;
    private static final int REQUEST_CODE_SEARCH_CONTACT = 21;
    private static final int REQUEST_CODE_ENTRY_PWD = 100;
    private static final int REQUEST_CODE_SET_PASSWORD = 102;
    private static final int REQUEST_CODE_MODIFY_PASSWORD = 105;
    private static final int REQUEST_CODE_PREFERENCE = 106;

    /**
     * Ids for showDialog and onCreateDialog. MODE_WAIT equals the literal 8 that the delete
     * helpers pass as their token, so ThreadDeleteListener's activity.showDialog(8) opens the wait
     * dialog that onDeleteComplete later dismisses.
     */
    private static final int MODE_WAIT = 8;
    private static final int MODE_DISMISS_BATCH_DIALOG = 10;

    public static final String PREF_KEY_PRIVACY_LOCK = "pref_key_privacy_lock_new";
    /**
     * Static, so it outlives this instance and is read by the screen receiver. It is reloaded
     * after each password change and after settings ask for a new title, so it always reflects the
     * stored password and label.
     */
    public static TagInfo mTagInfo = null;// 隐私箱

    private LinearLayout headView = null;

    private Recipient.ConversationChangeListener conversationChangeListener = null;

    private ThreadListQueryHandler queryHandler;
    private ConversationListAdapter conversationAdapter;
    private ListView listView;
    private View containerView;

    private ImageView backView;
    private ImageView selectBackView;
    private TextView headTitleView;
    private LinearLayout headButtonsView;

    private ImageView selectAllView;
    private ImageButton contactButton;

    /**
     * Recycled in onDestroy when they have been set and not yet recycled.
     */
    private Bitmap backgroundBitmap;
    private Bitmap headBitmap;

    /**
     * Set on every onStart and cleared by the first thread-list result after it, so notify state
     * and the unread query run once per start rather than once per refresh.
     */
    private boolean needsInitialRefresh;
    /**
     * True until onStart first calls initViews, so a restart keeps the listeners and the adapter
     * already built.
     */
    private boolean firstStart;
    private View emptyView;

    /**
     * The same value goes to the query handler, ContactRefresher, Conversation and the compose
     * intent, so every call in this class works on one data source.
     */
    private final int cacheMode = 1;
    /**
     * Set when a recipient changes while the list may be out of view. It is consumed by onResume,
     * or by the next contact-list update, and cleared after the refresh in onStart.
     */
    private boolean refreshPending = false;

    /**
     * Built once by initDeleteListener and handed to every delete path; its only effect is to
     * leave batch mode.
     */
    private LayoutUtils.ChangeListener deleteListener = null;

    /**
     * Screen off marks that the box must be unlocked again, unless the lock view is already up.
     * Screen on re-launches the lock screen only when this session was unlocked, the app is not
     * marked as in the background, the flag is set, the lock type is 3 and a password exists.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = SharedPrefsHelper.getCommonPreferences(PrivateBoxActivity.this);
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (!prefs.getBoolean("is_in_lock_view", false)) {
                    prefs.edit().putBoolean("is_need_deblocking", true).commit();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (SelectionStore.unlocked) {
                    if (!isBackground() && prefs.getBoolean("is_need_deblocking", false))
                        if (MmsConfig.getPrivateBoxLockType(PrivateBoxActivity.this) == 3)
                            if (mTagInfo.password != null) {
                                LockScreenHelper.launch(PrivateBoxActivity.this,
                                        mTagInfo.password, mTagInfo.getLabel());
                            }
                }
            }
        }
    };

    /**
     * Requeries whenever the adapter reports a change, unless MmsApp.isSmsUpdating is set, in
     * which case the change is dropped rather than deferred.
     */
    private final ConversationListAdapter.ConvChangeListener selectionListener = new ConversationListAdapter.ConvChangeListener() {

        @Override
        public void onConversationChanged(final ConversationListAdapter adapter) {
            if (!MmsApp.isSmsUpdating) {
                refreshList();
            }
        }
    };

    /**
     * In batch mode the ListView has already toggled the row's check, so a click that unchecks the
     * last row leaves batch mode. Outside batch mode, only conversation rows open; the thread id
     * and the recipients' address come from the row's ConversationHeader.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, final View view, final int position, long id) {
            if (conversationAdapter.isBatchMode()) {
                long[] ids = ListSelection.getCheckedIds(getListView());
                if (ids == null || ids.length == 0) {
                    setBatchMode(false);
                }
            } else if (view instanceof ConversationListItemPanel) {
                ConversationHeader conv = ((ConversationListItemPanel) view)
                        .getConversationHeader();
                String number = conv.getRecipients().getAddress();
                openConversation(conv.getThreadId(), number);
            }
        }
    };

    /**
     * Enters batch mode and checks the pressed row, which setBatchMode has just made checkable.
     * Returning true consumes the press so no click follows. A long press in batch mode returns
     * false, and so does one while the adapter's cursor is missing or unpositioned.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            if (conversationAdapter.isBatchMode())
                return false;
            Cursor cursor = conversationAdapter.getCursor();
            if (cursor != null && cursor.getPosition() >= 0) {
                setBatchMode(true);
                listView.setItemChecked(position, true);
                return true;
            }
            return false;
        }
    };

    /**
     * The Delete key starts the delete flow for the keyboard-selected row only when its id is
     * positive. It returns true on any Delete press, so the key is consumed even when no row is
     * selected.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        final long threadId = listView.getSelectedItemId();
                        if (threadId > 0) {
                            confirmDeleteThread(threadId, queryHandler, PrivateBoxActivity.this,
                                    deleteListener);
                        }
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Read from its own "pref_background" preferences file, not the common preferences the lock
     * flags use.
     */
    @Override
    public boolean isBackground() {
        return getSharedPreferences("pref_background",
                Context.MODE_PRIVATE).getBoolean("pref_background", false);
    }

    /**
     * The content view must be set before containerView is looked up, and onPauseGuard needs
     * containerView to find the bottom bar.
     */
    private void initLayout(TagInfo mTagInfo) {

        setContentView(R.layout.private_box);

        containerView = findViewById(R.id.conversation_container_view);

        onPauseGuard();

        updateTitle(mTagInfo);
    }

    private void updateTitle(TagInfo mTagInfo) {
        TextView titleTextView = (TextView) findViewById(R.id.conversationheadview_inbox);
        // Falls back to the default box name when no box was found.
        titleTextView.setText(mTagInfo != null ? mTagInfo.getLabel() : getString(R.string.private_box));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = SharedPrefsHelper.getCommonPreferences(this);
        // Clears a lock-view flag that may be left over from an earlier session, because the
        // screen-off handler skips marking the box as needing unlock while this flag is set.
        prefs.edit().putBoolean("is_in_lock_view", false).commit();
        mTagInfo = MessageBoxEng.getInstance().getBoxByType(8);
        // finish() called from onCreate skips onStart, so on this path the views, the handler and
        // the receiver are never set up; onDestroy tolerates the unregistered receiver.
        if (mTagInfo == null) {
            finish();
        } else {
            initLayout(mTagInfo);
            this.firstStart = true;
            // One handler serves the list query, the locked-message query and the deletes, so all
            // their results come back to the same onQueryComplete and onDeleteComplete.
            queryHandler = new ThreadListQueryHandler(cacheMode);
            queryHandler.SetDelayBeforeDeleting(50L);
            initConversationListener();
            initDeleteListener();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, filter);
            // A box that is not locked yet has no password, so the set-password screen opens in
            // mode 1. Its result is handled in onActivityResult, and this path does not call
            // loadContacts.
            if (!mTagInfo.locked) {
                Intent intent = new Intent(this, SetPrivateBoxEntryView.class);
                intent.putExtra("is_start_by_user", true);
                intent.putExtra("mode", 1);
                startActivityForResult(intent, REQUEST_CODE_SET_PASSWORD);
            } else {
                // The lock screen is launched only for lock type 3 with a stored password. Either
                // way the session is marked unlocked and the numbers load at once; if the lock
                // screen later returns something other than RESULT_OK, onActivityResult clears the
                // flag and finishes.
                if (MmsConfig.getPrivateBoxLockType(this) == 3) {
                    if (mTagInfo.password != null) {
                        LockScreenHelper.launchForResult(this, mTagInfo.password,
                                REQUEST_CODE_ENTRY_PWD, mTagInfo.getLabel());
                    }
                }
                prefs.edit().putBoolean("is_need_deblocking", false).commit();
                SelectionStore.unlocked = true;
                loadContacts();
            }
        }
    }

    /**
     * Finds the batch bar, hides it until batch mode, and wires its two buttons: btn3 deletes the
     * checked threads and btn4 asks before moving them out.
     */
    private void onPauseGuard() {
        bottomBar = containerView.findViewById(R.id.button_bar);
        bottomBar.setVisibility(View.GONE);

        RelativeLayout deleteBtn = (RelativeLayout) bottomBar.findViewById(R.id.btn3);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // From SDK 5 onward, deletion first asks whether the threads hold locked messages;
                // the answer arrives as HAVE_LOCKED_MESSAGES_TOKEN and opens the confirm dialog.
                // Below it the dialog opens at once without the locked-message checkbox.
                if (Build.VERSION.SDK_INT >= 5) {
                    Conversation.startDeleteThreads(queryHandler, getCheckedThreadIds(),
                            HAVE_LOCKED_MESSAGES_TOKEN);
                } else {
                    deleteThreadWithDialogConfirm(getCheckedThreadIds(), queryHandler,
                            PrivateBoxActivity.this, false, 8, deleteListener);
                }
            }
        });

        RelativeLayout moveOutBtn = (RelativeLayout) bottomBar.findViewById(R.id.btn4);
        moveOutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The move-out dialog opens only when at least one thread is checked. It reads the
                // checked ids again when confirmed.
                if (getCheckedThreadIds().size() != 0) {
                    showDialog(MODE_DISMISS_BATCH_DIALOG);
                }
            }
        });
    }

    /**
     * The listener only marks the list stale; the requery waits for onResume or the next
     * contact-list update. It is removed in onDestroy.
     */
    private void initConversationListener() {
        conversationChangeListener = new Recipient.ConversationChangeListener() {
            @Override
            public void onChanged() {
                PrivateBoxActivity.this.refreshPending = true;
            }
        };
        Recipient.addListener(conversationChangeListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While this instance is alive, a new intent just requeries the list.
        if (!isFinishing()) {
            super.onNewIntent(intent);
            refreshList();
        } else {
            // Navigate freshly to this activity since it has been stopped and
            // its state lost
            Intent mIntent = new Intent(MmsApp.getApplication(), PrivateBoxActivity.class);
            // NEW_TASK is needed because the start goes through the application context rather
            // than an activity.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Loger.isD())
                Loger.i("PrivateBoxActivity", "onNewIntent PrivateBoxActivity restart");
            MmsApp.getApplication().startActivity(mIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If registering fails with any Throwable, the refresher for this cache mode is reset and
        // registration is tried once more; a second failure propagates.
        try {
            ContactRefresher.getInstance(cacheMode).register(this);
        } catch (Throwable t) {
            ContactRefresher.reset(cacheMode);
            ContactRefresher.getInstance(cacheMode).register(this);
        }
        needsInitialRefresh = true;
        Conversation.initialize(this);
        // Views and listeners are built only once per instance, not on every onStart. They must
        // exist before the query, whose answer may arrive at once.
        if (firstStart) {
            initViews();
            firstStart = false;
        }
        // The list is requeried on every start because onStop drops the adapter's cursor. Any
        // pending refresh is covered by this query.
        refreshList();
        refreshPending = false;
    }

    /**
     * The context parameter is not read; only the pro flag is switched off.
     */
    public static void resetProFeature(Context context) {
        MmsConfig.setProEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Catches recipient changes that came in while the activity was paused but not stopped.
        if (refreshPending) {
            refreshList();
            refreshPending = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart. Releasing the adapter and dropping its cursor
        // lets a stopped activity hold no query result; onStart fetches a fresh one.
        ContactRefresher.getInstance(cacheMode).unregister(this);
        if (conversationAdapter != null) {
            conversationAdapter.release();
            conversationAdapter.changeCursor(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finds the header views, routes all header clicks through one listener by view id, then
     * builds the empty view and the adapter and applies the theme. It must run before the first
     * query result, because onQueryComplete writes to the adapter and the empty view.
     */
    private void initViews() {
        // buttons and listeners
        listView = (ListView) containerView.findViewById(android.R.id.list);
        headView = (LinearLayout) containerView.findViewById(R.id.conversation_headview);

        backView = (ImageView) headView.findViewById(R.id.back_view);
        headTitleView = (TextView) headView.findViewById(R.id.conversationheadview_inbox);

        headButtonsView = (LinearLayout) headView.findViewById(R.id.conversationheadbuttons_view);
        selectAllView = (ImageView) headView.findViewById(R.id.batch_all);
        // Looked up on the whole window rather than inside headView, unlike the other header
        // views.
        selectBackView = (ImageView) findViewById(R.id.select_back_view);

        contactButton = (ImageButton) headView.findViewById(R.id.conversationheadview_contact);

        ImageButton settingsButton = (ImageButton) headView
                .findViewById(R.id.conversationheadview_setting);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.batch_all) {

                    // Select-all acts as a toggle: with 5 rows and all 5 checked it clears every
                    // check and leaves batch mode, while with 3 of 5 checked it checks all 5.
                    long[] selectedIds = ListSelection.getCheckedIds(getListView());
                    if (selectedIds.length == conversationAdapter.getCount()) {
                        checkAll(false);
                        setBatchMode(false);
                    } else {
                        checkAll(true);
                    }
                } else if (v.getId() == R.id.conversationheadview_contact) {
                    showAddContactDialog();
                    StatisticsUploader.logEvent("pb_contacts", null);
                } else if (v.getId() == R.id.conversationheadview_setting) {

                    openSettings();
                    StatisticsUploader.logEvent("pb_setting", null);
                } else if (v.getId() == R.id.select_back_view) {
                    setBatchMode(false);
                } else if (v.getId() == R.id.back_view) {
                    finish();
                }
            }
        };
        selectAllView.setOnClickListener(onClickListener);
        contactButton.setOnClickListener(onClickListener);
        settingsButton.setOnClickListener(onClickListener);
        selectBackView.setOnClickListener(onClickListener);
        backView.setOnClickListener(onClickListener);

        setupEmptyView();

        ListView v = listView;
        v.setOnItemLongClickListener(itemLongClickListener);
        v.setOnKeyListener(keyListener);
        v.setOnItemClickListener(itemClickListener);
        // The adapter starts in normal mode with no cursor; the query started in onStart supplies
        // the rows.
        setupAdapter(false);

        applyTheme();
    }

    /**
     * Paints the list, header, header buttons and batch bar with drawables and colors from the
     * theme object supplied by the base class; bottomBar must already be set by onPauseGuard.
     */
    private void applyTheme() {
        listView.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_inbox_bg_default));
        listView.setPadding(0, 0, 0, 0);
        listView.setDivider(null);
        findViewById(R.id.conversation_mainscreen).setBackgroundDrawable(
                theme.getDrawable(R.drawable.cooltheme_main_screen_bg));

        headView.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_top_panel));

        headTitleView.setTextColor(theme.getColorStateList(R.color.cooltheme_title_text_color));

        ((ImageButton) findViewById(R.id.conversationheadview_setting))
                .setBackgroundDrawable(theme
                        .getDrawable(R.drawable.cooltheme_icon_background_selector));
        ((ImageButton) findViewById(R.id.conversationheadview_setting))
                .setImageDrawable(theme.getDrawable(R.drawable.cooltheme_tags_settings));

        ((ImageButton) findViewById(R.id.conversationheadview_contact))
                .setBackgroundDrawable(theme
                        .getDrawable(R.drawable.cooltheme_icon_background_selector));
        ((ImageButton) findViewById(R.id.conversationheadview_contact))
                .setImageDrawable(theme
                        .getDrawable(R.drawable.cooltheme_add_private_contact));

        backView.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_icon_background_selector));
        backView.setImageDrawable(theme
                .getDrawable(R.drawable.cooltheme_top_back_icon));

        selectBackView.setImageDrawable(theme
                .getDrawable(R.drawable.cooltheme_top_back_icon));
        selectBackView.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_icon_background_selector));
        selectAllView.setImageDrawable(theme
                .getDrawable(R.drawable.cooltheme_top_select_all_icon));
        selectAllView.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_icon_background_selector));
        bottomBar.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_bottom_bar_background));
        RelativeLayout btn3 = (RelativeLayout) bottomBar.findViewById(R.id.btn3);
        RelativeLayout btn4 = (RelativeLayout) bottomBar.findViewById(R.id.btn4);
        btn3.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_icon_background_selector));
        btn4.setBackgroundDrawable(theme
                .getDrawable(R.drawable.cooltheme_icon_background_selector));
        ((ImageView) bottomBar.findViewById(R.id.batch_image_botton1)).setImageDrawable(theme
                .getDrawable(R.drawable.cooltheme_botton_batch_delete));

        ((ImageView) bottomBar.findViewById(R.id.batch_image_botton2)).setImageDrawable(theme
                .getDrawable(R.drawable.cooltheme_botton_batch_moveout));
    }

    /**
     * Hidden until the first query result decides whether the box has any threads.
     */
    private void setupEmptyView() {
        emptyView = findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        ((CustomizedRobotoLightTextView) findViewById(R.id.blocker_tips)).setTextColor(theme
                .getColorStateList(R.color.cooltheme_conv_list_date_color));
    }

    /**
     * The header shows either the back button with the contact and settings buttons, or the
     * select-back and select-all buttons, never a mix.
     */
    private void setHeadMode(boolean batch) {
        if (batch) {
            headButtonsView.setVisibility(View.GONE);
            selectAllView.setVisibility(View.VISIBLE);
            selectBackView.setVisibility(View.VISIBLE);
            backView.setVisibility(View.GONE);
        } else {
            headButtonsView.setVisibility(View.VISIBLE);
            selectAllView.setVisibility(View.GONE);
            selectBackView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The settings screen can return "refreshInboxName", which makes onActivityResult reload the
     * box label.
     */
    private void openSettings() {
        Intent intent = new Intent(this, PrivateBoxNewPreference.class);
        startActivityForResult(intent, REQUEST_CODE_PREFERENCE);
    }

    /**
     * setRecyclerListener lets the adapter see each row view as the ListView recycles it.
     */
    private void setupAdapter(boolean needMarkMode) {
        conversationAdapter = new ConversationListAdapter(this, null);
        conversationAdapter.setListType(1);
        conversationAdapter.setBatchMode(needMarkMode);
        conversationAdapter.setChangeListener(selectionListener);
        conversationAdapter.setSelectable(true);

        ListView v = listView;
        v.setAdapter(conversationAdapter);
        v.setRecyclerListener(conversationAdapter);
    }

    @Override
    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        // The adapter is notified through queryHandler's post instead of directly from the calling
        // thread.
        queryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Loger.isLoggable("Loger", 2)) {
                    logDebug("onDraftChanged: threadId=" + threadId + ", hasDraft="
                            + hasDraft);
                }
                conversationAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The window title shows the refreshing text and the progress spinner until onQueryComplete
     * handles THREAD_LIST_QUERY_TOKEN and hides the spinner. A SQLiteException is reported rather
     * than thrown, leaving the old list on screen.
     */
    private void refreshList() {
        try {
            setTitle(getString(R.string.refreshing));
            setProgressBarIndeterminateVisibility(true);
            Conversation.startQuery(queryHandler, THREAD_LIST_QUERY_TOKEN);
        } catch (SQLiteException e) {
            ErrorReporter.report(this, e);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // The Menu key opens the box settings and is consumed; every other key goes to the
            // default handling.
            case KeyEvent.KEYCODE_MENU:
                openSettings();
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    private void openConversation(long threadId, String number) {

        // The same cache mode as the list is passed on, and both extras tell the compose screen it
        // was opened from inside this box.
        Intent intent = MessageIntents.newComposeIntent(this, threadId, number, cacheMode);
        intent.putExtra("from_inside", true);
        intent.putExtra("from_privacy", true);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any result other than RESULT_OK from the lock screen ends the unlocked session and
            // closes the box. On success the lock-view flag is cleared, and a "to_reset" extra
            // opens the set-password screen in mode 2, whose result comes back to the next case.
            case REQUEST_CODE_ENTRY_PWD:
                if (resultCode != RESULT_OK) {
                    SelectionStore.unlocked = false;
                    finish();
                } else {
                    SharedPrefsHelper.getCommonPreferences(this).edit()
                            .putBoolean("is_in_lock_view", false).commit();
                    if (data != null && data.getBooleanExtra("to_reset", false)) {
                        Intent intent = new Intent(this, SetPrivateBoxEntryView.class);
                        intent.putExtra("is_start_by_user", true);
                        intent.putExtra("mode", 2);
                        startActivityForResult(intent, REQUEST_CODE_SET_PASSWORD);
                    }
                }
                break;
            case 101:
            case REQUEST_CODE_SET_PASSWORD:
                if (resultCode != RESULT_OK) {
                    SelectionStore.unlocked = false;
                    finish();
                } else {
                    // The scheduled task's alarm is deleted and then added again each time a
                    // password is set.
                    SchedulePrivateBoxTask task = new SchedulePrivateBoxTask();
                    task.deleteAlarm();
                    task.addAlarm();

                    // Assumes the set-password screen always returns data with RESULT_OK. The box
                    // is reloaded after storing so the static mTagInfo carries the new password to
                    // the screen receiver.
                    String newPwd = data.getStringExtra("password");
                    SetPrivateBoxEntryView.storePassword(newPwd, this);
                    mTagInfo = MessageBoxEng.getInstance().getBoxByType(8);
                    if (mTagInfo == null) {
                        finish();
                    } else {
                        // Marking the box as needing unlock makes the next screen-on show the lock
                        // screen, provided lock type 3 is chosen.
                        SharedPrefsHelper.getCommonPreferences(this).edit()
                                .putBoolean("is_need_deblocking", true).commit();
                        SelectionStore.unlocked = true;
                    }
                }
                break;
            case REQUEST_CODE_MODIFY_PASSWORD:
                if (resultCode != RESULT_OK) {
                    SelectionStore.unlocked = false;
                    finish();
                } else {
                    // Same as the set-password branch above, except that the scheduled alarm is
                    // left untouched.
                    String newPwd = data.getStringExtra("password");
                    SetPrivateBoxEntryView.storePassword(newPwd, this);
                    mTagInfo = MessageBoxEng.getInstance().getBoxByType(8);
                    if (mTagInfo == null) {
                        finish();
                    } else {
                        SharedPrefsHelper.getCommonPreferences(this).edit()
                                .putBoolean("is_need_deblocking", true).commit();
                        SelectionStore.unlocked = true;
                    }
                }
                break;
            case REQUEST_CODE_PREFERENCE:
                // The label is reloaded only when settings return RESULT_OK with
                // "refreshInboxName" set.
                if (data != null && resultCode == RESULT_OK
                        && data.getBooleanExtra("refreshInboxName", false)) {
                    TextView titleTextView = (TextView) findViewById(R.id.conversationheadview_inbox);
                    mTagInfo = MessageBoxEng.getInstance().getBoxByType(8);
                    titleTextView.setText(mTagInfo != null ? mTagInfo.getLabel() : getString(R.string.private_box));
                }
                break;
            case REQUEST_CODE_ADD_CONTACT:
                if (resultCode == RESULT_OK) {
                    // Picked numbers are kept only when non-empty and accepted by
                    // PhoneNumberValidator. For example {"", null, valid} leaves one number, which
                    // is imported through the UI handler.
                    final String[] numbers = data
                            .getStringArrayExtra("numbers");
                    ArrayList<String> phones = new ArrayList<String>();
                    for (int i = 0; i < numbers.length; i++) {
                        if (numbers[i] != null && numbers[i].length() != 0
                                && PhoneNumberValidator.isValid(numbers[i])) {
                            phones.add(numbers[i]);
                        }
                    }
                    postNumbers(phones);
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancel while the launch intent carries "hand_add" closes the box as well.
                    Intent intent = getIntent();
                    if (intent != null && intent.getBooleanExtra("hand_add", false)) {
                        finish();
                    }
                }
                // Clears the preselection that showAddContactDialog stored before opening the
                // picker, whatever the result was.
                SelectionManager.getInstance("cache1").clear();
                break;
            case REQUEST_CODE_SEARCH_CONTACT:
                if (resultCode == RESULT_OK) {
                    final String[] numbers = data
                            .getStringArrayExtra("numbers");
                    // Numbers from the conversation search drop only null and empty entries;
                    // unlike the contact picker they are not passed through PhoneNumberValidator.
                    ArrayList<String> temp = new ArrayList<String>();
                    for (int i = 0; i < numbers.length; i++) {
                        if (numbers[i] != null && numbers[i].length() != 0) {
                            temp.add(numbers[i]);
                        }
                    }
                    postNumbers(temp);
                }else if (resultCode == RESULT_CANCELED) {
                    Intent intent = getIntent();
                    if (intent != null && intent.getBooleanExtra("hand_add", false)) {
                        finish();
                    }
                }
                SelectionManager.getInstance("cache1").clear();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Loger.v("PrivateBoxActivity", "onConfigurationChanged: " + newConfig);
    }

    /**
     * A thread id of -1 becomes a null list, which every later step treats as "delete all
     * threads". For example, id 42 becomes [42], the locked-message query returns it as its
     * cookie, and the dialog asks about one conversation.
     */
    public static void confirmDeleteThread(long threadId, AdvancedAsyncQueryHandler queryHandler,
            Activity activity, LayoutUtils.ChangeListener listener) {

        ArrayList<Long> threadIds = threadId == -1 ? null : new ArrayList<Long>();
        if (null != threadIds) {
            threadIds.add(threadId);
        }

        if (android.os.Build.VERSION.SDK_INT >= 5) {
            Conversation.startDeleteThreads(queryHandler, threadIds, HAVE_LOCKED_MESSAGES_TOKEN);
        } else {
            deleteThreadWithDialogConfirm(threadIds, queryHandler, activity, false,
                    8, listener);
        }
    }

    /**
     * The message is chosen by count: 0 or less (as for delete-all) asks about all conversations,
     * 1 about one, more about several. The locked-messages checkbox appears only when locked
     * messages exist; its state reaches the listener at once and again on every click. Any
     * exception while building or showing the dialog is swallowed, so no dialog appears.
     */
    public static void confirmDeleteThreadDialog(final ThreadDeleteListener listener,
            int threadsCount, boolean needLockedMessages, Context context) {
        View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
        TextView msg = (TextView) contents.findViewById(R.id.message);
        if (threadsCount <= 0) {
            msg.setText(R.string.confirm_delete_all_conversations);
        } else if (threadsCount == 1) {
            msg.setText(R.string.confirm_delete_conversation);
        } else if (threadsCount > 1) {
            msg.setText(R.string.confirm_delete_multiple_conversation);
        }

        final CheckBox deleteLocked = (CheckBox) contents.findViewById(R.id.delete_locked);
        deleteLocked.setText(R.string.delete_unlocked);
        if (!needLockedMessages) {
            deleteLocked.setVisibility(View.GONE);
        } else {
            listener.setDeleteLocked(deleteLocked.isChecked());
            deleteLocked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setDeleteLocked(deleteLocked.isChecked());
                }
            });
        }

        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(R.string.delete);
            dialog.setPositiveButton(context.getString(R.string.delete), listener);
            dialog.setNegativeButton(context.getString(R.string.cancel), null);
            dialog.setCustomView(contents);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Inner class so its callbacks can update this activity's adapter, views and batch state
     * directly.
     */
    private final class ThreadListQueryHandler extends AdvancedAsyncQueryHandler {
        public ThreadListQueryHandler(int cacheMode) {
            super(cacheMode);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case THREAD_LIST_QUERY_TOKEN:
                    if (Loger.isT()) {
                        Loger.e("TT", "ConversationList onQueryComplete()---start");
                    }
                    // Even a single cursor is wrapped in a MergedCursor tagged with this handler's
                    // data source, the form the adapter reads. A null cursor clears the list.
                    conversationAdapter.changeCursor(cursor == null ? null
                            : new MergedCursor(new Cursor[] { cursor }, new int[] { getDbSrc() }));
                    if (cursor != null && cursor.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    setProgressBarIndeterminateVisibility(false);

                    // Runs only for the first result after onStart, not for later refreshes.
                    if (needsInitialRefresh) {
                        needsInitialRefresh = false;
                        Conversation.setNotifyState(PrivateBoxActivity.this.getApplicationContext(),
                                cacheMode);
                        Conversation.startUnreadQuery(queryHandler, UNREAD_MESSAGE_QUERY_TOKEN);
                    }
                    if (Loger.isT()) {
                        Loger.e("TT", "ConversationList onQueryComplete()---end");
                    }
                    break;
                case HAVE_LOCKED_MESSAGES_TOKEN:
                    // The cookie is the thread-id list given to startDeleteThreads, null meaning
                    // all threads. Any row in the result means locked messages exist, which shows
                    // the checkbox in the confirm dialog; the cursor is closed since only its
                    // count is needed.
                    if (cookie == null) {
                        deleteThreadWithDialogConfirm(
                                null,
                                queryHandler,
                                PrivateBoxActivity.this,
                                cursor == null ? false : cursor.getCount() > 0 ? true : false,
                                8, deleteListener);
                    } else {
                        ArrayList threadIds = (ArrayList) cookie;
                        deleteThreadWithDialogConfirm(threadIds,
                                queryHandler,
                                PrivateBoxActivity.this,
                                cursor == null ? false : cursor.getCount() > 0 ? true :false,
                                8, deleteListener);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                default:
                    Loger.e("PrivateBoxActivity", "onQueryComplete called with unknown token "
                            + token);
                    if (cursor != null) {
                        cursor.close();
                    }
            }
        }

        /**
         * Only the single-thread and delete-all paths report here; ThreadDeleteTask reports
         * through deleteListener instead.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
                case DELETE_CONVERSATION_TOKEN:
                    if (listView != null) {
                        listView.clearChoices();
                    }
                    // Dismissed through the safe helper because the wait dialog is shown only when
                    // the delete token is not -1.
                    dismissDialogSafely(MODE_WAIT);
                    if (conversationAdapter.isBatchMode()) {
                        checkAll(false);
                        setBatchMode(false);
                    }
                    // The bar is hidden even when batch mode was already off, and the
                    // notifications, unread indicator and list are refreshed for the same cache
                    // mode.
                    bottomBar.setVisibility(View.GONE);
                    Conversation.notifyChanged(cacheMode);
                    MessagingNotification.refreshNotifications(PrivateBoxActivity.this, false,
                            false, cacheMode);
                    MessagingNotification.updateUnreadIndicator(PrivateBoxActivity.this, cacheMode);
                    refreshList();
                    break;
            }
        }
    }

    private void logDebug(String format, Object... args) {
        String msg = String.format(format, args);
        Loger.d("PrivateBoxActivity", "[" + Thread.currentThread().getId() + "] " + msg);
    }

    /**
     * Checks or unchecks every row of the ListView, then redraws the rows. Returns false only when
     * the list has no rows.
     */
    private boolean checkAll(boolean needChecked) {
        ListView listView = getListView();
        int itemCount = listView.getCount();
        for (int i = 0; i < itemCount; i++) {
            listView.setItemChecked(i, needChecked);
        }

        if (conversationAdapter != null) {
            conversationAdapter.notifyDataSetChanged();
        }

        return itemCount == 0 ? false : true;
    }

    /**
     * Maps checked positions to thread ids by moving the adapter's cursor and reading column 0.
     * Entries with a false value are skipped, so {0:true, 3:false, 5:true} yields the ids of rows
     * 0 and 5. Any exception stops the loop and keeps the ids gathered so far; the adapter's
     * cursor is left at the last checked row.
     */
    private ArrayList getCheckedThreadIds() {
        ArrayList<Long> list = new ArrayList<Long>();
        SparseBooleanArray array = listView.getCheckedItemPositions();
        if (array != null && array.size() > 0) {
            Cursor cursor = conversationAdapter.getCursor();
            if (cursor != null && cursor.getCount() > 0) {
                int size = array.size();
                for (int i = 0; i < size; i++) {
                    try {
                        if (array.valueAt(i)) {
                            cursor.moveToPosition(array.keyAt(i));
                            long threadId = cursor.getLong(0);
                            list.add(threadId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Handles the positive button of the delete dialog. A null threadIds means all threads,
     * deleteLocked follows the checkbox, and token is a dialog id to show while deleting, with -1
     * meaning none.
     */
    public static class ThreadDeleteListener implements DialogInterface.OnClickListener {
        private final ArrayList threadIds;
        private final AdvancedAsyncQueryHandler queryHandler;
        private final Activity activity;

        private boolean deleteLocked;

        private int token;

        private LayoutUtils.ChangeListener deleteListener = null;

        public ThreadDeleteListener(ArrayList threadIds,
                AdvancedAsyncQueryHandler queryHandler, Activity activity,
                int token, LayoutUtils.ChangeListener deleteListener) {
            this.threadIds = threadIds;
            this.queryHandler = queryHandler;
            this.activity = activity;
            this.token = token;
            this.deleteListener = deleteListener;
        }

        public void setDeleteLocked(boolean deleteLocked) {
            this.deleteLocked = deleteLocked;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Builds an OR of thread_id equalities from the ids, or null for delete-all. The
            // actual deletion is handed to AddressHelper.runWithAddressCheck as a Runnable.
            String confirmString = threadIds == null ? null : SmsMmsDbUtils.buildEqualsOr(
                    "thread_id", threadIds);

            AddressHelper.runWithAddressCheck(activity, confirmString,
                    129,
                    new Runnable() {
                        @Override
                        public void run() {
                            // All threads and a single thread are deleted through the query
                            // handler, which reports to onDeleteComplete, and then the refresher
                            // is updated. Two or more threads go to ThreadDeleteTask without the
                            // wait dialog. An empty list matches none of the branches.
                            if (threadIds == null) {
                                Conversation.startDeleteAll(queryHandler,
                                        DELETE_CONVERSATION_TOKEN, deleteLocked);
                                if (token != -1) {
                                    activity.showDialog(token);
                                }
                                ContactRefresher.getInstance(queryHandler.getDbSrc()).refreshAll();
                            } else if (threadIds.size() == 1) {
                                Conversation.startDeleteThread(queryHandler,
                                        DELETE_CONVERSATION_TOKEN, deleteLocked,
                                        ((Long) threadIds.get(0)).longValue());
                                if (token != -1) {
                                    activity.showDialog(token);
                                }
                                ContactRefresher.getInstance(queryHandler.getDbSrc()).refreshThread(
                                        ((Long) threadIds.get(0)).longValue(), false);
                            } else if (threadIds.size() > 1) {
                                new ThreadDeleteTask(activity, deleteLocked, threadIds,
                                        queryHandler.getDbSrc(), deleteListener).execute();
                            }
                        }
                    }, queryHandler.getDbSrc());
        }
    }

    /**
     * A null id list becomes a count of -1, so the dialog asks about all conversations. Otherwise
     * the count is the list size and the list itself goes to ThreadDeleteListener.
     */
    public static void deleteThreadWithDialogConfirm(ArrayList ids,
            AdvancedAsyncQueryHandler queryHandler,
            Activity activity, boolean has_locked, int token,
            LayoutUtils.ChangeListener listener) {
        if (ids == null) {
            ThreadDeleteListener listerner = new ThreadDeleteListener(null, queryHandler, activity,
                    token, listener);
            confirmDeleteThreadDialog(listerner, -1, has_locked, activity);
        } else {
            int delCount = ids.size();
            ThreadDeleteListener listerner = new ThreadDeleteListener(ids, queryHandler, activity,
                    token, listener);
            confirmDeleteThreadDialog(listerner, delCount, has_locked, activity);
        }
    }

    /**
     * Managed dialogs are built once per id and then reused by showDialog, so the move-out dialog
     * reads the checked ids when it is confirmed rather than when it was built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case MODE_WAIT:
                dialog = createWaitDialog();
                break;
            case MODE_DISMISS_BATCH_DIALOG:
                dialog = createDeleteDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Not cancelable, so it stays up until onDeleteComplete dismisses it.
     */
    private Dialog createWaitDialog() {
        TimedProgressDialog pBar = new TimedProgressDialog(this);
        pBar.setCancelable(false);
        pBar.setMessage((CharSequence) getResources().getString(R.string.sms_delete_waiting));

        return pBar;
    }

    /**
     * Collects every recipient address of each checked thread, reloading each conversation by id,
     * and hands them to ContactImportTask with isImport false, while additions use true. A number
     * shared by two checked threads is added twice. Batch mode ends once the task is started.
     */
    private Dialog createDeleteDialog() {
        CustomAlertDialog editBox = new CustomAlertDialog(this);
        editBox.setTitle(R.string.alert_delete_title);

        editBox.setMessage(getString(R.string.alert_delete_contact));
        editBox.setPositiveButton(
                getString(R.string.alert_delete_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Long> checkedItemIds = getCheckedThreadIds();
                        ArrayList<String> numbers = new ArrayList<String>();
                        for (long id : checkedItemIds) {
                            Conversation conv = null;
                            conv = Conversation.loadConversation(PrivateBoxActivity.this,
                                    id, cacheMode, true);

                            if (conv != null) {
                                for (Recipient people : (Iterable<Recipient>) conv.getRecipients()) {
                                    numbers.add(people.getAddress());
                                }
                            }
                        }
                        importNumbers(numbers, false);
                        setBatchMode(false);

                    }
                });
        editBox.setNegativeButton(getString(R.string.cancel), null);
        return editBox;
    }

    /**
     * dismissDialog throws when the dialog was never shown, and that exception is dropped here.
     */
    private void dismissDialogSafely(int id) {
        try {
            dismissDialog(id);
        } catch (Exception e) {
        }
    }

    /**
     * Ends the unlocked session, so a new instance must unlock again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelectionStore.unlocked = false;
        Recipient.removeListener(conversationChangeListener);
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
            headBitmap = null;
        }

        listView = null;

        // The receiver is registered only when onCreate found a box, so unregistering can fail
        // when the activity finished early.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            if (Loger.isD())
                Loger.e("PrivateBoxActivity", "PrivateBoxActivity : BroadcastReceiver not register");
        }

        // Drops any contact preselection left by the picker.
        SelectionManager.getInstance("cache1").clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // In batch mode, Back clears the checks and leaves batch mode instead of closing the box.
        if (keyCode == KeyEvent.KEYCODE_BACK && conversationAdapter != null
                && conversationAdapter.isBatchMode()) {
            checkAll(false);
            setBatchMode(false);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Clears the checks before switching the choice mode so no stale checks carry over, then
     * redraws the rows and switches the batch bar and the header together.
     */
    private void setBatchMode(boolean needMarkMode) {
        if (conversationAdapter != null) {
            conversationAdapter.setBatchMode(needMarkMode);
        }
        if (listView != null) {
            listView.clearChoices();
            listView.setChoiceMode(needMarkMode ? ListView.CHOICE_MODE_MULTIPLE
                    : ListView.CHOICE_MODE_NONE);
        }

        if (conversationAdapter != null) {
            conversationAdapter.notifyDataSetChanged();
        }

        if (needMarkMode) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        setHeadMode(needMarkMode);
    }

    /**
     * Built only once, so every delete path shares one listener that ends batch mode.
     */
    private void initDeleteListener() {
        if (deleteListener == null) {
            deleteListener = new LayoutUtils.ChangeListener() {
                @Override
                public void onChanged(int mode, String contactName) {
                    setBatchMode(false);
                }
            };
        }
    }

    /**
     * Set in onPauseGuard; batch mode, theming and onDeleteComplete depend on it.
     */
    private View bottomBar;
    /**
     * Holds String[2] pairs of {name, number} built by loadContacts and stored on the UI thread.
     * It stays null until the first load, and is null again whenever the box has no numbers.
     */
    private ArrayList contactsList = null;

    /**
     * Returns the number half of each pair, skipping null pairs and numbers; the list is empty
     * before the first load.
     */
    public List getContactsNumbers() {
        List phones = new ArrayList();
        if (contactsList != null) {
            for (String[] pairs : (ArrayList<String[]>) contactsList)
                if (pairs != null && pairs[1] != null)
                    phones.add(pairs[1]);
        }
        return phones;
    }

    /**
     * A null or empty list starts no task. This activity is the task's save listener.
     */
    private void importNumbers(ArrayList entries, boolean isImport) {
        if (entries != null && entries.size() > 0) {
            ContactImportTask task = new ContactImportTask(this, entries, isImport, this);
            task.execute();
        }
    }

    private static final int UPDATE_CONTACT_LIST = 1;
    private static final int IMPORT_CONTACT_LIST = 2;

    /**
     * Created during construction on the main thread, so loadContacts' worker thread and
     * postNumbers both reach contactsList and the imports on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CONTACT_LIST:
                    contactsList = (ArrayList) msg.obj;
                    // A refresh deferred by a recipient change runs once the fresh number list has
                    // arrived.
                    if (refreshPending) {
                        refreshList();
                        refreshPending = false;
                    }
                    break;
                case IMPORT_CONTACT_LIST:
                    ArrayList list = (ArrayList) msg.obj;
                    importNumbers(list, true);
                    break;
            }
        }
    };

    /**
     * Imports are queued on the UI handler rather than started inline, including when called from
     * onActivityResult.
     */
    private void postNumbers(ArrayList entries) {
        Message msg = Message.obtain();
        msg.what = IMPORT_CONTACT_LIST;
        msg.obj = entries;
        uiHandler.sendMessage(msg);
    }


    /**
     * The list position picks the source: 0 opens the conversation search, 1 opens the contact
     * picker, 2 opens manual entry. Each choice logs its own statistics event.
     */
    private void showAddContactDialog() {
        CustomListDialog addListDialog = new CustomListDialog(this,
                R.layout.slide_audiosel_listview);
        addListDialog.setTitle(R.string.privatebox_handadd_private_contact_title);
        ArrayAdapter<String> addAdapter = new ArrayAdapter<String>(this,
                R.layout.slide_audiosellist_textitem, this.getResources().getStringArray(
                        R.array.add_to_privatebox_contact_actions));
        addListDialog.setAdapter(addAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent i = new Intent(PrivateBoxActivity.this,
                            ConversationContentSearchActivity.class);
                    startActivityForResult(i, REQUEST_CODE_SEARCH_CONTACT);
                    StatisticsUploader.logEvent("pb_status_bar_msg", null);
                } else if (which == 1) {
                    Intent importContactsIntent = new Intent(PrivateBoxActivity.this,
                            ContactsListActivity.class);
                    importContactsIntent.putExtra("remove_go_chat", true);
                    importContactsIntent.putExtra("return_numbers", true);

                    // Preselects the numbers already in the box in the picker; the selection is
                    // cleared again in onActivityResult and onDestroy.
                    List contactsNumbers = getContactsNumbers();
                    SelectionManager.getInstance("cache1").setNumbers(
                            contactsNumbers);

                    PrivateBoxActivity.this.startActivityForResult(importContactsIntent,
                            REQUEST_CODE_ADD_CONTACT);
                    StatisticsUploader.logEvent("pb_status_bar_contacts", null);
                } else if (which == 2) {
                    showInputContactDialog();
                    StatisticsUploader.logEvent("pb_status_bar_input", null);
                }
            }
        });
        addListDialog.show();
    }

    /**
     * Accepts one typed number: an invalid entry keeps the dialog open with an error, and a number
     * already in the box only shows a toast. The keyboard is requested after show() so the input
     * field exists.
     */
    private void showInputContactDialog() {
        final CustomAlertDialog editDialog = new CustomAlertDialog(
                PrivateBoxActivity.this);
        editDialog.setTitle(getString(R.string.privatebox_handadd_private_contact_title));
        editDialog.setCustomView(R.layout.add_private_contact);
        editDialog.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ArrayList<String> phones = new ArrayList<String>();
                        EditText phoneText = (EditText) editDialog
                                .getCustomView().findViewById(R.id.phone_num);
                        String phone = phoneText.getText().toString();
                        if (PhoneNumberValidator.isValid(phone)) {
                            if (!PrivateBoxChecker.contains(phone)) {
                                phones.add(phone);
                                postNumbers(phones);
                                editDialog.setDismissOnPositive(true);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.privatebox_phone_had_in),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Blank or whitespace-only input gets the "empty" error; anything else
                            // the validator rejects gets the "invalid" error.
                            if (phone.trim().length() == 0) {
                                phoneText
                                        .setError(getString(R.string.privatebox_phone_num_null));
                            } else {
                                phoneText
                                        .setError(getString(R.string.privatebox_phone_num_invalid));
                            }
                            editDialog.setDismissOnPositive(false);
                        }
                    }
                });
        editDialog.setNegativeButton(getString(R.string.cancel), null);
        editDialog.show();
        AppUtil.showKeyboard(this, (EditText) editDialog.getCustomView()
                .findViewById(R.id.phone_num));
    }

    /**
     * Reads the box's numbers on a new thread and resolves a display name for each; a number with
     * no recipient keeps a null name. The result is posted to uiHandler so contactsList is written
     * only on the main thread.
     */
    private void loadContacts() {
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> numbers = PrivateBoxChecker.listNumbers();
                Message msg = uiHandler.obtainMessage();
                msg.what = UPDATE_CONTACT_LIST;
                msg.obj = null;
                if (numbers != null && numbers.size() > 0) {
                    String number;
                    ArrayList info = new ArrayList();
                    for (int i = 0; i < numbers.size(); i++) {
                        number = numbers.get(i);
                        String[] pairs = new String[2];
                        pairs[1] = number;
                        Recipient recipient = Recipient.getByNumber(number, true);
                        if (recipient != null)
                            pairs[0] = recipient.getName();
                        info.add(pairs);
                    }
                    msg.obj = info;
                }
                uiHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Waits 500 ms on the UI handler before reloading the box's numbers after the refresher
     * finishes.
     */
    @Override
    public void onFinished() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        }, 500);
    }

}
