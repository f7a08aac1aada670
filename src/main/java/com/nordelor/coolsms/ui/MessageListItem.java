/*
 * Builds one conversation row in code: a date line above a horizontal row holding a hidden check
 * box, an avatar and a bubble with the name, MMS picture, body and status. bind takes a
 * MessageItem, picks the side from its box type, moves the avatar, then fills text, date, status,
 * avatar, the MMS picture and the check box, in that order. The check box and the item share the
 * checked state through a listener, and onMessageListItemClick either toggles it and reports to
 * the screen's handler or opens the MMS attachment. As the MediaView2 of MmsThumbnailPresenter,
 * the row takes pictures through setImage and setVideoThumbnail. The self avatar is cached
 * statically across rows until clearSelfAvatar is called.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.UserProfileCache;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.listitem.MmsDownloadPresenter;
import com.nordelor.coolsms.ui.preference.AbstractPrefStore;
import com.nordelor.coolsms.util.DownloadStatusManager;

import java.util.Map;

/**
 * One message of the conversation history: the date line, then a row with the selection check
 * box, the sender's picture and the bubble (sender name in a group, the MMS picture, text, status).
 * Received messages sit left, sent ones right. The views are built here; the layout adds the MMS
 * download view. The row is the MediaView2 of the MMS thumbnail presenter.
 */
public class MessageListItem extends LinearLayout implements MessageStatus, MediaView2 {

    /** The user's own picture, shared by all rows until the conversation closes. */
    private static Drawable selfAvatar;

    /**
     * Public so callers can reach the body view directly.
     */
    public TextView mBodyTextView;
    private TextView dateView;
    private TextView nameView;
    private TextView statusView;
    private ImageView avatarView;
    private ImageView mmsImageView;
    private CheckBox checkBox;
    private LinearLayout row;
    private LinearLayout bubble;

    /**
     * The bound item; null before bind or after bind(null). The check box listener and the click
     * handler read it.
     */
    private MessageItem messageItem;
    /**
     * Created on the first notification row and reused for later binds of the same view.
     */
    private MmsDownloadPresenter downloadPresenter;
    private AbstractPrefStore composeMessageModel;
    /**
     * When not null, layoutItem shows the sender name on incoming rows.
     */
    private Conversation2 groupMessage;
    /**
     * Receives what 9 or 10 after a check box toggle in selection mode.
     */
    private Handler msgListItemHandler;
    /**
     * True for outgoing messages; decides the avatar position, the gravity and the bubble colour.
     */
    private boolean right;
    private boolean skinSet;
    private boolean avatarReplaced;
    private int bubbleStyle;

