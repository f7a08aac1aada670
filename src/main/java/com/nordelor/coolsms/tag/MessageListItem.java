/*
 * Shows one message as a checkable list row: the check box with id check carries the checked
 * state. setMessageItem fills the avatar, name, text, status icons and time from a MessageInfo. As
 * a contact listener, it rebinds the same item when the matching contact changes, posting that
 * work to its own handler. loadSkin reapplies theme colours and images only when the theme version
 * has changed since the last call.
 */
package com.nordelor.coolsms.tag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.android.widget.QuickContactBadge;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.ui.AddressHelper;
import com.nordelor.coolsms.ui.intercept.SmsInterceptCursorAdapter.MessageInfo;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.util.SpanUtil;

public class MessageListItem extends CheckedLayout implements Recipient.ContactListener{
	/**
	 * Bound to the looper of the thread that builds the view, so onUpdate callbacks from other
	 * threads rebind there.
	 */
	private Handler handler = new Handler();
	public QuickContactBadge mAvator;
	public TextView mName;
	public TextView mContent;
	public TextView mTime;
	public ImageView mNewTag;
	public ImageView mErrTag;
    public ImageView mDraftTag;
	public ImageView mAttachmentTag;
	public CheckBox mCheck;
	private MessageInfo messageItem;
    private Recipient contact;
    private ThemeManager theme = ThemeManager.getInstance();
    /**
     * Read once per view, when it is built.
     */
    private Drawable defaultAvatar = theme.getDrawable(R.drawable.cooltheme_default_head);
    /**
     * Starts at 0, so the first loadSkin applies the theme unless the theme version is also 0.
     */
    private int skinVersion;

    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // setMessageItem and loadSkin use these fields, so both must run only after inflation.
        super.onFinishInflate();
        mAvator = (QuickContactBadge) findViewById(R.id.avator);
        // Not clickable, so a tap on the avatar reaches the row.
        mAvator.setClickable(false);

        mName = (TextView) findViewById(R.id.name);
        mContent = (TextView) findViewById(R.id.content);
        mTime = (TextView) findViewById(R.id.time);
        mNewTag = (ImageView) findViewById(R.id.new_tag);
        mErrTag = (ImageView) findViewById(R.id.err_tag);
        mDraftTag = (ImageView)findViewById(R.id.draft_tag_image);
        mAttachmentTag = (ImageView)findViewById(R.id.attachment_tag);
        mCheck = (CheckBox)findViewById(R.id.check);
    }

    public void setMessageItem(MessageInfo msgItem) {
        messageItem = msgItem;
        if(messageItem != null) {
            if (messageItem.address == null) {

            }
        	if (messageItem.address != null) {
        		// A null address gives no contact, so the default avatar is shown and the name is
        		// set from the null address.
        		contact = Recipient.get(messageItem.address, false);
        	}
        	else {
        		contact = null;
        	}
        	Drawable avatarDrawable;
         	if (contact != null) {
        		avatarDrawable = contact.getAvatar(getContext(), defaultAvatar);
        	} else {
         		avatarDrawable = defaultAvatar;
         	}
         	
        	mAvator.setImageDrawable(avatarDrawable);
        	try{
	        	// Error type 3 rows take their name and avatar from the first contact of their
	        	// conversation and also show the draft icon below. An exception here is printed
	        	// and leaves the name as it was, which on a reused row is the previous message's
	        	// name.
	        	if(msgItem.errorType == 3) {
					Conversation conv = Conversation.getConversation(
							getContext(), messageItem.threadId, messageItem.flags, false);
					mName.setText(conv.getContacts().get(0).getName());

					Recipient c = conv.getContacts().get(0);
					avatarDrawable = c.getAvatar(getContext(), defaultAvatar);
					mAvator.setImageDrawable(avatarDrawable);
				} else if (contact != null ) {
		        	mName.setText(contact.getName());
	        	} else {
	        		mName.setText(msgItem.address);
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	// sms shows the body and mms shows the subject. Any other type, or missing text, shows empty.
        	CharSequence text = "sms".equals(msgItem.type)? msgItem.body:("mms".equals(msgItem.type) ? msgItem.subject:null);
        	SpannableString body = SpannableString.valueOf(text != null ? text : "");
        	SpanUtil.applyStyle(body, 15);
        	mContent.setText(body);
            // Lets links in the styled text be tapped.
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
        	
        	// read 0 means unread and shows the new icon.
        	if (msgItem.read == 0) {
        		mNewTag.setVisibility(View.VISIBLE);
        	} else {
        		mNewTag.setVisibility(View.GONE);
        	}
        	
        	if (msgItem.state == MessageInfo.MessageState.FAILED 
        			|| msgItem.isRetryable()) {
        		mErrTag.setVisibility(View.VISIBLE);
        	} else {
        		mErrTag.setVisibility(View.GONE);
        	}

            if(msgItem.errorType == 3) {
                mDraftTag.setVisibility(View.VISIBLE);
            }else {
                mDraftTag.setVisibility(View.GONE);
            }

        	// Types other than sms and mms leave the icon as it was.
        	if("mms".equals(msgItem.type)) {
        		mAttachmentTag.setVisibility(View.VISIBLE);
        	}else if("sms".equals(msgItem.type)) {
        		mAttachmentTag.setVisibility(View.GONE);
        	}
            mTime.setText(formatDate(msgItem.date));
        }
    }
    
    private String formatDate(long date) {
        return AddressHelper.formatTimeStamp(getContext(), date, Conversation.DATE_FORMAT);
    }
    
    public MessageInfo getMessageItem() {
    	return messageItem;
    }
    
    public CheckBox getCheckBox() {
    	return mCheck;
    }

	@Override
	public void onUpdate(Recipient contact) {
		// Matching uses exact string equality between the stored address and the contact number.
		if (null != messageItem && messageItem.address != null && messageItem.address.equals(contact.getNumber())) {
			this.contact = contact;
			// Rebinds the whole item, which fetches the contact again, then redraws.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					setMessageItem(messageItem);
					invalidate();
				}
			});
		}
	}
	
	public void loadSkin() {
        // Reapplies only when the theme version has changed since the last call.
        if (skinVersion != theme.getVersion()) {
            mNewTag.setImageDrawable(theme.getDrawable(R.drawable.quick_panel_indicator));
        	// Any failure in these steps is swallowed and the version is still recorded, so they
        	// are not retried until the theme changes again.
        	try {
        	mContent.setTextColor(theme.getColorStateList(R.color.cooltheme_conv_list_subject_color));
        	mTime.setTextColor(theme.getColorStateList(R.color.cooltheme_conv_list_date_color));
        	mErrTag.setImageResource(R.drawable.cooltheme_conversation_nosel_error);
        	mName.setTextColor(theme.getColorStateList(R.color.cooltheme_conv_list_from_color));
        	mCheck.setButtonDrawable(MmsApp.getApplication().getResources().getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
        	setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go));
        	} catch(Throwable e) {
        		
        	}
        	skinVersion = theme.getVersion();
        }
	}
}
