/*
 * Forwards ad-SDK load callbacks to a listener held only through a weak reference, so holding the
 * proxy does not keep that listener reachable. Every callback fetches the listener again and
 * silently drops the event once the listener has been collected.
 */
package com.nordelor.coolsms.ui.store;

import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;

import java.lang.ref.WeakReference;

public final class AdListenerProxy implements AdSdkManager.ILoadAdvertDataListener {

    /**
     * Raw WeakReference. getListener casts its referent back to the listener type, and the
     * referent becomes null after the listener is garbage-collected.
     */
    private WeakReference listenerRef;

    public AdListenerProxy(AdSdkManager.ILoadAdvertDataListener listenerRef) {
        this.listenerRef = new WeakReference(listenerRef);
    }

    private AdSdkManager.ILoadAdvertDataListener getListener() {
        return (AdSdkManager.ILoadAdvertDataListener) listenerRef.get();
    }

    @Override
    public void onAdInfoFinish(boolean needRefresh, AdModuleInfoBean moduleInfoBean) {
        // The referent is read once into a local so that the null check and the call use the same
        // object. It could be cleared between two separate get() calls.
        AdSdkManager.ILoadAdvertDataListener listener = getListener();
        if (listener != null) {
            listener.onAdInfoFinish(needRefresh, moduleInfoBean);
        }
    }

    @Override
    public void onAdImageFinish(AdModuleInfoBean moduleInfoBean) {
        AdSdkManager.ILoadAdvertDataListener listener = getListener();
        if (listener != null) {
            listener.onAdImageFinish(moduleInfoBean);
        }
    }

    @Override
    public void onAdFail(int errorCode) {
        AdSdkManager.ILoadAdvertDataListener listener = getListener();
        if (listener != null) {
            listener.onAdFail(errorCode);
        }
    }

    @Override
    public void onAdShowed(Object baseModuleDataItemBean) {
        AdSdkManager.ILoadAdvertDataListener listener = getListener();
        if (listener != null) {
            listener.onAdShowed(baseModuleDataItemBean);
        }
    }

    @Override
    public void onAdClicked(Object baseModuleDataItemBean) {
        AdSdkManager.ILoadAdvertDataListener listener = getListener();
        if (listener != null) {
            listener.onAdClicked(baseModuleDataItemBean);
        }
    }

    @Override
    public void onAdClosed(Object baseModuleDataItemBean) {
        AdSdkManager.ILoadAdvertDataListener listener = getListener();
        if (listener != null) {
            listener.onAdClosed(baseModuleDataItemBean);
        }
    }
}
