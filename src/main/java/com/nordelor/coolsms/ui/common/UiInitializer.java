package com.nordelor.coolsms.ui.common;

import com.nordelor.coolsms.util.SmileyHelper;

/**
 * Builds the UI helpers that are costly to make on first use (the smiley table) at start-up.
 */
public class UiInitializer {

    public static void init() {
        SmileyHelper.getInstance();
    }
}
