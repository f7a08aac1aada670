/*
 * Restyles the compose-message screen from the current theme by finding its views through the
 * activity and setting drawables and color lists from the ThemeManager singleton on them.
 * applyTheme is the main entry: it runs the main-screen styling, then refreshes the shared
 * preference store. The public apply methods restyle single areas on demand, such as the send and
 * attach buttons, the SIM buttons, the batch-mode bars and the recipient panel. Events go to the
 * MediaEventListener given at construction until release clears it. Views are cached in the
 * constructor, so this object must be built after the activity's layout is in place.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageListView;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.composemessage.media.MediaEventListener;
import com.nordelor.coolsms.ui.preference.CachedPrefStore;
import com.nordelor.coolsms.ui.preference.ThemeColorApplier;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;

import java.util.ArrayList;

/**
 * Manages theme application for ComposeMessageActivity.
 * Handles all theme-related UI updates including backgrounds, colors, drawables, and preferences.
 */
public class ComposeMessageTheme {

    /**
     * Source of every view lookup and of the batch-mode bars, held for the life of this object.
     */
    private ComposeMessageActivity mActivity;
    private ThemeManager mThemeManager;
    /**
     * Receiver of theme events; release sets it to null so later notifications are dropped.
     */
    private MediaEventListener mListener;

    // Views that need theme application
    private MessageListView mHistoryView;
    /**
     * Filled once by initViews and never refreshed, except mRecipientsEditorRoot, which
     * applyEditTopTheme looks up again.
     */
    private ImageButton mSendButton;
    private ImageButton mEmojiButton;
    private EditText mTextEditor;
    private View mEditTextPanel;
    private TextView mTextCount;
    private RecipientsEditor mRecipientsEditorRoot;

    /**
     * Views are looked up immediately, so an id missing from the layout leaves its field null and
     * the first method using it fails.
     */
    public ComposeMessageTheme(ComposeMessageActivity activity, MediaEventListener listener) {
        mActivity = activity;
        mListener = listener;
        initViews();
    }

    private void initViews() {
        // All drawables and colors in this class come from this singleton, except those for the
        // batch bottom bar, which reads plain app resources.
        mThemeManager = ThemeManager.getInstance();
        mHistoryView = (MessageListView) findView(R.id.history);
        mSendButton = (ImageButton) findView(R.id.send_button);
        mEmojiButton = (ImageButton) findView(R.id.add_emoji_button);
        mTextEditor = (EditText) findView(R.id.embedded_text_editor);
        mEditTextPanel = findView(R.id.edit_text_panel);
        mTextCount = (TextView) findView(R.id.text_count);
        mRecipientsEditorRoot = (RecipientsEditor) findView(R.id.recipients_editor);
    }