    /**
     * Both constructors build the same views.
     */
    public MessageListItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        buildViews();
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        buildViews();
    }

    private void buildViews() {
        Context c = getContext();
        // 6 dp converted to pixels; at density 2 this is 12 px.
        int pad = (int) (6 * c.getResources().getDisplayMetrics().density);
        dateView = new TextView(c);
        dateView.setGravity(Gravity.CENTER_HORIZONTAL);
        dateView.setTextSize(12);
        dateView.setPadding(pad, pad, pad, 0);
        addView(dateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The row's children start as check box (index 0), avatar (1), bubble; applySide later
        // moves the avatar.
        row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        checkBox = new CheckBox(c);
        checkBox.setFocusable(false);
        // Taps reach the row instead of the box; onMessageListItemClick does the toggling.
        checkBox.setClickable(false);
        checkBox.setVisibility(GONE);
        // The row's message follows its box (MessageListView.markSelectOne checks the box only).
        checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                // The listener can fire before any item is bound, so it needs the null check.
                if (messageItem != null) {
                    messageItem.setChecked(checked);
                }
            }
        });
        row.addView(checkBox);
        avatarView = new ImageView(c);
        // A 40 dp square; at density 3 this is 120 px.
        int size = (int) (40 * c.getResources().getDisplayMetrics().density);
        row.addView(avatarView, new LayoutParams(size, size));
        bubble = new LinearLayout(c);
        bubble.setOrientation(VERTICAL);
        bubble.setPadding(pad * 2, pad, pad * 2, pad);
        nameView = new TextView(c);
        nameView.setTextSize(12);
        nameView.setVisibility(GONE);
        bubble.addView(nameView);
        mmsImageView = new ImageView(c);
        mmsImageView.setAdjustViewBounds(true);
        mmsImageView.setVisibility(GONE);
        bubble.addView(mmsImageView);
        // a tapped number in the body offers the quick operations (copy, call, SMS, contacts)
        mBodyTextView = new com.nordelor.coolsms.ui.customcontrols.JellyBeanSpanFixRobotoLightCustomizedTextView(c);
        mBodyTextView.setTextSize(16);
        // Web addresses, phone numbers and e-mail addresses in the body become links.
        mBodyTextView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES);
        bubble.addView(mBodyTextView);
        statusView = new TextView(c);
        statusView.setTextSize(11);
        statusView.setVisibility(GONE);
        bubble.addView(statusView);
        // Width 0 with weight 1 lets the bubble take whatever width the check box and avatar
        // leave.
        LayoutParams bp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        bp.leftMargin = pad;
        bp.rightMargin = pad;
        row.addView(bubble, bp);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The next outgoing row bound reloads the picture from UserProfileCache.
     */
    public static void clearSelfAvatar() {
        selfAvatar = null;
    }

    /** Shows the message. */
    public void bind(MessageListAdapter.ContactPhotoLoader photoLoader, MessageItem item) {
        // A null item clears the reference but leaves the views showing the previous content.
        messageItem = item;
        if (item == null) {
            return;
        }
        setTag(item);
        // The side must be known before bindStatus, because "delivered" is shown only on the
        // right.
        right = item.isOutgoingMessage();
        applySide();
        // An SMS shows its body. An MMS with a subject shows the subject alone when the body is
        // empty, otherwise the subject, a newline and the body; for example "Hi" and "there" give
        // "Hi\nthere". A null result shows as empty.
        CharSequence text = item.isSms() || TextUtils.isEmpty(item.subject) ? item.body
                : (TextUtils.isEmpty(item.body) ? item.subject : item.subject + "\n" + item.body);
        mBodyTextView.setText(text == null ? "" : text);
        mBodyTextView.setMovementMethod(com.nordelor.coolsms.ui.customcontrols.JellyBeanSpanFixCustomizedTextView
                .TelLinkMovementMethod.getInstance());
        dateView.setText(DateUtils.formatDateTime(getContext(), item.date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        bindStatus(item);
        bindAvatar(item);
        bindMms(item);
        // Set last; the check box listener writes the same value back into the item.
        checkBox.setChecked(item.isChecked());
    }

    /** The first slide's picture of an MMS; the download view of one still waiting at the MMSC. */
    private void bindMms(MessageItem item) {
        // Hides the previous picture first, so a reused row without a slideshow shows none.
        reset();
        if (item.slideshow != null) {
            // The presenter calls back setImage or setVideoThumbnail on this row, which makes the
            // picture visible.
            MediaPresenterFactory.getPresenter("MmsThumbnailPresenter", getContext(), this, item.slideshow).present();
        }
        // A download notification (m_type 130) gets the download view, whose state is looked up by
        // URI and store selector.
        if (item.isMms() && item.mmsMessageType == 130) {
            if (downloadPresenter == null) {
                downloadPresenter = new MmsDownloadPresenter();
            }
            downloadPresenter.init(this);
            downloadPresenter.bind(item,
                    DownloadStatusManager.getInstance().getState(item.messageUri, item.dbSrc), false);
        } else if (downloadPresenter != null) {
            // Another kind of message on a reused row hides a download view left by an earlier
            // bind.
            downloadPresenter.hideDownloading();
        }
    }

    private void bindStatus(MessageItem item) {
        // Failed wins over sending, and sending wins over delivered. For example, an outbox row
        // (4) whose status is 64 shows failed; delivered needs a RECEIVED status on an outgoing
        // row.
        int res = 0;
        if (item.isFailedMessage()) {
            res = R.string.message_status_failed;
        } else if (item.isSending()) {
            res = R.string.message_status_sending;
        } else if (item.deliveryStatus == Status.RECEIVED && right) {
            res = R.string.message_status_delivered;
        }
        if (res != 0) {
            statusView.setText(res);
            statusView.setVisibility(VISIBLE);
        } else {
            statusView.setVisibility(GONE);
        }
    }

    private void bindAvatar(MessageItem item) {
        Drawable fallback = getResources().getDrawable(R.drawable.cooltheme_default_head);
        if (right) {
            // Loaded once and shared by every outgoing row; if the profile has no photo, the
            // fallback is used and the load is tried again next time.
            if (selfAvatar == null) {
                selfAvatar = UserProfileCache.getInstance().getPhoto();
            }
            avatarView.setImageDrawable(selfAvatar != null ? selfAvatar : fallback);
            return;
        }
        Drawable avatar = null;
        if (!TextUtils.isEmpty(item.address)) {
            // Incoming rows take the recipient's avatar for the address; an empty address or a
            // null result gives the default head.
            Recipient r = Recipient.get(item.address, false);
            if (r != null) {
                avatar = r.getAvatar(getContext(), fallback);
            }
        }
        avatarView.setImageDrawable(avatar != null ? avatar : fallback);
    }

    private void applySide() {
        // After the removal the row holds the check box and the bubble. Right puts the avatar
        // after the bubble; left puts it at index 1, between the check box and the bubble.
        row.removeView(avatarView);
        row.addView(avatarView, right ? row.getChildCount() : 1);
        bubble.setGravity(right ? Gravity.RIGHT : Gravity.LEFT);
        mBodyTextView.setGravity(right ? Gravity.RIGHT : Gravity.LEFT);
    }

    /** Shows the date line only at the start of a group of messages, and the name in a group chat. */
    public void layoutItem(String groupLabel, MessageItem item, boolean groupBoundary) {
        // groupBoundary alone decides whether the date line shows.
        dateView.setVisibility(groupBoundary ? VISIBLE : GONE);
        // The name shows only in a group chat, on an incoming row, with a non-empty contact.
        if (groupMessage != null && !right && item != null && !TextUtils.isEmpty(item.contact)) {
            nameView.setText(item.contact);
            nameView.setVisibility(VISIBLE);
        } else {
            nameView.setVisibility(GONE);
        }
    }

    /** A tap: toggles the check box in selection mode, otherwise opens the MMS attachment. */
    public void onMessageListItemClick() {
        // A visible check box means the list is in selection mode.
        if (checkBox.getVisibility() == VISIBLE) {
            // Toggling goes through selectItemCheckBox, so the box and the item change together
            // before the handler is told.
            selectItemCheckBox(!checkBox.isChecked());
            // The screen counts the checked rows: 9 one more, 10 one less.
            if (msgListItemHandler != null) {
                msgListItemHandler.sendEmptyMessage(checkBox.isChecked() ? 9 : 10);
            }
            return;
        }
        // Only an MMS with a media part opens, and only from an Activity context; the item's URI,
        // store selector and slideshow are passed along.
        if (messageItem != null && messageItem.hasAttachment() && getContext() instanceof android.app.Activity) {
            AddressHelper.viewMmsMessageAttachment((android.app.Activity) getContext(),
                    messageItem.messageUri, messageItem.dbSrc, messageItem.slideshow, 2, true);
        }
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    public void setComposeMessageModel(AbstractPrefStore model) {
        composeMessageModel = model;
    }

    public void setGroupMessage(Conversation2 group) {
        groupMessage = group;
    }

    public void setMsgListItemHandler(Handler handler) {
        msgListItemHandler = handler;
    }

    /** View.VISIBLE shows the selection check box; any other value hides it. */
    public void setCheckBoxShow(int visibility) {
        // Any value other than View.VISIBLE, INVISIBLE included, gives GONE, so a hidden box takes
        // no space.
        checkBox.setVisibility(visibility == VISIBLE ? VISIBLE : GONE);
    }

    public void selectItemCheckBox(boolean checked) {
        // setChecked also fires the listener; the direct write below covers the same item.
        checkBox.setChecked(checked);
        if (messageItem != null) {
            messageItem.setChecked(checked);
        }
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    /** Hides the delivery status, for example while an MMS waits to be downloaded. */
    public void hideIndicators() {
        // Only the status line is hidden; a later bind shows it again when there is a status.
        statusView.setVisibility(GONE);
    }

    public boolean isRight() {
        return right;
    }

    /**
     * Moves the avatar at once; the bubble colour changes only on the next setBubbleStyle.
     */
    public void setIsRight(boolean right) {
        this.right = right;
        applySide();
    }

    public boolean hasSetSkin() {
        return skinSet;
    }

    public void setHasSetSkin(boolean set) {
        skinSet = set;
    }

    public boolean needResetBubble() {
        return avatarReplaced;
    }

    public void resetBubble() {
        // Clears both the flag and the bubble background; setBubbleStyle paints it again.
        avatarReplaced = false;
        bubble.setBackgroundDrawable(null);
    }

    public void setBubbleStyle(int style) {
        bubbleStyle = style;
        // The style value is only stored; the colour depends on the side at the time of the call,
        // so this must follow bind or setIsRight.
        bubble.setBackgroundColor(right ? 0xFFDCEDC8 : 0xFFECEFF1);
    }

    public void setHyperlinkColor(int color) {
        mBodyTextView.setLinkTextColor(color);
    }

    public void setMsgFontColor(int color) {
        mBodyTextView.setTextColor(color);
    }

    public void setDateFontColor(int color) {
        dateView.setTextColor(color);
        // The status line shares the date colour.
        statusView.setTextColor(color);
    }

    public void setNameFontColor(int color) {
        nameView.setTextColor(color);
    }

    public void setDateBg(Drawable background) {
        dateView.setBackgroundDrawable(background);
    }

    public void setCheckboxDrawable(Drawable drawable) {
        checkBox.setButtonDrawable(drawable);
    }

    @Override
    public void reset() {
        // Hides only the MMS picture; the text and status are left as they are.
        mmsImageView.setVisibility(GONE);
    }

    @Override
    public void setImage(String name, Bitmap bitmap) {
        mmsImageView.setImageBitmap(bitmap);
        // Each picture the presenter delivers replaces the previous one.
        mmsImageView.setVisibility(VISIBLE);
    }

    @Override
    public void setImage(String name, Bitmap bitmap, Map<?, ?> extras) {
        // The extras are ignored.
        setImage(name, bitmap);
    }

    @Override
    public void setVideoThumbnail(String name, Bitmap bitmap) {
        // A video shows as its still thumbnail in the same picture view.
        setImage(name, bitmap);
    }

    /**
     * This and every method below do nothing in this row: sizing, video, audio and text calls from
     * the presenter leave the views unchanged.
     */
    @Override
    public void setImageSize(Map<?, ?> extras) {
    }

    @Override
    public void setImageRegionFit(String fit) {
    }

    @Override
    public void setImageVisibility(boolean visible) {
    }

    @Override
    public void setVideo(String name, Uri video, Map<?, ?> extras) {
    }

    @Override
    public void setVideoVisibility(boolean visible) {
    }

    @Override
    public void startVideo() {
    }

    @Override
    public void stopVideo() {
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void seekVideo(int seekTo) {
    }

    @Override
    public void setAudio(Uri audio, String name, Map<?, ?> extras) {
    }

    @Override
    public void startAudio() {
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void pauseAudio() {
    }

    @Override
    public void seekAudio(int seekTo) {
    }

    @Override
    public void setText(String name, String text) {
    }

    @Override
    public void setTextVisibility(boolean visible) {
    }

    @Override
    public void setMmsLoadingImage(int width, int height) {
    }
}
