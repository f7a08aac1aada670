/*
 * Shows the recipients of the activity's conversation in its name and number views. start() loads
 * the first recipient and resets and hides the attach panel; resume() and setMode() redraw for the
 * mode, where EMPTY and SINGLE both show the first recipient with a call button when it has a
 * phone number, and MULTRI shows a group label that opens the full recipient list when tapped. The
 * activity's contact-changed flag makes each path reload contact data; start() and the group view
 * clear it afterwards.
 */
package com.nordelor.coolsms.ui.composemessage.recipient;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.MessageGroupCursor;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.customcontrols.JellyBeanSpanFixCustomizedTextView;
import com.nordelor.coolsms.util.SmileyHelper;

public class ContactRecipientPresenter extends BaseRecipientPresenter {

    private Recipient contact;

    private Recipient.ContactListener listener;
    private String phoneNumber;

    public ContactRecipientPresenter(ComposeMessageActivity activity) {
        super(activity);
    }

    @Override
    public void start() {
        super.start();
        contact = getFirstContact();
        if (contact != null) {
            phoneNumber = this.contact.getPhoneNumber();
            // Reloads only when the activity flags a change, then clears the flag so later redraws
            // do not reload again.
            if (activity.isContactChanged()) {
                contact.reloadContact();
                activity.setContactChanged(false);
            }
        }
        if (ComposeMessageActivity.limitType == 16386) {
            activity.showSubjectEditor(false);
        }
        if (activity.msgBottomPanel != null) {
            activity.msgBottomPanel.resetAttachPanel();
            activity.msgBottomPanel.hideAttachPanel();
        }

    }

    @Override
    public void destroy() {
        if (listener != null) {
            Recipient.removeListener(listener);
        }
    }

    /**
     * Redraws on every resume, after super.resume() has run start() on the first one.
     */
    @Override
    public void resume() {
        super.resume();
        switch (mode) {
            case EMPTY:
                showEmpty();
                break;
            case SINGLE:
                showSingleContact();
                break;
            case MULTRI:
                showGroupContacts();
                break;
        }
    }

    /**
     * Redraws only when the mode actually changes, so setting the same mode again draws nothing;
     * the new mode is stored after drawing.
     */
    @Override
    public void setMode(ContactMode mode) {
        if (this.mode != mode) {
            switch (mode) {
                case EMPTY:
                    showEmpty();
                    break;
                case SINGLE:
                    showSingleContact();
                    break;
                case MULTRI:
                    showGroupContacts();
                    break;
            }
        }
        super.setMode(mode);
    }

    private void showEmpty() {
        showSingleContact();
    }

    /**
     * Does nothing without a first recipient. The call button is shown only when the resolved
     * number, or the original number when that is null, passes the phone-number check; the name
     * view and the optional number view both show the display name with smileys converted.
     */
    private void showSingleContact() {
        contact = getFirstContact();
        if (contact != null) {
            if (activity.isContactChanged()) {
                // Unlike start(), this path reloads without clearing the contact-changed flag.
                contact.loadContact(true);
            }
            phoneNumber = contact.getPhoneNumber();
            String originalNum = contact.getOriginalNumber();
            activity.setPhoneNum(originalNum);
            String numStr = contact.getDisplayName();
            String checkNum = phoneNumber == null ? originalNum : phoneNumber;
            activity.setPhoneButtonListener(numStr);
            if (Telephony.Mms.isPhoneNumber(checkNum)) {
                activity.getPhoneButton().setVisibility(View.VISIBLE);
            } else {
                activity.getPhoneButton().setVisibility(View.GONE);
            }
            activity.getNameView().setText(SmileyHelper.getInstance().convert(numStr, 0));
            activity.getNameView().setMovementMethod(null);
            if (activity.getNumView() != null) {
                activity.getNumView().setText(SmileyHelper.getInstance().convert(numStr, 0));
            }
        }

    }

    /**
     * Joins display names with commas, so recipients A, B and C give "A,B,C". With more than two
     * recipients the names are replaced by a summary formatted from the first name and the count
     * of the others, e.g. four recipients give the first name and 3. The text after the group
     * label is made clickable and colored with the name view's default color.
     */
    private void showGroupContacts() {
        String originalNumber = "";
        String numberStr = "";
        final NumberList contacts = getContacts();
        int length = (contacts != null) ? contacts.size() : 0;
        for (int i = 0; i < length; i++) {
            Recipient recipient = contacts.get(i);
            if (activity.isContactChanged()) {
                recipient.reloadContact();
            }
            if (recipient != null) {
                String num = recipient.getOriginalNumber();
                if (i < length - 1) {
                    originalNumber += num + ",";
                    numberStr += recipient.getDisplayName() + ",";
                } else {
                    originalNumber += num;
                    numberStr += recipient.getDisplayName();
                }
            }
        }
        // Cleared even when nothing was reloaded.
        activity.setContactChanged(false);
        activity.getPhoneButton().setVisibility(View.GONE);
        activity.getMoveButton().setVisibility(View.GONE);

        final SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(activity.getString(R.string.group_contact_name));
        if (length > 2) {
            Recipient contact = contacts.get(0);
            String name = contact.getDisplayName();
            numberStr = activity.getString(R.string.group_contact_number,
                    name, contacts.size() - 1);
        }
        int startPos = sp.length();
        sp.append(numberStr);
        sp.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                MessageGroupCursor.showRecipients(activity, contacts);
                if (activity.msgBottomPanel != null) {
                    activity.msgBottomPanel.hideAttachPanel();
                }
            }
        }, startPos, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Falls back to color 0 when the name view has no color list.
        int color = activity.getNameView().getTextColors() != null ? activity.getNameView()
                .getTextColors()
                .getDefaultColor() : 0;
        sp.setSpan(new ForegroundColorSpan(color),
                startPos, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With one recipient or none, the spans are built but never shown.
        if (length > 1) {
            activity.getNameView().setText(SmileyHelper.getInstance().convert(sp, 0));
            activity.getNameView().setMovementMethod(JellyBeanSpanFixCustomizedTextView
                    .TelLinkMovementMethod.getInstance());
            if (activity.getNumView() != null) {
                activity.getNumView().setText(SmileyHelper.getInstance().convert(sp, 0));
            }
        }
    }
}