    /**
     * The selected flag picks which state of the emoji selector is drawn; the drawable is fetched
     * from the ThemeManager again on every call.
     */
    public void setEmojiButtonState(boolean isEmoJiVisible) {
        mEmojiButton.setSelected(isEmoJiVisible);
        mEmojiButton.setImageDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_emoji_smile_selector));
    }

    public void onUpdate() {
    }

    /**
     * Apply theme to send button.
     */
    public void applySendButton(boolean valid, boolean shouldShowSubject) {
        // The background is cleared so only the selector's own states show. If decoding runs out
        // of memory, the error is swallowed after a GC request and the button keeps its previous
        // image.
        try {
            mSendButton.setImageDrawable(
                    mThemeManager.getDrawable(R.drawable.cooltheme_sms_send_button_selector));
            mSendButton.setBackgroundDrawable(null);
        } catch (OutOfMemoryError e) {
            System.gc();
        }
    }

    /**
     * Apply complete theme to ComposeMessageActivity.
     */
    public void applyTheme(boolean animate, ArrayList contactSet, String packageName) {
        // Order fixes the event sequence: applyMainTheme ends by sending 24578, and
        // refreshPreferences then sends 24577 with the preference store.
        applyMainTheme(packageName);
        refreshPreferences();
    }

    /**
     * Refresh all theme-related preferences using ThemeColorApplier.
     */
    private void refreshPreferences() {
        CachedPrefStore prefs = CachedPrefStore.getInstance();
        // The shared store is repopulated through ThemeColorApplier only when it is empty, so
        // repeated theme applications reuse its entries.
        if (!prefs.hasEntries()) {
            // Reinitialize prefs
            ThemeColorApplier.apply(prefs, mActivity);
        }

        // Update history/list view divider
        if (mHistoryView != null) {
            // A null divider removes the separators between history rows whatever the theme.
            mHistoryView.setDivider(null);
        }

        // Notify the listener with the prefs store
        notifyListener(24577, -1, -1, prefs);
    }

    /**
     * Apply main theme to ComposeMessageActivity.
     */
    private void applyMainTheme(String packageName) {
        // An OutOfMemoryError in any step skips the rest of this block, but the sender-name and
        // back-button styling below still runs.
        try {
            applyHintColor();
            applyBackgrounds();
            applyBottomPanelTheme();
            applyPhoneAndMoreIcons();
            // Must run after applyBackgrounds and applyHintColor, because it moves the editor's
            // themed background onto the panel and copies the editor's hint colors.
            setupEditTextPanel();
            applyAttachButtonIcon();
        } catch (OutOfMemoryError e) {
            System.gc();
        }

        // Apply sender name color
        TextView senderNameView = (TextView) findView(R.id.sender_name);
        TextView chatWithText = (TextView) findView(R.id.new_message_text);
        // Copies whatever color list the sender name has, which is the themed title color once
        // applyBackgrounds has run; the sender name view must exist because it has no null check.
        ColorStateList csl = senderNameView.getTextColors();
        if (chatWithText != null) {
            chatWithText.setTextColor(csl);
        }

        // Apply back button theme
        ImageView back = (ImageView) findView(R.id.top_back_view);
        // Both back views are optional in the layout, so each gets the same back icon and
        // icon-background selector only when present.
        if (back != null) {
            back.setImageDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_top_back_icon));
            back.setBackgroundDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
        }

        // Apply edit back button theme
        ImageView backView = (ImageView) findView(R.id.edit_back_view);
        if (backView != null) {
            backView.setImageDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_top_back_icon));
            backView.setBackgroundDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
        }

        // Marks the end of main styling; the id and extra slots carry -1.
        notifyListener(24578, -1, -1, null);
    }

    /**
     * Apply background drawables to main screen components.
     */
    private void applyBackgrounds() {
        // None of these lookups is null-checked, so every id must exist in the current layout or a
        // NullPointerException escapes, since only OutOfMemoryError is caught.
        View mainScreen = findView(R.id.comopse_message_mainscreen);
        View historyView = findView(R.id.history);

        mainScreen.setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_main_screen_bg));
        historyView.setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_chatroom_bg_default));

        // The editor's background set here is temporary: setupEditTextPanel transfers it to the
        // panel and then clears it from the editor.
        EditText textEditor = (EditText) findView(R.id.embedded_text_editor);
        textEditor.setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_edit_text_go_flat));

        View topPanel = findView(R.id.chatroom_title_panel);
        topPanel.setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_top_panel));

        ((TextView) findView(R.id.sender_name)).setTextColor(
                mThemeManager.getColorStateList(R.color.cooltheme_title_text_color));
    }

    /**
     * Apply hint color to text editor.
     */
    private void applyHintColor() {
        // Must run before setupEditTextPanel, which copies these hint colors onto the character
        // counter.
        mTextEditor.setHintTextColor(
                mThemeManager.getColorStateList(R.color.cooltheme_embedded_text_editor_hint_color));
    }

    /** Stops theme events once the screen is destroyed. */
    public void release() {
        // Theming calls made after this still run, but notifyListener sends nothing.
        mListener = null;
    }

    /**
     * Notify listener of theme events.
     */
    private void notifyListener(int eventType, int id, int extra, Object target) {
        // The same check skips events both after release and when the constructor received no
        // listener.
        if (mListener != null) {
            mListener.event(eventType, id, extra, target);
        }
    }

    /**
     * Apply theme to bottom panel (send button area).
     */
    private void applyBottomPanelTheme() {
        findView(R.id.bottom_panel).setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_bottom_panel_flat));
    }

    /**
     * Apply theme to phone and more icons.
     */
    private void applyPhoneAndMoreIcons() {
        mTextEditor.setTextColor(
                mThemeManager.getColorStateList(R.color.cooltheme_embedded_text_editor_color));

        // Both title buttons are cast to ImageView without null checks, so each id must name an
        // image view in the layout.
        View phoneButton = findView(R.id.phone_button);
        ((ImageView) phoneButton).setImageDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_chatroom_phone));
        phoneButton.setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_icon_background_selector));

        View moreMenu = findView(R.id.composemessage_move_menu);
        ((ImageView) moreMenu).setImageDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_title_more));
        moreMenu.setBackgroundDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
    }

    /**
     * Setup text edit panel backgrounds.
     */
    private void setupEditTextPanel() {
        // Resets the emoji button to unselected with the themed selector.
        setEmojiButtonState(false);

        // Takes the background that applyBackgrounds put on the editor and moves it to the
        // enclosing panel, so the panel draws the field and the editor draws none.
        Drawable bg = mTextEditor.getBackground();
        mEditTextPanel.setBackgroundDrawable(bg);

        mTextEditor.setBackgroundDrawable(null);
        mTextEditor.setPadding(0, 0, 0, 0);
        // The counter reuses the editor's hint colors, so it tracks the theme's hint color without
        // a lookup of its own.
        mTextCount.setTextColor(mTextEditor.getHintTextColors());
    }

    /**
     * Apply attach button theme based on state.
     */
    public void applyAttachButtonState(int addAttachButtonState) {
        // Codes 8193 and 8194 pick the same selector and differ only in the selected flag: 8193
        // gives false and 8194 gives true. Any other code leaves drawableId at -1 and state true,
        // and that -1 is passed to ThemeManager.getDrawable as it is.
        ImageButton addAttachButton = (ImageButton) findView(R.id.add_attach_button);
        int drawableId = -1;
        boolean state = true;

        switch (addAttachButtonState) {
            case 8193:
                drawableId = R.drawable.cooltheme_com_attach_panel_btn_selector;
                state = false;
                break;
            case 8194:
                drawableId = R.drawable.cooltheme_com_attach_panel_btn_selector;
                state = true;
                break;
        }

        Drawable attachButtonIcon = null;
        if (attachButtonIcon == null) {
            attachButtonIcon = mThemeManager.getDrawable(drawableId);
        }

        // The button is optional; when it is absent the drawable is still fetched but no view
        // changes.
        if (addAttachButton != null) {
            addAttachButton.setSelected(state);
            addAttachButton.setImageDrawable(attachButtonIcon);
        }
    }

    /** Shows the attach button selected while the attach panel is open. */
    public void applyAttachState(boolean shown) {
        // Example: shown true sends 8194, so the button is marked selected; false sends 8193 and
        // clears it.
        applyAttachButtonState(shown ? 8194 : 8193);
    }

    /**
     * Helper method to find views by ID.
     */
    private View findView(int id) {
        // Searches the activity's whole view hierarchy and gives null when the id is not in the
        // current layout.
        return mActivity.findViewById(id);
    }

    /**
     * Apply theme to top select bar (batch mode).
     */
    public void applyTopSelectTheme() {
        // The select bar may not exist yet, so it is styled only when the activity returns one;
        // once present, its select-all view is required.
        View topSelect = mActivity.getTopSelectView();
        if (topSelect != null) {
            ImageView selectAll = (ImageView) topSelect.findViewById(R.id.batch_all);
            selectAll.setImageDrawable(
                    mThemeManager.getDrawable(R.drawable.cooltheme_top_select_all_icon));
            selectAll.setBackgroundDrawable(
                    mThemeManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
        }
    }

    /**
     * Apply SIM icon themes.
     */
    public void applySimIcons(ImageButton simButton1, ImageButton simButton2, boolean simIsVisible, boolean simStateReady) {
        // Both buttons follow the same path: DualSimUtil maps the slot's SIM id, with the fixed
        // 777 argument, to a resource id. The ThemeManager is then asked for a themed drawable,
        // and when it returns null the plain resource is set instead.
        int drawableId = DualSimUtil.getInstance().getSimIconResource(777,
                DualSimUtil.getInstance().getSim1Id());
        Drawable d = mThemeManager.getDrawable(drawableId);
        if (d != null) {
            simButton1.setImageDrawable(d);
        } else {
            simButton1.setImageResource(drawableId);
        }

        drawableId = DualSimUtil.getInstance().getSimIconResource(777,
                DualSimUtil.getInstance().getSim2Id());
        d = mThemeManager.getDrawable(drawableId);
        if (d != null) {
            simButton2.setImageDrawable(d);
        } else {
            simButton2.setImageResource(drawableId);
        }
    }

    /**
     * Apply theme to edit top panel (add recipient panel).
     */
    public void applyEditTopTheme(View editTopPanel) {

        // Both child ids must exist inside editTopPanel, while the recipient editor and
        // add-contact button are found in the whole activity.
        LinearLayout editTopLayout = (LinearLayout) editTopPanel.findViewById(R.id.edit_top_layout);
        View editTopPanelSearchLy = editTopPanel.findViewById(R.id.edit_top_panel_search_ly);
        editTopLayout.setBackgroundDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_top_panel));
        editTopPanelSearchLy.setBackgroundDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_edit_top_panel_search_bg));

        // Recipient editor
        mRecipientsEditorRoot = (RecipientsEditor) findView(R.id.recipients_editor);
        ImageButton addContactButton = (ImageButton) findView(R.id.add_contact_button);
        // Only each list's default color is passed as a plain int, so the recipient editor gets no
        // state-specific hint or text colors.
        mRecipientsEditorRoot.setHintTextColor(mThemeManager.getColorStateList(R.color.cooltheme_contact_editor_hint_color).getDefaultColor());
        mRecipientsEditorRoot.setTextColor(mThemeManager.getColorStateList(R.color.cooltheme_contact_editor_color).getDefaultColor());

        addContactButton.setImageDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_edit_top_add_contact_selector));
        mRecipientsEditorRoot.setBackgroundDrawable(mThemeManager.getDrawable(R.drawable.cooltheme_compose_textfield_flat_new));
    }

    /**
     * Apply icon to attach button.
     */
    private void applyAttachButtonIcon() {
        // Sets the attach icon without touching its selected flag, which only
        // applyAttachButtonState changes.
        ImageButton attachButton = (ImageButton) findView(R.id.add_attach_button);
        attachButton.setImageDrawable(
                mThemeManager.getDrawable(R.drawable.cooltheme_com_attach_panel_btn_selector));
    }


    /**
     * Apply theme to bottom bar (batch mode actions).
     */
    public void applyBottomBarTheme() {
        // Unlike the rest of the class, this bar's backgrounds, icons and text colors come from
        // the app's own resources, not the ThemeManager.
        View bottomBar = mActivity.getBottomBar();
        bottomBar.setBackgroundResource(R.drawable.cooltheme_bottom_bar_background);

        // Icons follow the ids, not the variable names: tabOpen gets delete, tabMMS forward,
        // tabSMS batch mode, tabMMSFold more and tabSMSFold lock. All five ids must exist in the
        // bar.
        ImageView tabOpen = (ImageView) bottomBar.findViewById(R.id.batch_image_botton2);
        ImageView tabMMS = (ImageView) bottomBar.findViewById(R.id.batch_image_botton4);
        ImageView tabSMS = (ImageView) bottomBar.findViewById(R.id.batch_image_botton5);
        ImageView tabMMSFold = (ImageView) bottomBar.findViewById(R.id.batch_image_botton6);
        ImageView tabSMSFold = (ImageView) bottomBar.findViewById(R.id.batch_image_botton7);

        tabOpen.setImageResource(R.drawable.cooltheme_botton_batch_delete);
        tabMMS.setImageResource(R.drawable.cooltheme_botton_batch_forward);
        tabSMS.setImageResource(R.drawable.cooltheme_menu_batch_mode);
        tabMMSFold.setImageResource(R.drawable.cooltheme_botton_batch_more);
        tabSMSFold.setImageResource(R.drawable.cooltheme_botton_batch_lock);

        // Each of the five button containers gets the shared icon-background selector.
        View iconLayout2 = bottomBar.findViewById(R.id.btn2);
        View iconLayout4 = bottomBar.findViewById(R.id.btn4);
        View iconLayout5 = bottomBar.findViewById(R.id.btn5);
        View iconLayout6 = bottomBar.findViewById(R.id.btn6);
        View iconLayout7 = bottomBar.findViewById(R.id.btn7);
        iconLayout2.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
        iconLayout4.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
        iconLayout5.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
        iconLayout6.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
        iconLayout7.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);

        TextView tabOpenText = (TextView) bottomBar.findViewById(R.id.bottom_item_text2);
        TextView tabMMSText = (TextView) bottomBar.findViewById(R.id.bottom_item_text4);
        TextView tabSMSText = (TextView) bottomBar.findViewById(R.id.bottom_item_text5);
        TextView tabMMSFoldText = (TextView) bottomBar.findViewById(R.id.bottom_item_text6);
        TextView tabSMSFoldText = (TextView) bottomBar.findViewById(R.id.bottom_item_text7);
        // All five labels load the same color list resource, each fetched separately.
        tabOpenText.setTextColor(mActivity.getResources().getColorStateList(R.color.cooltheme_bottom_text_color));
        tabMMSText.setTextColor(mActivity.getResources().getColorStateList(R.color.cooltheme_bottom_text_color));
        tabSMSText.setTextColor(mActivity.getResources().getColorStateList(R.color.cooltheme_bottom_text_color));
        tabMMSFoldText.setTextColor(mActivity.getResources().getColorStateList(R.color.cooltheme_bottom_text_color));
        tabSMSFoldText.setTextColor(mActivity.getResources().getColorStateList(R.color.cooltheme_bottom_text_color));
    }
}
