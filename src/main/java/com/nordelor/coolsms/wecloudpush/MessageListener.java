/*
 * Callback pair: one gets a push message once its image is ready, the other reports a failure.
 */
package com.nordelor.coolsms.wecloudpush;

public interface MessageListener {
    void onImageReady(PushMessage message);
    void onFailed();
}
