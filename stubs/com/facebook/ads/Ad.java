/*
 * Stand-in for the Facebook audience network's ad interface. No ad network is rebuilt.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();

    String getPlacementId();
}
