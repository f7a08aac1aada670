/*
 * Connects the compose screen's input controls: the bottom operation panel with its text editor
 * and send or dual-SIM buttons, the attachment editor, and the attach panel below the input. The
 * constructor binds the attachment editor and reads screen metrics. init() must then run before
 * anything that uses bottomPanel or editText. The attach panel is built lazily into the
 * attach_panel container and is shown, hidden or closed here, which also drives its ad counters.
 * messageHandler is handed to the attachment editor and the attach panel, and turns their numeric
 * message codes into sending, contact picking, attachment viewing or message reset.
 * refreshSendState recomputes the enabled state of the send and SIM buttons from the activity's
 * readiness.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.media.MessagePart;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.media.VCardMedia;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.ui.AttachmentEditor;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.google.android.mms.MmsUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class ComposeMessageEditor implements View.OnTouchListener, TextView.OnEditorActionListener {
    private final int spellcheckMenuId = 12;
    protected ComposeMessageActivity activity;
    protected MediaEventListener mediaListener;
    protected EditText editText;
    protected ImageButton attachButton = null;
    protected ImageButton emojiButton = null;
    private AttachmentEditor attachmentEditor;
    private ComposeMessageBottomOperationPanel bottomPanel;
    /**
     * Set to 2 whenever the attach panel is hidden, closed or reset.
     */
    private int attachState = 2;
    private int nextAction = 0;
    private boolean useSimSwitch = true;
    private View.OnCreateContextMenuListener contextMenuListener = null;
    private MenuItem.OnMenuItemClickListener menuItemListener = null;
    protected View.OnClickListener clickListener = null;
    protected View editPanel = null;
    protected View sendPanel = null;
    protected LinearLayout attachPanelView;
    public int simMode = 2;
    private boolean pendingSend = false;
    protected boolean inputLocked = false;
    protected boolean attachInProgress = false;
    protected boolean panelChanged = false;
    public boolean editing = false;
    /**
     * Static, so the value is shared by every editor instance. hideKeyboard sets it back to 0.
     */
    public static int keyboardState = 0;
    protected int orientation = 0;
    /**
     * Placeholder value, replaced in initViews by a dimension resource. It is used as the pixel
     * threshold in isKeyboardShown.
     */
    protected int keyboardBreakPoint = 100;
    protected Handler handler = null;
    private AttachPanel attachPanel = null;
    /**
     * modeHidden and modeAttach double as the pager tab indexes passed to showAttachPanel and
     * selectTab.
     */
    private static int modeHidden = 0;
    private static int modeAttach = 1;
    protected LinearLayout inputArea;
    protected ComposeMainView mainView;
    protected ComposeMessageTheme skin;
    private int retryCount = 4;
    private int defaultSimIndex = 2;

    public ComposeMessageEditor(ComposeMessageActivity activity, ComposeMainView view, MediaEventListener callback) {
        this.activity = activity;
        mediaListener = callback;
        mainView = view;
        skin = this.activity.getComposetMessageskin();
        initViews();
    }

    protected void initViews() {
        attachmentEditor = (AttachmentEditor) findView(R.id.attachment_editor);
        // messageHandler is declared further down, but field initializers run before the
        // constructor body, so it is already built here.
        attachmentEditor.setHandler(messageHandler);
        orientation = getResources().getConfiguration().orientation;
        keyboardBreakPoint = getResources().getDimensionPixelOffset(R.dimen.keybord_break_point);
    }

    public boolean hasAttachPanel() {
        return null != attachPanelView;
    }

    /**
     * Passing true rebuilds the panel even when one exists, replacing every child of the
     * container. If the layout has no attach_panel view, nothing is built and attachPanel keeps
     * its previous value.
     */
    public void createAttachPanel(boolean create) {
        if (create || attachPanelView == null) {
            attachPanelView = (LinearLayout) findView(R.id.attach_panel);
            if (attachPanelView != null) {
                attachPanel = new AttachPanel(activity, messageHandler, editText, mediaListener);
                // The editor is set before showPanel, because the panel calls back into it when
                // tabs change or when it is closed.
                attachPanel.setEditor(this);
                attachPanel.showPanel();
                View panelView = attachPanel.getPanelView();
                attachPanelView.removeAllViews();
                attachPanelView.addView(panelView);
            }
        }
    }

    public AttachPanel getAttachPanel() {
        return attachPanel;
    }

    public void ensureAttachPanel() {
        if (attachPanelView == null) {
            createAttachPanel(true);
        }
    }

    public void resetEditor() {
        bottomPanel.resetEditPanel();
    }

    public void refreshEditorHint() {
        bottomPanel.setTextEditorHint();
    }

    public void insertText(CharSequence text) {
        bottomPanel.insertInputText(text);
    }

    public void refreshEditor() {
        bottomPanel.updateTextEditor();
    }

    public void onShown() {

    }

    public void checkMaxLine() {
        bottomPanel.checkTextEditorMaxLine();
    }

    // Sets through reflection a selection callback that opens the action mode but handles no item.
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void installActionModeCallback() {
        try {
            Class<?> cls = Class.forName("android.view.ActionMode$Callback");
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Boolean ret = null;
                    if (method.getName().equals("onCreateActionMode")) {
                        ret = true;
                    } else if (method.getName().equals("onPrepareActionMode")) {
                        ret = true;
                    } else if (method.getName().equals("onActionItemClicked")) {
                        ret = false;
                    } else if (method.getName().equals("onDestroyActionMode")) {
                    }
                    // Create and prepare return true so the action mode appears. Item clicks
                    // return false so they are not consumed. The null result fits
                    // onDestroyActionMode, which returns nothing.
                    return ret;
                }
            };
            Object proxy = Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, handler);
            Method mtd = EditText.class.getMethod("setCustomSelectionActionModeCallback", new Class[]{cls});
            // bottomPanel.editor must exist, so init() has to run first. Any reflection failure is
            // printed and ignored, leaving the default callback in place.
            mtd.invoke(bottomPanel.editor, proxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void registerContextMenu() {
        if (contextMenuListener == null) {
            // The item listener is created before the menu listener because each menu build
            // attaches menuItemListener to the new item.
            ensureMenuListener();
            contextMenuListener = new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add(0, spellcheckMenuId, 0, activity.getString(R.string.spellcheck)).setOnMenuItemClickListener(menuItemListener);
                }
            };
        }
        // Listeners are created once but attached on every call, so calling this again is
        // harmless.
        editText.setOnCreateContextMenuListener(contextMenuListener);
    }

    private void ensureMenuListener() {
        if (menuItemListener == null) {
            menuItemListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A click on the spellcheck item only consumes the event through the true
                    // return. No other action is taken.
                    switch (item.getItemId()) {
                        case spellcheckMenuId: {

                            break;
                        }
                    }
                    return true;
                }
            };
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both key-event branches return false, so hardware keys fall through to the default
        // handling. A null event, from the IME action button, sends when the activity is ready and
        // returns true. When the activity is not ready it still returns true without sending.
        boolean handled = true;
        if (event != null) {
            if (!event.isShiftPressed()) {
                handled = false;
            } else {
                handled = false;
            }
        } else if (activity.isPreparedForSending()) {
            activity.confirmSendMessageIfNeeded();
            handled = true;
        }
        return handled;
    }

    public void initDoubleSim() {
        bottomPanel.initDoubleSimButtons();
    }

    public void refreshSendState() {
        boolean valid;
        // The main send button is enabled only when the activity is ready and no attachment is
        // pending. Ready with a pending attachment enables the attachment editor's own send button
        // instead.
        if (activity.isPreparedForSending()) {
            if (!getWorkingMessage().hasPendingAttach()) {
                valid = true;
            } else {
                attachmentEditor.setCanSend(true);
                valid = false;
            }
        } else {
            if (attachmentEditor != null) {
                attachmentEditor.setCanSend(false);
            }
            valid = false;
        }
        bottomPanel.applyEnabledState(skin, valid, editing);
        bottomPanel.sendButton.setEnabled(valid);
        skin.applySendButton(valid, editing);
        DualSimApi api = activity.getSimApi();
        if (activity.isDoubleSim()) {
            if (useSimSwitch) {
                // Each SIM button needs a valid state and that SIM to be active. For example,
                // valid with only SIM 1 active gives (true, false), and an invalid state gives
                // (false, false).
                setDualSimEnabled(valid ? api.isSim1Active() : false, valid ? api.isSim2Active() : false);
                if (DualSimUtil.getSubIdColumn()) {
                    skin.applySimIcons(bottomPanel.sendButtonSim1, bottomPanel.sendButtonSim2, false, false);
                }
            } else {
                bottomPanel.updateDualSimButtons(skin, false, false);
            }
        }
    }

    private void setDualSimEnabled(boolean sim1Enabled, boolean sim2Enabled) {
        bottomPanel.updateDualSimButtons(skin, sim1Enabled, sim2Enabled);
    }

    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        bottomPanel.updateCounter(sequence, start, before, count);
    }

    public void syncDraftState() {
        if (bottomPanel != null) {
            bottomPanel.setEditingState(editing);
        }
    }

    public boolean isKeyboardShown() {
        int listViewHeight = mainView.getHeight();
        int currentHeight = getResources().getDisplayMetrics().heightPixels;
        // The keyboard counts as shown when the main view's height differs from the display height
        // by more than the break point. For example, a display of 1920 and a view of 1100 differ
        // by 820, which is above 100, so the result is true.
        return Math.abs(listViewHeight - currentHeight) > keyboardBreakPoint;
    }

    public boolean isAttachPanelShown() {
        return attachPanelView != null && attachPanelView.getVisibility() == View.VISIBLE;
    }

    public void findButtons() {
        attachButton = (ImageButton) findView(R.id.add_attach_button);
        emojiButton = (ImageButton) findView(R.id.add_emoji_button);
    }

    public void showAttachPanel(int fromTab) {
        ensureAttachPanel();
        // Tab 1 shows the tab ad and tab 0 refreshes the content adapter. Any other value does
        // neither, but is still passed to selectTab.
        if (fromTab == modeAttach) {
            attachPanel.showTabAd();
        } else {
            if (fromTab == modeHidden) {
                attachPanel.refreshAttachAdapter();
            }
        }
        ViewGroup parent = (ViewGroup) attachPanel.getPanelView().getParent();
        // The panel view is moved only when it already sits under another parent. A detached panel
        // view is not added here.
        if (parent != null) {
            if (parent != attachPanelView) {
                View panelView = attachPanel.getPanelView();
                parent.removeView(panelView);
                attachPanelView.addView(panelView);
            }
        }
        int orientation = getResources().getConfiguration().orientation;
        attachPanel.resizePanel(orientation);
        attachPanelView.setVisibility(View.VISIBLE);
        // The tab switch is delayed inside AttachPanel, so the panel becomes visible first and
        // then changes page.
        attachPanel.selectTab(fromTab);
        attachButton.clearAnimation();
        resetAttachState();
        activity.setSelectionBottom(50, 1);
    }

    public void setAttachPanelTab(int tab) {
        attachPanel.onTabSelected(tab);
    }

    private void resetAttachState() {
        if(panelChanged){
            if(attachPanel != null && attachPanel.getAttachAdapter() != null) {
                // Runs only after markPanelChanged, and the flag is cleared so the tab is
                // reselected only once per change.
                attachPanel.getAttachAdapter().reselectTab();
            }
            panelChanged = false;
        }
    }

    public void markPanelChanged() {
        panelChanged = true;
    }

    public void hideAttachPanel() {
        // Does nothing in landscape. closeAttachPanel has no orientation check.
        if (attachPanelView != null && attachPanel != null && !isLandscape()) {
            attachPanel.updateLayout();
            skin.applyAttachState(false);
            setDefaultAttachIcon();
            attachPanelView.setVisibility(View.GONE);
            attachState = 2;
            refreshSendState();
        }
    }

    public boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        // Only LANDSCAPE returns true. Portrait and any other orientation value count as not
        // landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        } else {
            return false;
        }
    }

    public void closeAttachPanel() {
        // nextAction chooses which ad counter advances: 1 uses the tab-ad counter in
        // onAttachAdShown and 0 uses the panel's countAdView. The hiding steps below run in every
        // case.
        if (nextAction == 1) {
            onAttachAdShown();
        } else if(nextAction == 0){
            if (attachPanelView != null && attachPanel != null) {
                attachPanel.countAdView();
            }
        }
        if (attachPanelView != null && attachPanel != null) {
            attachPanel.updateLayout();
            skin.applyAttachState(false);
            setDefaultAttachIcon();
            attachPanelView.setVisibility(View.GONE);
            attachState = 2;
            refreshSendState();
        }
        // Runs even when no attach panel exists, so bottomPanel must be set by init().
        bottomPanel.refreshLayout();

    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        keyboardState = 0;
        attachInProgress = false;
    }

    protected void setAttachIcon() {
        setAttachButtonDrawable(8194);
    }

    private void setDefaultAttachIcon() {
        setAttachButtonDrawable(8193);
    }

    protected void setAttachButtonDrawable(int resId) {
        activity.setAttachPanelButtonDrawable(resId);
    }

    public boolean isAttachPanelVisible() {
        // When this returns true, the AttachPanel call has also closed the panel through
        // closeAttachPanel.
        return attachPanelView == null || attachPanel == null ? false : attachPanel.isAttachPanelVisible(attachPanelView);
    }

    protected WorkingMessage getWorkingMessage() {
        return activity.getWorkingMessage();
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (bottomPanel != null) {
            bottomPanel.onActivityConfigurationChanged(configuration);
        }
        if (attachPanel != null) {
            attachPanel.onConfigurationChanged(configuration);
        }
    }

    public void setEditing(boolean value) {
        this.editing = value;
        if (attachPanel != null) {
            // The pager adapter is rebuilt over the current page containers whenever editing
            // changes.
            attachPanel.initPages();
        }
        if (this.editing) {
            // Turning editing off leaves the counter's visibility unchanged.
            bottomPanel.counterView.setVisibility(View.GONE);
        }
    }

    protected View findView(int id) {
        return activity.findViewById(id);
    }

    protected Resources getResources() {
        return activity.getResources();
    }

    public void resetAttachPanel() {
        // Only the panel's adapters are dropped. attachPanelView stays set, so ensureAttachPanel
        // will not rebuild the panel, while createAttachPanel(true) will.
        attachState = 2;
        if (attachPanel != null) {
            attachPanel.destroyPanel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes presses on the input area that land above its top edge, where y is negative.
        // Every other touch is passed on.
        if (v == inputArea && event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < 0) {
            return true;
        } else {
            return false;
        }
    }

    public AttachmentEditor getAttachmentEditor() {
        return attachmentEditor;
    }

    public Handler getMessageHandler() {
        return messageHandler;
    }

    public EditText getEditText() {
        return editText;
    }

    public View getInputArea() {
        // Returns the double-send button container from the bottom panel.
        return bottomPanel.doubleSendButtonContainer;
    }

    public ImageButton getEmojiButton() {
        return emojiButton;
    }

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            DualSimApi api = activity.getSimApi();
            // Codes 7 and 8 share one branch. Codes 11 and 12 send only after setting the SIM id
            // of the first or second SIM. Unknown codes are ignored.
            switch (msg.what) {
                case 2:
                    if (activity.isPreparedForSending()) {
                        activity.confirmSendMessageIfNeeded();
                    }
                    break;
                case 3:
                    AddressHelper.pickContacts(activity, activity.getWorkingMessage(), 1, false);
                    break;
                case 7:
                case 8:
                    AddressHelper.pickContacts(activity, activity.getWorkingMessage(), 2, false);
                    break;
                case 9:
                    // Any failure, such as a missing slideshow or first slide, is swallowed and
                    // nothing is opened.
                    try {
                        MessageSlide slide = activity.getWorkingMessage()
                                .getSlideshow().getSlide(0);
                        if (slide != null) {
                            MessagePart part = slide.getImage();
                            activity.startPictureViewer(part);
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 10:
                    activity.getWorkingMessage().clearAttachments();
                    break;
                case 11:
                    if (activity.isPreparedForSending()) {
                        activity.setSendSimId(api.getSim1Id());
                        activity.confirmSendMessageIfNeeded();
                    }
                    break;
                case 12:
                    if (activity.isPreparedForSending()) {
                        activity.setSendSimId(api.getSim2Id());
                        activity.confirmSendMessageIfNeeded();
                    }
                    break;
                case 13:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri root = activity.getWorkingMessage().getDataUri();
                        SlideshowModel model = activity.getWorkingMessage().getSlideshow();
                        // Falls back to a generic application type. Text/plain is chosen only when
                        // the first slide holds text alone and its content type is a text type.
                        String type = "application/*";
                        if (model != null) {
                            MessageSlide slide = model.getSlide(0);
                            if (slide != null) {
                                if (slide.isTextOnly() && MmsUtil.isTextType(slide.getText().getContentType())) {
                                    type = "text/plain";
                                }
                            }
                        }
                        intent.setDataAndType(root, type);
                        activity.startActivity(intent);
                    } catch (Exception e) {

                    }
                    break;
                case 15:
                    try {
                        VCardMedia vcard = activity.getWorkingMessage().getSlideshow().getSlide(0).getVCard();
                        vcard.loadContacts();
                        List<ContactDataItem> list = vcard.getContacts();
                        if (list != null && list.size() > 0) {
                            Uri uri = vcard.getUri();
                            String name = vcard.getContactNames();
                            // One contact opens a single contact view. Two or more open the list.
                            // An empty or null list opens nothing.
                            if (list.size() == 1) {
                                PackageUtil.openContact(activity, list.get(0), uri, name);
                            } else {
                                PackageUtil.openContacts(activity, list, uri, name);
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 16:
                    activity.getWorkingMessage().resetMessage();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /** An inactive editor puts away the keyboard panel; init() may not have run yet. */
    public void setActive(boolean active) {
        // Only the inactive case acts. The bottom panel null check covers a call made before
        // init().
        if (!active && bottomPanel != null) {
            bottomPanel.hideKeyboardPanel();
        }
    }

    /** Shows the text input and the emoji button again after a slideshow had hidden them. */
    public void resetInputViews() {
        editText.setVisibility(View.VISIBLE);
        if (emojiButton != null) {
            emojiButton.setVisibility(View.VISIBLE);
        }
    }

    /** Drops the attach panel and pending handler messages when the screen goes away. */
    public void release() {
        // A null token removes every pending callback and message on this handler.
        messageHandler.removeCallbacksAndMessages(null);
        // destroyPanel calls destroy on the adapter without a null check, so it is skipped once
        // the adapter has already been cleared.
        if (attachPanel != null && attachPanel.getAttachAdapter() != null) {
            attachPanel.destroyPanel();
        }
    }

    public void insertSignature(String signature) {
        bottomPanel.insertSignature(signature);
    }


    void openFirstAttachTab() {
        showAttachPanel(modeHidden);
    }

    void openSecondAttachTab() {
        showAttachPanel(modeAttach);
    }

    /**
     * findButtons must run after the layout is set, and editText is taken from the bottom panel's
     * editor. Methods that use bottomPanel or editText depend on this call.
     */
    public void init() {
        findButtons();
        bottomPanel = new ComposeMessageBottomOperationPanel(activity);
        bottomPanel.setHost(this);
        editText = bottomPanel.editor;
    }

    public void onAttachAdShown() {
        SharedPreferences pref = SharedPrefsHelper.getCommonPreferences(MmsApp.getApplication().getApplicationContext());
        // Same counter logic as AttachPanel.countAdView. A stored 0 becomes 1, which resets the
        // counter to 0 and fetches the tab-ad slot.
        int adIndex = pref.getInt("pref_key_ad_2003", 0) + 1;

        if ((adIndex < 1)) {
            pref.edit().putInt("pref_key_ad_2003", adIndex).commit();
        } else {
            pref.edit().putInt("pref_key_ad_2003", 0).commit();
            AdConfig.fetchAdSlot(MmsApp.getApplication(), 220, 1, true);
        }
        // The panel may not exist yet, so the tab-ad refresh is skipped in that case.
        if (attachPanel != null) {
            attachPanel.refreshTabAd();
        }
    }

    public void resetAttachAdapter() {
        if (attachPanel != null && attachPanel.getAttachAdapter() != null) {
            attachPanel.getAttachAdapter().resetTabs();
        }
    }
}
