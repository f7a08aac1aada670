/*
 * Renders one row of a conversation list. bind() copies a ConversationHeader's state into the
 * name, subject, date, error, draft and avatar views, and registers the panel as a global
 * Recipient listener so that contact changes repaint the row. onFinishInflate() must run before
 * loadSkin() or bind(), because both use the views it looks up. loadSkin() should run before the
 * first bind, since it loads the draft icon and the item backgrounds. Contact updates arrive
 * through onUpdate(), are posted to the panel's Handler, and are filtered in refreshRecipient()
 * before the name and avatar are rebuilt.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.listitem.MessageTipsHelper;
import com.nordelor.coolsms.util.SmileyHelper;

public class ConversationListItemPanel extends LinearLayout implements Checkable, Recipient.ContactListener  {
 
    private static final StyleSpan BOLD_SPAN = new StyleSpan(android.graphics.Typeface.BOLD);

    
    private ConversationListItem      listItem;
    private TextView                  fromView;
    private TextView                  subjectView;
    private TextView                  dateView;
    private ImageView                 errorIcon;
    private ConversationHeader        conversation;
    private QuickContactBadge         avatarView;
    private Drawable                  itemBackground;
    private Drawable                  defaultHead;
    private Drawable                  defaultGroupHead;
    private Drawable                  draftIcon;
    private CheckBox                  checkBox;
    /**
     * Tracks whether multi-select mode is on; setIsInCheckStatus acts only when the requested
     * value differs from this one.
     */
    private boolean                   inCheckStatus = false;
    /**
     * Holds the flag from the last updateSubjectDrawable call, so a later false call clears the
     * icon only if the previous call passed true.
     */
    private boolean                   read;
    private ImageView                 divider;
    private int themeColor;
    /**
     * Bound to the looper of the thread that constructs the panel; onUpdate posts through it so
     * view changes run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Read only inside loadSkin(), so it must be set before loadSkin() to have any effect.
     */
    private boolean useItemDivider = false;
    private Context context;
    private ThemeManager skinManager;
    /**
     * Passed to SmileyHelper when converting the subject line; the name line is converted with
     * size 0 instead.
     */
    private int emojiSize;
    
    public void setUseItemDivider(boolean use) {
        useItemDivider = use;
    }

    public ConversationListItemPanel(Context context) {
        super(context);
        this.context = context;
        skinManager = ThemeManager.getInstance();
        emojiSize = this.context.getResources().getDimensionPixelSize(R.dimen.convlist_emoji_size);
    }

    public ConversationListItemPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        skinManager = ThemeManager.getInstance();
        emojiSize = this.context.getResources().getDimensionPixelSize(R.dimen.convlist_emoji_size);        
    }
    
    /**
     * Every other method depends on these references, and loadSkin() uses noReadTip outside its
     * try block, so inflation must finish before skinning.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listItem = (ConversationListItem)findViewById(R.id.conversationListItem);
        fromView = (TextView) findViewById(R.id.from);
        subjectView = (TextView) findViewById(R.id.subject);
        dateView = (TextView) findViewById(R.id.date);
        errorIcon = (ImageView) findViewById(R.id.error);
        avatarView = (QuickContactBadge)findViewById(R.id.avatar);
        avatarView.setClickable(false);
        checkBox = (CheckBox) findViewById(R.id.smscheckbox);
        divider = (ImageView)findViewById(R.id.divider);
        noReadTip = (ImageView)findViewById(R.id.noreadtip_new);
    }

    
    /**
     * Applies the current theme's drawables and colours to the child views. The cached default
     * heads are reset to null, so getDefaultHead() and getDefaultGroupHead() reload them from the
     * new theme on next use. A Throwable from any theme lookup is swallowed, which leaves the
     * remaining views unstyled, but themeColor is still updated afterwards.
     */
    public void loadSkin() {
        noReadTip.setImageDrawable(context.getResources().getDrawable(R.drawable.quick_panel_indicator));
        try{
            defaultHead = null;
            defaultGroupHead=null;
            itemBackground=skinManager.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go);
            itemBackgroundTop=skinManager.getDrawable(R.drawable.cooltheme_conversation_itembg_top_selector_go);
            subjectView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_subject_color));
            dateView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_date_color));
            errorIcon.setImageResource(R.drawable.cooltheme_conversation_nosel_error);
            fromView .setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_from_color));
            draftIcon = skinManager.getDrawable(R.drawable.cooltheme_conversation_draft_image);
            checkBox.setButtonDrawable(context.getResources().getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
            // A ColorDrawable has no intrinsic height, so the divider is fixed at 2 pixels; any
            // other drawable keeps WRAP_CONTENT and sizes itself.
            if(useItemDivider){
                Drawable bg = skinManager.getDrawable(R.drawable.cooltheme_list_divider_go);
                if (bg instanceof ColorDrawable) {
                    LayoutParams params = (LayoutParams) divider.getLayoutParams();
                    params.height = 2;
                    divider.setLayoutParams(params);
                } else {
                    LayoutParams params = (LayoutParams) divider.getLayoutParams();
                    params.height = LayoutParams.WRAP_CONTENT;
                    divider.setLayoutParams(params);
                }
                divider.setBackgroundDrawable(bg);
                if(null!=bg && !(bg instanceof NinePatchDrawable)){
                    setPadding(0,0,0,0);
                }
            }
        }catch( Throwable  e){
        	
        }
        themeColor = skinManager.getVersion();
    }

    public ConversationHeader getConversationHeader() {
        return conversation;
    }
    
    private void setConversation(ConversationHeader conv) {
        conversation = conv;
    }
    
    
    /**
     * Lazily loads and caches the themed single-contact head; loadSkin() clears the cache so that
     * a theme change is picked up.
     */
    private Drawable getDefaultHead(){
        if(null==defaultHead){
            defaultHead=skinManager.getDrawable(R.drawable.cooltheme_default_head);
        }
        return defaultHead;
    }
    
    private Drawable getDefaultGroupHead(){
        if(null==defaultGroupHead){
            defaultGroupHead=skinManager.getDrawable(R.drawable.cooltheme_default_group_head);
        }
        return defaultGroupHead;
    }
    
    private ImageView noReadTip;
    /**
     * Builds the name line. It is empty for a null thread, the stranger-folder label for a
     * selectable thread, and the recipient names otherwise. Unread threads are bolded over the
     * whole text. As a side effect, it shows the unread marker for unread threads and hides it for
     * read ones.
     */
    private CharSequence buildDisplayName(ConversationHeader thread) {
        CharSequence from;
        if (thread == null) {
            from = "";
        }else{
            from = thread.getRecipientNames();
            // Selectable threads show the stranger folder name instead of the recipients.
            if (thread.isSelectable()) {
                from = context.getString(R.string.stranger_folder_contactname);
            }
                      
            SpannableStringBuilder buf = new SpannableStringBuilder(from);
            // This local shadows the read field, which holds the draft-icon flag instead.
            boolean  read = !thread.isUnread();
            if (!read) {
                // With INCLUSIVE_EXCLUSIVE, text inserted at the start takes the bold style, but
                // text appended at the end does not.
                buf.setSpan(BOLD_SPAN, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } 
            if(null!=noReadTip){
                noReadTip.setVisibility(View.GONE);
                if(!read){
                    noReadTip.setVisibility(View.VISIBLE);
                }
            }
            from = buf;
        }
        return from;
    }
    
    /**
     * Starts from the group head when there are several recipients and the single head otherwise.
     * When there is exactly one recipient, that recipient's getAvatarDrawable result replaces
     * either choice, with the default head passed in. If the result is still null, the built-in
     * resource is set directly. The method ends by refreshing the row background, which depends on
     * the checked state.
     */
    private void updateAvatar() {
        if (avatarView == null)
            return;
        ConversationHeader conversation = this.conversation;
        if (conversation == null)
            return;
        Drawable avatarDrawable = getDefaultHead();

        if (conversation.hasMultipleRecipients()) {
            avatarDrawable = getDefaultGroupHead();
        }
        boolean  isStranger = false;
        Recipient  recipient = null;
        NumberList recipients = conversation.getRecipients();
        if (recipients != null && recipients.size() == 1) {
            recipient = recipients.get(0);
            if (recipient.isPlaceholder()) {
                isStranger = true;
            }
            Drawable defDraw = getDefaultHead();
            avatarDrawable = recipient.getAvatarDrawable(this.context, defDraw);
        }
        if (avatarDrawable != null) {
            avatarView.setImageDrawable(avatarDrawable);
        } else if (conversation.hasMultipleRecipients()) {
            avatarView.setImageResource(R.drawable.cooltheme_default_group_head);
        } else if (isStranger) {
            avatarView.setImageResource(R.drawable.cooltheme_default_head);
        } else {
            avatarView.setImageResource(R.drawable.cooltheme_default_head);
        }
        avatarView.setClickable(false);
        updateBackground();
    }
    
    /**
     * Recipients are reloaded first. For a one-recipient thread, the update is ignored unless it
     * equals that recipient; for example, a thread with A ignores an update for B. Group threads
     * refresh on any update. A null recipient list skips the refresh entirely.
     */
    private void refreshRecipient(Recipient updated) {
        if (conversation == null || fromView == null)
            return;
        ConversationHeader conversation = this.conversation;
        conversation.updateRecipients();
        NumberList recipients = conversation.getRecipients();
        if (recipients != null) {
            int size = recipients.size();
            if (size == 1) {
                Recipient recipient = recipients.get(0);
                if (recipient == null || !recipient.equals(updated))
                    return;
            }
            updateFrom(conversation);
            updateAvatar();
        }
    }
    private void updateFrom(ConversationHeader conv) {
        if (fromView == null || conv == null)
            return;
        CharSequence chars = buildDisplayName(conv);
        // If emoji conversion fails, the error is printed and the unconverted name is shown
        // instead.
        try{                
            chars = SmileyHelper.getInstance().convertFallback(chars, 0);
        }catch(Exception e){
            e.printStackTrace();
        }
        fromView.setText(chars);
    }
    
    @Override
    public void onUpdate(final Recipient recipient) {
        // Posting moves the refresh onto the handler's thread and defers it until after this
        // callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshRecipient(recipient);                    
            }
        });
    }
    
    
    /**
     * Copies a conversation into the row; a null conv leaves the previous contents in place. The
     * lock flag drives the draft icon on the subject, and the pin flag drives the error icon. The
     * listener is added on every bind that has recipients and is removed only by unbind().
     */
    public final void bind(Context context, ConversationHeader conv, int position) {
        if (conv != null) {
            setConversation(conv);
            boolean error = conv.isLocked();
            boolean deferred = conv.isPinned();
            updateSubjectDrawable(error);
            updateErrorIcon(deferred);
            // Bind a blank date if it is an empty selectable cell
            if (dateView != null) {
                // An empty selectable thread, meaning one with no messages, gets a blank date; any
                // other thread shows getDisplayName() in the date view.
                boolean selectable = (conv.isSelectable() && (conv.getMessageCount() == 0));
                dateView.setText(selectable ? "" : conv.getDisplayName());
            }
            updateFrom(conv);
            if(conv.getRecipients()!=null){
                Recipient.addListener(this);
            }
            updateSubject(conv.getSubject(), !conv.isUnread() ,position);
            updateAvatar();
        }
    }
    
    /**
     * Stops contact callbacks and drops the avatar drawable; the conversation reference and the
     * texts remain until the next bind.
     */
    public final void unbind(){
        Recipient.removeListener(this);
        if(null!=avatarView){
            avatarView.setImageDrawable(null);
        }
    }
    
    public boolean isInCheckStatus() {
        return inCheckStatus;
    }

    /**
     * Entering check mode shows the box at its natural width. Leaving it hides the box, collapses
     * its width to 0 so the row reclaims the space, and clears the row's selected highlight.
     */
    public void setIsInCheckStatus(boolean isInCheckStatus) {
        if (inCheckStatus != isInCheckStatus) {
            inCheckStatus = isInCheckStatus;
            if (checkBox != null) {
                checkBox.setVisibility(inCheckStatus ? View.VISIBLE : View.INVISIBLE);
                if (!inCheckStatus) { //exit
                    listItem.setSelected(false); 
                }
                int wd = (inCheckStatus ? LayoutParams.WRAP_CONTENT : 0);
                checkBox.getLayoutParams().width = wd;
                // Reassigning the edited LayoutParams makes the check box request a new layout for
                // the width change.
                checkBox.setLayoutParams(checkBox.getLayoutParams());
            }
        }
    }
    
    public void setIsCheck(boolean bCheck) {
        if (checkBox != null) {
            checkBox.setChecked(bCheck);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public long getThreadId() {
        // Returns -1 when no conversation has been bound.
        long id = -1;
        if(conversation !=null){
            id = conversation.getThreadId();            
        }
        return id;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }    
    
    private void updateErrorIcon(boolean visit) {
        if (errorIcon != null) {
            errorIcon.setVisibility(visit ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the flag is true and the icon is loaded, the draft icon is shown at its minimum size.
     * When the flag is false, compound drawables are cleared only if the previous call passed
     * true. For example, the calls true, false, false set the icon, clear it, then leave it alone.
     */
    private void updateSubjectDrawable(boolean visit) {
        if(subjectView!=null){
            if(visit) {
                if(draftIcon!=null) {
                    draftIcon.setBounds(0, 0, draftIcon.getMinimumWidth(), draftIcon.getMinimumHeight());
                    subjectView.setCompoundDrawables(null, null, draftIcon, null);
                }
            }else if(visit!=read){
                subjectView.setCompoundDrawables(null, null, null, null);
            }
        }
        read = visit;
    }

    private Drawable itemBackgroundTop;
    /**
     * Checked conversations get the top background and the others get the normal one. Both
     * backgrounds come from loadSkin(), so before that runs the background is set to null.
     */
    private void updateBackground() {
        if(null!=conversation){
            if(conversation.isChecked()){
                listItem.setBackgroundDrawable(itemBackgroundTop);
            }else{
                listItem.setBackgroundDrawable(itemBackground);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checkBox != null ? checkBox.isChecked() : false;
    }

    /**
     * Unlike toggle() and setIsCheck(), this also mirrors the state into the row's selected state.
     */
    @Override
    public void setChecked(boolean bSel) {
        if (checkBox != null) {
            checkBox.setChecked(bSel);
            listItem.setSelected(bSel);
        }
    }

    @Override
    public void toggle() {
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }
    /**
     * Runs the subject through MessageTipsHelper and then through emoji conversion at emojiSize.
     * subj must be non-null because toString() is called on it. Only read threads reset the text
     * colour, taken from the theme or, for the default theme, straight from resources; unread
     * threads keep whatever colour was set before.
     */
    private void updateSubject(CharSequence subj, boolean read, int position) {
        if (subjectView != null) {
            String tipMsg = MessageTipsHelper.getDisplayText(context, subj.toString());
            subj = tipMsg;

            CharSequence paser = SmileyHelper.getInstance().convertFallback(subj, emojiSize);
            subjectView.setText(paser);
           if(read){
               if(!skinManager.isDefaultTheme()){
                   subjectView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_conv_list_subject_color));
               }else{
                   subjectView.setTextColor(getResources() .getColor(R.color.cooltheme_conv_list_subject_color));   
               }
           }
        }
    }
}
