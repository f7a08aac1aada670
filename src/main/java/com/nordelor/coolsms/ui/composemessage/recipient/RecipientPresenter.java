/*
 * Lifecycle and display-mode contract for compose-screen recipient presenters; the modes choose an
 * empty, single or multiple recipient display.
 */
package com.nordelor.coolsms.ui.composemessage.recipient;

public interface RecipientPresenter {

    public static enum ContactMode {
        EMPTY, SINGLE, MULTRI
    }

    public void setMode(ContactMode mode);

    public void start();

    public void stop();

    public void pause();

    public void resume();
    
    public void destroy();
}
