/*
 * Stand-in for the coin SDK's offer-wall screen (outside code: ads, not rebuilt): the wall is
 * not available, so the screen tells the purchase listener that nothing was bought and closes.
 */
package com.evrotia.commerce.tokencoin.integralwall.main;

import android.app.Activity;
import android.os.Bundle;

import com.evrotia.commerce.tokencoin.integralwall.IntegralwallManager;

public class IntegralwallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntegralwallManager manager = IntegralwallManager.getInstance(this);
        IntegralwallManager.IIntegralPurchaseListener listener = manager.getPurchaseListener();
        if (listener != null) {
            listener.onIntegralPurchaseFailed(manager.getCommodityInfo(),
                    IntegralwallManager.PURCHASE_FAILED_UNAVAILABLE);
        }
        finish();
    }
}
