/*
 * Lists single-recipient conversations, lets the user tick several and returns the first address
 * of each ticked thread to the caller; outside multi-choice mode, tapping a row opens its compose
 * screen instead. onCreate starts an asynchronous thread query (token 1701), and
 * ThreadListQueryHandler hands the resulting cursor to a CursorLoaderThread. That thread builds
 * ConversationHeader rows off the UI thread, drops the ones shouldSkip rejects for the current
 * banType, and posts the finished list to messageHandler as message 1. The handler adopts that
 * list, rebuilds the adapter through filterConversations, keeps checked thread ids across the
 * rebuild and hides the loading view. A completed delete (token 1801) or the refresh listener
 * reruns the same query with refreshPending set.
 */
package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinListActivity;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.mainscreen.ConversationListEngine;
import com.nordelor.coolsms.ui.uiutil.ListSelection;
import com.nordelor.coolsms.util.AdvancedAsyncQueryHandler;
import com.nordelor.coolsms.util.CachedThreads;
import com.nordelor.coolsms.util.LayoutUtils;
import com.nordelor.coolsms.util.search.ContactSearcher;

import java.util.ArrayList;
import java.util.List;

public class ConversationContentSearchActivity extends BasicSkinListActivity{
    private View buttonBar;
    private Button submitButton;
    private Button cancelButton;
    private ThreadListQueryHandler queryHandler;
    /**
     * Rows the adapter currently shows, as returned by ContactSearcher; it may be the same object
     * as allConversations, which filterConversations checks before clearing it.
     */
    private List filteredList = null;
    private List allConversations = null;
    /**
     * True only when allConversations was created here (the empty fallback or a loader result)
     * rather than taken from the shared CachedThreads list; onDestroy clears the list's contents
     * only in that case.
     */
    private boolean ownsList = false;
    private ConversationListAdapter2 adapter = null;

    /**
     * Thread ids (Long) of checked rows, refilled by collectCheckedIds; used to re-check rows
     * after the adapter is replaced and to build the submit result.
     */
    private ArrayList selectedIds = null;

    private Handler messageHandler = null;
    /**
     * Set in onDestroy; the message handler and filterConversations test it so a loader result
     * arriving after teardown is ignored.
     */
    private boolean destroyed = false;

    /**
     * The one live loader; a newer query result stops the previous loader before starting its own.
     */
    private CursorLoaderThread loaderThread = null;

    private final int defaultMode = 1;

    /**
     * Marks a reload started by a delete or by the refresh listener; when its result arrives
     * during multi-choice mode, the handler leaves that mode first.
     */
    private boolean refreshPending = false;

    private LayoutUtils.ChangeListener refreshListener = null;

    /**
     * -1 means no extra filtering; 0 hides threads whose single number is whitelisted, 1 hides
     * those whose number is blocked (see shouldSkip).
     */
    private int banType = -1;

