/*
 * Callback that receives a media event code, a condition, one more integer and a payload object.
 */
package com.nordelor.coolsms.ui.composemessage.media;

public interface MediaEventListener {

    public void event(int what, int condition, int arg2, Object data);
}
