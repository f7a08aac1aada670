/*
 * Bottom bar of the compose screen. It wires the message EditText, the character counter, the send
 * buttons (one button, or one per SIM) and the emoji and attach buttons that switch between the
 * soft keyboard and a pull-up attachment panel. setHost must be called first: bindViews finds
 * every child through host.findView, then sets up the editor, the buttons and the keyboard panel
 * in that order. Text edits flow through textWatcher into the host's WorkingMessage, and send
 * clicks go to ComposeMessageActivity, which must be this view's Context. The signature is kept as
 * a coloured suffix of the editor text.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.b.a_2;
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.sim.dual.DualSimApi;
import com.nordelor.coolsms.transaction.SmsDivider;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.ui.AttachmentEditor;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.LocaleTable;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;

import java.util.Arrays;
import java.util.List;

public class ComposeMessageBottomOperationPanel extends LinearLayout implements View.OnClickListener {

    private ImageButton sendButtonExtra;

    private View editTextPanel;
    private View sendPanel;

    private AttachmentEditor attachmentEditor;

    protected ImageButton attachButton = null;
    protected ImageButton emojiButton = null;
    /**
     * Created once in setupButtons and reused after that; clicking it does nothing.
     */
    protected View.OnClickListener emptyClickListener = null;
    private ComposeMessageActivity activity;
    private ComposeMessageEditor host;
    private KPSwitchPanelLinearLayout kpSwitchPanel;
    /**
     * Non-null exactly while a KeyboardUtil.attach listener is registered, so the configuration
     * code attaches or detaches at most once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    protected EditText editor;
    TextView counterView;

    ImageButton sendButton;
    protected ImageButton sendButtonSim2;
    ImageButton sendButtonSim1;
    View doubleSendButtonContainer;

    public ComposeMessageBottomOperationPanel(Context context) {
        super(context);
        initActivity(context);
    }

    public ComposeMessageBottomOperationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initActivity(context);
    }

    public ComposeMessageBottomOperationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initActivity(context);
    }

    private void initActivity(Context context) {
        // The cast means this view only works inside ComposeMessageActivity; any other Context
        // throws ClassCastException.
        activity = (ComposeMessageActivity) context;
    }

    /**
     * All view fields stay null until this runs, so it must come before any other call that
     * touches views.
     */
    void setHost(ComposeMessageEditor host) {
        this.host = host;

        bindViews();
    }

    private void bindViews() {
        this.attachmentEditor = (AttachmentEditor) this.host.findView(R.id.attachment_editor);

        // The editor must be found before setupButtons, because the switch listeners set up from
        // there are passed the editor.
        initEditorPanel();

        setupButtons();
    }

    void hideKeyboardPanel() {
        // Skipped when the panel was never found or is already gone.
        if(this.kpSwitchPanel != null && kpSwitchPanel.getVisibility() != View.GONE) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(this.kpSwitchPanel);
        }
    }

    protected void onActivityConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape, the registered listener is handed back to KeyboardUtil.detach and dropped, and the
        // panel height is pinned to a fixed dimen. In other orientations it is registered again.
        // The null check keeps it to one registration at a time.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (layoutListener != null) {
                KeyboardUtil.detach(activity, layoutListener);
                layoutListener = null;
                // kpSwitchPanel is non-null here, because layoutListener is only set after the
                // panel was found.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.kpSwitchPanel.getLayoutParams();
                params.height = this.getResources().getDimensionPixelSize(R.dimen.chatroom_addcontent_tabview_hh);
            }
        } else {
            if (layoutListener == null && kpSwitchPanel != null) {
                layoutListener = KeyboardUtil.attach(activity, kpSwitchPanel);
            }
        }
    }

    /**
     * In any orientation other than landscape this attaches the keyboard-height listener. In
     * landscape it fixes the panel height from a dimen instead, as onActivityConfigurationChanged
     * does. The switch listeners are installed in both cases.
     */
    private void setupKeyboardPanel() {
        this.kpSwitchPanel = (KPSwitchPanelLinearLayout) this.host.findView(R.id.attach_panel_root);
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            layoutListener = KeyboardUtil.attach(activity, this.kpSwitchPanel);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.kpSwitchPanel.getLayoutParams();
            params.height = this.getResources().getDimensionPixelSize(R.dimen.chatroom_addcontent_tabview_hh);
        }
        setupSwitchListeners();
    }

    private void setupPanelListeners() {
        // When shown, the editor loses focus and the first attach tab opens. When hidden, the
        // first tab reopens if the attach panel is still up; otherwise the editor takes focus
        // back.
        a_2.a_3 emojiLisener = new a_2.a_3() {

            public void Code(boolean isVisible) {
                if (isVisible) {
                    editor.clearFocus();
                    host.openFirstAttachTab();
                } else {
                    if (host.isAttachPanelShown()) {
                        host.openFirstAttachTab();
                    } else {
                        editor.requestFocus();
                    }
                }
            }
        };
        a_2.Code(kpSwitchPanel, this.emojiButton, editor, emojiLisener);
        // Same as the emoji callback, except that showing opens the second attach tab.
        a_2.a_3 attachButtonLisener = new a_2.a_3() {

            public void Code(boolean isVisible) {
                if (isVisible) {
                    editor.clearFocus();
                    host.openSecondAttachTab();
                } else {
                    if (host.isAttachPanelShown()) {
                        host.openFirstAttachTab();
                    } else {
                        editor.requestFocus();
                    }
                }
            }
        };
        a_2.Code(kpSwitchPanel, this.attachButton, editor, attachButtonLisener);
    }

    /**
     * 图标展示切换监听
     */
    private void setupSwitchListeners() {
        // The first callback opens the first attach tab and the second opens the second. These are
        // the tabs setupPanelListeners gives to the emoji and attach buttons. On hide, both reset
        // the attach icon, refocus the editor and hide the attach panel.
        a_2.Code(kpSwitchPanel, this.emojiButton, this.attachButton, editor, new a_2.a_3() {

            public void Code(boolean isVisible) {
                if (isVisible) {
                    editor.clearFocus();
                    host.openFirstAttachTab();
                } else {
                    host.setAttachIcon();
                    editor.requestFocus();
                    host.hideAttachPanel();
                }
            }
        }, new a_2.a_3() {

            public void Code(boolean isVisible) {
                if (isVisible) {
                    editor.clearFocus();
                    host.openSecondAttachTab();
                } else {
                    host.setAttachIcon();
                    editor.requestFocus();
                    host.hideAttachPanel();
                }
            }
        });

        // Lifting a finger on the main view closes the panel and the keyboard. Returning false
        // leaves the touch to the view's normal handling.
        this.host.mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    KPSwitchConflictUtil.hidePanelAndKeyboard(kpSwitchPanel);
                }
                return false;
            }
        });

    }

    private void setupButtons() {
        this.attachButton = (ImageButton) this.host.findView(R.id.add_attach_button);
        this.emojiButton = (ImageButton) this.host.findView(R.id.add_emoji_button);
        if (emptyClickListener == null) {
            emptyClickListener = new View.OnClickListener() {

                public void onClick(View v) {
                }
            };
        }

        // Runs last, since the switch listeners need attachButton and emojiButton already found.
        setupKeyboardPanel();
    }

    public void initEditorPanel() {
        this.editor = (EditText) this.host.findView(R.id.embedded_text_editor);
        this.counterView = (TextView) this.host.findView(R.id.text_count);
        this.editor.setOnEditorActionListener(this.host);
        this.editor.addTextChangedListener(this.textWatcher);
        // From API 11 the host installs an action-mode callback; older releases register a context
        // menu instead.
        if (Build.VERSION.SDK_INT >= 11)
            this.host.installActionModeCallback();
        else
            this.host.registerContextMenu();

        this.sendPanel = this.host.findView(R.id.send_panel);
        this.editTextPanel = this.host.findView(R.id.edit_text_panel);
        this.editTextPanel.setOnTouchListener(new View.OnTouchListener() {

            // Time of the latest ACTION_DOWN, kept by this listener instance and compared on
            // ACTION_UP.
            long lastTouchTime = 0;

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                    if (activity.isRecipientsEditorVisible()) {
                        activity.getRecipientsEditor().view();
                    }
                    // A tap with the keyboard hidden shows it after a delay and hides the attach
                    // panel. With the keyboard already up, the tap only closes an open attach
                    // panel.
                    if (!host.isKeyboardShown()) {
                        AppUtil.showKeyboardDelayed(activity, editor);
                        host.hideAttachPanel();
                    } else {
                        if(host.isAttachPanelShown()) {
                            host.closeAttachPanel();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing after a long press also closes the attach panel. For example, down
                    // at 0 ms and up at 1200 ms closes it; up at 800 ms does not.
                    if (System.currentTimeMillis() - lastTouchTime > 1000) {
                        if (host.isAttachPanelShown()) {
                            host.closeAttachPanel();
                        }
                    }
                }
                // Consuming ACTION_DOWN is what lets this listener receive the later ACTION_UP of
                // the same gesture.
                return true;
            }
        });
        if (editor != null) {
            // Setting a raw input type sets text, sentence caps, autocorrect and multi-line IME
            // without replacing the editor's key listener.
            editor.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        }
        this.sendButton = (ImageButton) this.host.findView(R.id.send_button);
        this.sendButton.setOnClickListener(this);
        // Runs after sendButton is found, since the dual-SIM setup hides it.
        initDoubleSimButtons();
    }

    @Override
    public void onClick(View v) {
        // The SIM buttons check isPreparedForSending and set the SIM id before sending. The single
        // send button sends without that check. The extra button checks readiness but sets no SIM.
        // A SIM button clicked while not prepared matches no later branch, so nothing happens.
        DualSimApi dualSimApi = activity.getSimApi();
        if (v == sendButtonSim1 && activity.isPreparedForSending()) {
            activity.setSendSimId(dualSimApi.getSim1Id());
            activity.doSendSms();
        } else if (v == sendButtonSim2 && activity.isPreparedForSending()) {
            activity.setSendSimId(dualSimApi.getSim2Id());
            activity.doSendSms();
        } else if (v == sendButton) {
            activity.doSendSms();
        } else if (v == sendButtonExtra) {
            if (activity.isPreparedForSending()) {
                activity.doSendSms();
            }
        }
    }

    /**
     * On each change it marks user interaction, copies the full text into the host's
     * WorkingMessage, refreshes the send state, and only then calls host.onTextChanged, so the
     * host sees the updated message.
     */
    final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            activity.onUserInteraction();
            host.getWorkingMessage().setText(text);
            host.refreshSendState();
            host.onTextChanged(text, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits made while the activity lacks focus flag the draft for later analysis.
            if (!activity.getIsActivityNowFocus()) {
                activity.setIsNeedAnalysis(true);
            }
        }

    };

    /**
     * Acts only when DualSimUtil.getSubIdColumn() is true. The container field keeps the ViewStub
     * from being inflated twice, which would fail once the stub has replaced itself. The single
     * send button is then swapped for the two SIM buttons.
     */
    public void initDoubleSimButtons() {
        if (DualSimUtil.getSubIdColumn()) {
            if (doubleSendButtonContainer == null) {
                doubleSendButtonContainer = ((ViewStub) this.host.findView(R.id.double_send_button)).inflate();
                sendButtonSim1 = (ImageButton) this.host.findView(R.id.send_button_sim1);
                sendButtonSim1.setOnClickListener(this);
                sendButtonSim2 = (ImageButton) this.host.findView(R.id.send_button_sim2);
                sendButtonSim2.setOnClickListener(this);
            }
            sendButton.setVisibility(View.GONE);
            sendButtonSim1.setVisibility(View.VISIBLE);
            sendButtonSim2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The theme gets both flags, but only enabled1 sets the single send button's enabled state.
     */
    void applyEnabledState(ComposeMessageTheme theme, boolean enabled1, boolean enabled2) {
        theme.applySendButton(enabled1, enabled2);
        sendButton.setEnabled(enabled1);
    }

    /**
     * Needs the SIM buttons from initDoubleSimButtons. Both SIM buttons show if either card can
     * send; otherwise only the single button shows. The single button is always left disabled with
     * the dual-SIM icon. Each SIM button is enabled and focusable by its own flag.
     */
    void updateDualSimButtons(ComposeMessageTheme theme, boolean cardOneCanSend, boolean cardTwoCanSend) {
        ThemeManager themeManager = ThemeManager.getInstance();
        sendButton.setImageDrawable(themeManager.getDrawable(R.drawable.cooltheme_dual_sim_icon));
        sendButton.setEnabled(false);
        if (cardOneCanSend || cardTwoCanSend) {
            sendButtonSim1.setVisibility(View.VISIBLE);
            sendButtonSim2.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            sendButtonSim1.setVisibility(View.GONE);
            sendButtonSim2.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }

        sendButtonSim1.setEnabled(cardOneCanSend);
        sendButtonSim1.setFocusable(cardOneCanSend);
        sendButtonSim2.setEnabled(cardTwoCanSend);
        sendButtonSim2.setFocusable(cardTwoCanSend);
    }

    public void updateCounter(CharSequence text, int start, int before, int count) {
        WorkingMessage workingMessage = this.host.getWorkingMessage();
        // MMS drafts never show the counter.
        if (workingMessage.isMms()) {
            counterView.setVisibility(View.GONE);
        } else {
            int maxSegmentChars = 160;
            String sendText = text.toString();
            String convertText = LocaleTable.getInstance().convert(sendText);
            String language = activity.getLanguage();

            // The result is read by index: [0] is the segment count, [2] is a figure that helps
            // decide display, and [3] selects the shown limit.
            int[] calculateResult = SmsDivider.calculateLength(activity, convertText);
            int segmentCount = calculateResult[0];
            int msgMaxSegmentChars = calculateResult[2];
            // For cn or tw with empty text, index 2 is forced to 70. Since 70 is not below 20,
            // only a segment count above one can then show the counter.
            if (language != null && (language.equalsIgnoreCase("cn") || language.equalsIgnoreCase("tw"))
                    && sendText.length() == 0) {
                msgMaxSegmentChars = 70;
            }
            // When index 3 equals 3, the shown limit drops from 160 to 70.
            if (calculateResult[3] == 3) {
                maxSegmentChars = 70;
            }
            // For example, {1,_,15,_} shows the counter because 15 is below 20, {1,_,100,_} hides
            // it, and {2,_,100,_} shows it.
            boolean needShowSegmentCount = segmentCount > 1 || msgMaxSegmentChars < 20;
            if (needShowSegmentCount) {
                StringBuilder buf = new StringBuilder();
                // Shows the converted text's length, not the raw text's, so 150 converted chars
                // with limit 160 shows "150/160".
                buf.append(convertText.length()).append("/").append(maxSegmentChars);
                String txt = buf.toString();
                showCounter(txt);
            } else {
                counterView.setVisibility(View.GONE);
            }
        }
    }

    private void showCounter(String txt) {
        // Stays hidden while host.editing is set, so text changes do not undo the hide done by
        // setEditingState.
        if (!host.editing) {
            counterView.setVisibility(View.VISIBLE);
            counterView.setText(txt);
        }
    }

    /**
     * Computes the counter for an empty text. MmsConfig's result is used only when the counter
     * setting is on and its array has at least four entries; otherwise the platform
     * SmsMessage.calculateLength is used. Any throwable leaves the array null, and the default
     * {1,0,160,1} then applies.
     */
    void refreshCounter(boolean needConvertToMms) {
        int[] calculateResult = null;
        try {
            if (MmsConfig.isCounterEnabled(activity)) {
                calculateResult = MmsConfig.calculateLength("", false, MmsConfig.encodingMode);
                if (calculateResult == null || calculateResult.length < 4) {
                    calculateResult = SmsMessage.calculateLength("", false);
                }
            } else {
                calculateResult = SmsMessage.calculateLength("", false);
            }

        } catch (Throwable e) {
            Loger.e("ComposeMessageBottomPanel", "", e);
        }

        if (calculateResult == null) {
            calculateResult = new int[]{1, 0, 160, 1};
        }
        String language = activity.getLanguage();
        // For cn or tw with the counter setting off, index 2 becomes 70, so only a segment count
        // above one shows the counter.
        if (language != null && (language.equalsIgnoreCase("cn") || language.equalsIgnoreCase("tw"))
                && !MmsConfig.isCounterEnabled(activity)) {
            calculateResult[2] = 70;
        }

        // For example, the default {1,0,160,1} hides the counter, while {1,0,10,1} would show
        // "0/10".
        boolean needShow = (calculateResult[0] > 1 || calculateResult[2] < 20) ? true : false;

        if (!needShow) {
            counterView.setVisibility(View.GONE);
        } else {
            showCounter("" + calculateResult[1] + "/" + calculateResult[2]);
        }
    }

    public void resetEditPanel() {
        attachmentEditor.hideView();
        this.editor.requestFocus();
        // The watcher is removed while the text is cleared and the signature inserted, so neither
        // change reaches the WorkingMessage or the host callbacks. It is added back at the end.
        this.editor.removeTextChangedListener(this.textWatcher);
        this.editor.clearComposingText();
        this.host.refreshSendState();
        insertSignature(activity.getSignature());
        this.editor.addTextChangedListener(this.textWatcher);
    }

    public void setTextEditorHint() {
        if (activity.isGroupMessage()) {
            if (editor != null) {
                editor.setHint(R.string.pref_title_enable_group_message);
            }
        } else {
            if (editor != null) {
                editor.setHint(R.string.type_to_compose_text_enter_to_send);
            }
        }
    }

    public void insertInputText(CharSequence text) {
        // Inserts at the cursor. Skipped for null text or a missing editor, and also when
        // default-SMS access is disabled and the editor is disabled.
        if (editor != null && text != null && (!SmsCompat.isDefaultSmsDisabled() || editor.isEnabled())) {
            int start = editor.getSelectionStart();
            editor.getText().insert(start, text);
        }
    }

    public void updateTextEditor() {
        List recipients = null;
        // Recipients come from the visible recipients editor, or else from the activity's
        // NumberList. At least one recipient sets the normal hint.
        if (activity.isRecipientsEditorVisible()) {
            recipients = activity.getRecipientsEditor().getRecipients();
        } else {
            final NumberList numberlist = activity.getRecipients();
            if (numberlist != null) {
                recipients = Arrays.asList(numberlist.toStringArray());
            }
        }
        if (recipients != null && recipients.size() > 0) {
            editor.setHint(R.string.type_to_compose_text_enter_to_send);
        }
        // Passes the signature held before insertSignature refreshes it, so the old suffix can be
        // found and replaced.
        insertSignature(activity.getSignature());
    }

    /**
     * Refreshes the activity's signature, then brings the editor text in line with it. An empty
     * editor gets just the signature. Text ending with the old signature has that suffix replaced,
     * and other text has the new signature appended. A null new signature strips a trailing old
     * one. Each inserted signature gets a colour span with SPAN_EXCLUSIVE_INCLUSIVE, so text typed
     * right after it grows the span. Any throwable is swallowed.
     */
    public void insertSignature(String beforeSignature) {
        try {
            activity.setSignature();

            String signature = activity.getSignature();
            if (editor != null && signature != null && !"".equals(signature) && TextUtils.isEmpty(editor.getText())) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(signature);
                ColorStateList colors = ColorStateList.valueOf(Color.parseColor("#666666"));
                TextAppearanceSpan textSpan = new TextAppearanceSpan(null, 0, 0, colors, null);
                ssb.setSpan(textSpan, 0, signature.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                editor.setText(ssb);
            } else {
                // With no previous signature and non-empty text, the text is left unchanged.
                if (editor.getText() != null && beforeSignature != null) {
                    if (signature != null) {
                        if (editor.getText().toString().endsWith(beforeSignature)) {
                            String messageContent = editor.getText().toString();
                            // For example, "Hi--A" with old "--A" and new "--B" becomes "Hi"
                            // followed by a coloured "--B".
                            int beforeSignatureIndex = messageContent.lastIndexOf(beforeSignature);
                            if (beforeSignatureIndex >= 0) {
                                messageContent = messageContent.substring(0, beforeSignatureIndex);
                                SpannableStringBuilder ssb = new SpannableStringBuilder(messageContent);
                                ssb.append(signature);
                                ColorStateList colors = ColorStateList.valueOf(Color.parseColor("#666666"));
                                TextAppearanceSpan textSpan = new TextAppearanceSpan(null, 0, 0, colors, null);
                                ssb.setSpan(textSpan, messageContent.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                editor.setText(ssb);
                            }
                        } else {
                            String messageContent = editor.getText().toString();
                            SpannableStringBuilder ssb = new SpannableStringBuilder(messageContent);
                            ssb.append(signature);
                            ColorStateList colors = ColorStateList.valueOf(Color.parseColor("#666666"));
                            TextAppearanceSpan textSpan = new TextAppearanceSpan(null, 0, 0, colors, null);
                            ssb.setSpan(textSpan, messageContent.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            editor.setText(ssb);
                        }
                    }
                }
            }
            if (beforeSignature != null && signature == null && editor != null && editor.getText() != null
                    && editor.getText().toString().endsWith(beforeSignature)) {
                String messageContent = editor.getText().toString();
                messageContent = messageContent.substring(0, messageContent.lastIndexOf(beforeSignature));
                editor.setText(messageContent);
            }
        } catch (Throwable e) {
        }
    }

    /** While the draft is being edited elsewhere the counter stays hidden. */
    void setEditingState(boolean editing) {
        if (editing) {
            counterView.setVisibility(View.GONE);
        } else if (editor != null) {
            updateCounter(editor.getText(), 0, 0, 0);
        }
    }

    /** Re-fits the editor to the orientation after the panel below it closed. */
    void refreshLayout() {
        checkTextEditorMaxLine();
        if (editTextPanel != null) {
            editTextPanel.requestLayout();
        }
    }

    public void updateTextEditorEnable() {
    }

    private int portraitMaxLines = 4;
    private int landscapeMaxLines = 2;

    /**
     * The editor is capped at 4 lines in portrait; landscape and any other orientation get 2.
     */
    public void checkTextEditorMaxLine() {
        if (editor != null) {
            int nTextEditorMaxLine;
            Configuration c = getResources().getConfiguration();
            if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
                nTextEditorMaxLine = portraitMaxLines;
            } else {
                nTextEditorMaxLine = landscapeMaxLines;
            }
            editor.setMaxLines(nTextEditorMaxLine);
        }
    }

}