    private View progressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queryHandler = new ThreadListQueryHandler(0);
        Conversation.attach(this);
        loadBanType(savedInstanceState);
        initViews();
        // The handler must exist before startQuery, because onQueryComplete passes it to the
        // loader thread.
        createMessageHandler();
        destroyed = false;
        Conversation.attach(this);
        startQuery();
        // The query answers asynchronously, so the list stays hidden behind the loading view until
        // the handler calls hideProgress.
        showProgress();
    }

    /**
     * Saved state wins over the launching intent; a missing key in either leaves banType at -1.
     */
    private void loadBanType(Bundle bundle) {
        if(bundle != null) {
            banType = bundle.getInt("BAN_CONTACT_TYEP", -1);
        }else{
            Intent intent = getIntent();
            if(intent != null){
                banType = intent.getIntExtra("BAN_CONTACT_TYEP", -1);
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity applies the same filter as before.
        outState.putInt("BAN_CONTACT_TYEP", banType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        try {
            if (loaderThread != null) {
                // Stops the loader's row loop and closes its cursor if it is still running.
                loaderThread.destroy();
            }
            ListView listView = getListView();
            if (listView != null) {
                listView.setAdapter(null);
            }
            if (adapter != null) {
                adapter.unbindAll();
                adapter.clear();
            }
            adapter = null;
            if (filteredList != null) {
                filteredList.clear();
            }
            filteredList = null;
            // The CachedThreads list is shared with other code, so only a list this activity
            // created is emptied.
            if (allConversations != null && ownsList) {
                allConversations.clear();
            }
            allConversations = null;
            queryHandler = null;
            ConversationHeader.clearCache();
        } catch (Exception ex) {
            ;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Order matters: the adapter must exist before setBatchMode sets its check status, and the
     * button bar only exists once setBatchMode has run ensureButtonBar, so applyBackgrounds finds
     * no bar yet and ensureButtonBar styles it later.
     */
    private void initViews() {
        setContentView(R.layout.conversation_content_searchresult);
        applyBackgrounds();
        setupAdapter();
        setupItemClickListener();
        setBatchMode(true);
    }

    private void applyBackgrounds() {
        findViewById(R.id.conversation_content_search_layout).setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_main_screen_bg));
        ListView listView = getListView();
        if (listView != null) {
            listView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_inbox_bg_default));
        }
        applyButtonBarBackgrounds();
    }

    private void applyButtonBarBackgrounds() {
        if (buttonBar != null) {
            buttonBar.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_bottom_bar_background));
            submitButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_button_selector));
            cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_button_selector));
            findViewById(R.id.divider).setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.common_bottom_divider_bg));
        }
    }

    /**
     * Set up the list adapter.
     */
    private void setupAdapter() {
        ListView listView = getListView();
        if (listView != null) {
            // Create the list adapter and set it on the list view
            allConversations = CachedThreads.getCachedThreads();

            if (allConversations == null) {
                allConversations = new ArrayList(1);
                ownsList = true;
            }
            adapter = new ConversationListAdapter2(this, R.layout.conversation_list_item, -1, allConversations, false);

            listView.setAdapter(adapter);
            listView.setDivider(null);

            // Set up the item listener
            setupItemClickListener();
        }
    }

    private void setupItemClickListener() {
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // In multi-choice mode a tap only toggles a check; the bar is shown while at least
                // one row is checked and hidden once none are.
                if (isSelectionMode()) {
                    long[] checkedIds = ListSelection.getCheckedIds(getListView());
                    if (checkedIds == null || checkedIds.length == 0) {
                        buttonBar.setVisibility(View.GONE);
                    } else {
                        buttonBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    ConversationHeader h = null;
                    NumberList numbers = null;
                    String numbersString = null;
                    // Only ConversationListItemPanel rows open compose, with the thread id and
                    // recipients joined into one address string, or null when there are no
                    // recipients.
                    if (view instanceof ConversationListItemPanel) {
                        h = ((ConversationListItemPanel) view).getConversationHeader();
                        numbers = h.getRecipients();
                        numbersString = numbers != null ? numbers.toAddressString() : null;
                        openCompose(h.getThreadId(), numbersString);
                    }
                }
            }
        };
        getListView().setOnItemClickListener(listener);
    }

    /**
     * Replaces the adapter with a new one over the search result instead of updating the old one
     * in place; synchronized and skipped once the activity is destroyed.
     */
    private synchronized void filterConversations(String query) {
        if (!destroyed) {
            if (filteredList != null) {
                // Skipping the clear when both names refer to one list keeps the master list from
                // being emptied.
                if (filteredList != allConversations) {
                    filteredList.clear();
                    filteredList = null;
                }
            }

            filteredList = ContactSearcher.search(allConversations, query);

            ListView listView = getListView();
            if (listView != null) {
                ConversationListAdapter2 oldAdapter = adapter;

                adapter = null;

                adapter = new ConversationListAdapter2(this, R.layout.conversation_list_item, -1, filteredList, false);

                listView.setAdapter(adapter);

                // The old adapter is unbound only after the list view has switched to the new one.
                oldAdapter.unbindAll();
            }
        }
    }

    /**
     * Open a compose message activity for a thread ID and its recipient numbers.
     *
     * @param id
     * @param number
     */
    private void openCompose(long id, String number) {
        startActivity(MessageIntents.newComposeIntent(this, id, number, 0).putExtra("from_inside", true));
    }

    /**
     * clearChoices drops every check before the mode changes, so a caller that wants to keep the
     * selection must collect the ids first and restore them afterwards, as the message handler
     * does.
     */
    private void setBatchMode(boolean set) {
        ensureButtonBar();
        ListView listView = getListView();
        listView.clearChoices();
        listView.setChoiceMode(set ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        if (adapter != null) {
            adapter.setInCheckStatus(set);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Built once: the first call inflates the stub, and when no stub is found it falls back to the
     * view with id button_bar_contact; the bar starts hidden until a row is checked.
     */
    private void ensureButtonBar() {
        if (buttonBar == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.button_bar);
            if (stub != null) {
                buttonBar = stub.inflate();
            } else {
                buttonBar = findViewById(R.id.button_bar_contact);
            }
            buttonBar.setVisibility(View.GONE);

            submitButton = (Button) buttonBar.findViewById(R.id.submit);
            cancelButton = (Button) buttonBar.findViewById(R.id.cancel);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads checked positions again at click time; with nothing checked, the click
                    // does nothing.
                    collectCheckedIds();
                    if (selectedIds != null && selectedIds.size() > 0) {
                        int size = selectedIds.size();
                        // One slot per selected id; a slot stays null when its thread cannot be
                        // loaded or has no numbers, e.g. ids {a, b, c} with b gone give {addrA,
                        // null, addrC}.
                        String[] addrs = new String[size];
                        for(int i = 0; i < size; i ++){
                            Conversation conv = Conversation.fromThreadId(ConversationContentSearchActivity.this, ((Long) selectedIds.get(i)).longValue(), 0, true);
                            if(conv != null){
                                NumberList numbers = conv.getNumbers();
                                if(numbers != null && numbers.size() > 0){
                                    // Only the first recipient is taken; the loader already
                                    // excludes threads with several recipients.
                                    Recipient recipient = numbers.get(0);
                                    addrs[i] = recipient.getAddress();
                                }
                            }
                        }
                        Intent i = new Intent();
                        i.putExtra("numbers", addrs);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            applyButtonBarBackgrounds();
        }
    }

    private boolean isSelectionMode() {
        return (getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void startQuery() {
        // Token 1701 routes the cursor to the matching case in onQueryComplete.
        Conversation.startQuery(queryHandler, 1701);
    }

    private void createMessageHandler() {
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1: {
                    if (!destroyed) {
                        try {
                            // A refresh during selection leaves multi-choice mode, which clears
                            // the checks, so the mode read below is then NONE and no restore
                            // follows.
                            if (refreshPending && isSelectionMode()) {
                                setBatchMode(false);
                            }
                            allConversations = null;
                            allConversations = (List) msg.obj;
                            ownsList = true;

                            ListView listView = getListView();
                            int mode = listView.getChoiceMode();

                            // Ids must be collected before filterConversations swaps adapters,
                            // because checked positions refer to the old adapter's rows.
                            if (mode == ListView.CHOICE_MODE_MULTIPLE) {
                                collectCheckedIds();
                            }
                            filterConversations(null);

                            if (mode == ListView.CHOICE_MODE_MULTIPLE) {
                                // setBatchMode gives the new adapter its check status and clears
                                // choices; restoreCheckedItems then re-checks the rows by thread
                                // id.
                                setBatchMode(true);
                                restoreCheckedItems();
                            }

                            if (refreshPending) {
                                refreshPending = false;
                            }

                            // Closes the refreshing dialog (id 12) when a reload shows it; on the
                            // first load it was never shown and the wrapper absorbs the exception.
                            dismissDialogSafely(12);

                            hideProgress();
                            // The loader has already finished by now, so this only drops its
                            // references.
                            if (loaderThread != null) {
                                loaderThread.destroy();
                            }
                        } catch (Exception ex) {
                            ;
                        }
                    }
                }
                break;
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Id 8 is the delete progress dialog and id 12 the refreshing dialog; both are built by
     * createProgressDialog and cannot be cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
        case 8: {
            d = createProgressDialog(R.string.delete_thread);
        }
            break;
        case 12: {
            d = createProgressDialog(R.string.refreshing);
        }
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }

        return d;
    }

    private Dialog createProgressDialog(int resId) {
        TimedProgressDialog tpg = new TimedProgressDialog(this);
        tpg.setCancelable(false);
        tpg.setMessage((CharSequence) getString(resId));
        return tpg;
    }

    /**
     * Activity.dismissDialog throws IllegalArgumentException for an id that was never shown; that
     * exception, and any other, is ignored here.
     */
    private void dismissDialogSafely(int id) {
        try {
            dismissDialog(id);
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Maps checked positions to adapter item ids; entries whose value is false (rows checked and
     * then unchecked) are skipped, e.g. {2:true, 5:false, 7:true} yields the ids of rows 2 and 7.
     */
    private void collectCheckedIds() {
        if (selectedIds == null) {
            selectedIds = new ArrayList();
        } else {
            selectedIds.clear();
        }
        if (adapter != null) {
            ListView listView = getListView();
            SparseBooleanArray array = listView.getCheckedItemPositions();
            if (array != null && array.size() > 0) {
                int size = array.size();
                for (int i = 0; i < size; ++i) {
                    if (array.valueAt(i)) {
                        int index = array.keyAt(i);
                        selectedIds.add(adapter.getItemId(index));
                    }
                }
            }
        }
    }

    /**
     * Ids whose thread is missing from the new list (findPositionByThreadId gives -1) are left
     * unchecked.
     */
    private void restoreCheckedItems() {
        ListView listView = getListView();
        if (listView != null) {
            if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                return;
            }
        }
        if (adapter != null) {
            if (adapter.getCount() > 0) {
                if (selectedIds != null && selectedIds.size() > 0) {
                    int size = selectedIds.size();
                    for (int i = 0; i < size; ++i) {
                        int position = adapter.findPositionByThreadId(((Long) selectedIds.get(i)).longValue());
                        if (position != -1) {
                            listView.setItemChecked(position, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created once and reused; each change shows the refreshing dialog, marks a pending refresh
     * and reruns the thread query.
     */
    private void createRefreshListener() {
        if (refreshListener == null) {
            refreshListener = new LayoutUtils.ChangeListener() {
                @Override
                public void onChanged(int which, String name) {
                    showDialog(12);
                    refreshPending = true;
                    startQuery();
                }
            };
        }
    }

    /**
     * Null conversations or headers and threads with several recipients are always skipped; with
     * banType 0 or 1 a thread holding exactly one number is skipped when that number is
     * whitelisted or blocked, and every other case keeps the row.
     */
    private boolean shouldSkip(Conversation c, ConversationHeader h){
        boolean skip = false;
        if(c == null || h == null){
            skip = true;
        }else{
            if(h.hasMultipleRecipients()){
                skip = true;
            }else if(banType != -1){
                if(h.hasMultipleRecipients()){
                    skip = true;
                }else{
                    NumberList nl = c.getNumbers();
                    if(nl != null && nl.size() == 1){
                        if(banType == 0){
                            if(SmsInterceptionManager.getInstance().isWhitelisted(nl.get(0).getAddress())){
                                skip = true;
                            }
                        }else if(banType == 1){
                            if(ISecurityAndPrivacy.getInstance().isBlocked(nl.get(0).getAddress())){
                                skip = true;
                            }
                        }
                    }
                }
            }
        }
        return skip;
    }

    /**
     * Builds the row list on its own thread; the running flag, checked before each row, lets
     * destroy end the loop early.
     */
    private class CursorLoaderThread extends Thread {
        private Cursor cursor = null;
        private Handler handler = null;
        private boolean running = true;

        public CursorLoaderThread(Cursor cur, Handler h) {
            cursor = cur;
            handler = h;
        }

        /**
         * Called from the UI thread; nulling the handler and closing the cursor make an unfinished
         * run stop without posting.
         */
        public void destroy() {
            running = false;
            try {
                handler = null;
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                if (cursor != null) {
                    if (handler != null) {
                        if (running) {
                            // The full list is built before it is posted, so the UI thread never
                            // sees a partial result.
                            List list = new ArrayList();
                            if (cursor.moveToFirst()) {
                                do {
                                    if (!running) {
                                        break;
                                    }
                                    Conversation conv = Conversation.fromCursor(getApplicationContext(), cursor);
                                    ConversationHeader header = new ConversationHeader(getApplicationContext(), conv);
                                    if(!shouldSkip(conv, header)){
                                        // Search keys are computed here, off the UI thread, and
                                        // only for rows that are kept.
                                        header.updateSearchKeys(getApplicationContext());
                                        list.add(header);
                                    }
                                } while (cursor.moveToNext());
                            }
                            // A loader destroyed during the loop posts nothing.
                            if (running) {
                                Message msg = handler.obtainMessage(1);
                                msg.obj = list;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Whether the loop succeeds or throws, the cursor is closed and the thread marks
                // itself stopped.
                try {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    handler = null;
                    running = false;
                } catch (Exception ex) {
                }
            }
        }
    }

    private final class ThreadListQueryHandler extends AdvancedAsyncQueryHandler {
        public ThreadListQueryHandler(int token) {
            super(token);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            // A null cursor starts no loader.
            case 1701: {
                if (cursor != null) {
                    if (loaderThread != null) {
                        // Removing queued results from the previous loader keeps a stale list from
                        // replacing the newer one.
                        messageHandler.removeMessages(1);
                        loaderThread.destroy();
                    }
                    loaderThread = new CursorLoaderThread(cursor, messageHandler);
                    loaderThread.start();
                }
            }
                break;
            // The cookie carries the pending delete operations; haveThread is true only when the
            // cursor has at least one row, and the dialog gets the refresh listener so a completed
            // change reloads the list.
            case 1802: {
                ArrayList operations = (ArrayList) cookie;
                createRefreshListener();
                boolean haveThread = (cursor != null && cursor.getCount() > 0) ? true : false;
                if (cursor != null) {
                    cursor.close();
                }
                ConversationListEngine.showDeleteDialog(operations, queryHandler, ConversationContentSearchActivity.this, haveThread, false, 8,
                        refreshListener);
            }
                break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
            // After a delete, notifications and the unread indicator are updated, the delete
            // progress dialog makes way for the refreshing dialog, and the list is queried again
            // with refreshPending set.
            case 1801: {
                Conversation.deleteThreads(0);
                MessagingNotification.refreshNotifications(ConversationContentSearchActivity.this, false, false, 0);
                MessagingNotification.updateUnreadIndicator(ConversationContentSearchActivity.this, 0);
                dismissDialogSafely(8);
                showDialog(12);
                refreshPending = true;
                ConversationContentSearchActivity.this.startQuery();
            }
                break;
            }
        }
    }
    /**
     * Inflates the loading view and hides the list; when the stub is not found, nothing changes.
     */
    private void showProgress() {
        ViewStub vs = (ViewStub)findViewById(R.id.conversationcontentsearchbox_progressstub);
        if (vs != null) {
            progressView = vs.inflate();
            ListView lv = getListView();
            if (lv != null) {
                lv.setVisibility(View.GONE);
            }
            TextView tv = (TextView)progressView.findViewById(R.id.linear_textview);
            tv.setText(R.string.loading);
        }
    }

    /**
     * Does nothing unless showProgress inflated the loading view.
     */
    private void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
            ListView lv = getListView();
            if (lv != null) {
                lv.setVisibility(View.VISIBLE);
            }
        }
    }
}
