package com.nordelor.coolsms.appearance;

/**
 * Display settings shared by the screens. APPEARANCE_HIGH_LIGHT is the text that a conversation
 * opened from the search results highlights; null highlights nothing.
 */
public class Appearance {

    public static String APPEARANCE_HIGH_LIGHT = null;
}
