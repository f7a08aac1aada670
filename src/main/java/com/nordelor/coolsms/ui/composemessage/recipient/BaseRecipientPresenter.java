/*
 * Base for presenters that show a conversation's recipients on the compose screen. It keeps the
 * display mode, a readiness flag and whether start() has run, and reads recipients from the
 * activity's current conversation; resume() runs start() only if it has not run yet.
 */
package com.nordelor.coolsms.ui.composemessage.recipient;

import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.ComposeMessageActivity;

public abstract class BaseRecipientPresenter implements RecipientPresenter {

    protected ContactMode mode = ContactMode.SINGLE;

    protected ComposeMessageActivity activity;

    protected boolean ready = false;
    
    /**
     * Set by start(); a subclass overriding start() must call super.start(), or every resume will
     * run start() again.
     */
    private boolean started = false;

    public BaseRecipientPresenter(ComposeMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {

    }

    @Override
    public void resume() {
        // start lazily on the first resume
        if (!started) {
            start();
        }
        
    }

    @Override
    public void setMode(ContactMode mode) {
        this.mode = mode;
    }

    /**
     * Null when the activity has no conversation or the conversation has no recipients.
     */
    protected Recipient getFirstContact() {
        NumberList contacts = getContacts();
        if (contacts != null && contacts.size() > 0) {
            return contacts.get(0);
        }
        return null;
    }

    protected NumberList getContacts() {
        Conversation cov = activity.getConv();
        if (cov != null) {
            return cov.getRecipients();
        }
        return null;
    }
}
