package com.nordelor.coolsms.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.LocalBillingService;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.privatebox.ChangePrivacyEntryActivity;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;
import com.nordelor.coolsms.ui.adcontrol.NoAdsPurchaseActivity;
import com.nordelor.coolsms.ui.store.activity.ThemeDetailsActivity;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Subscription, no-ads and coin purchases: the billing stand-ins answer unpaid and every gate stays shut. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    private static final String YEARLY = "com.nordelor.sms.svip.yearly";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        // AsyncTasks run where they are started, so their results are on the main looper at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        LocalBillingService.clearPurchases();
    }

    /** The locked private-box option opens the yearly subscription, which cannot be bought: it stays locked. */
    @Test
    public void subscriptionFromLockedFeatureStaysUnpaid() {
        Activity locked = Robolectric.buildActivity(ChangePrivacyEntryActivity.class).setup().get();
        View unlock = locked.findViewById(R.id.buy);
        assertNotNull("the feature is covered by the purchase lock", unlock);
        assertTrue(unlock.isShown());
        unlock.performClick();

        Intent next = shadowOf(locked).getNextStartedActivity();
        assertEquals(SubsPurchaseMainActivity.class.getName(), next.getComponent().getClassName());
        Activity subs = Robolectric.buildActivity(SubsPurchaseMainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Billing set-up fails: the market is reported missing and the list price stays.
        assertEquals(context.getString(R.string.svip_subs_no_market_found), ShadowToast.getTextOfLatestToast());
        assertEquals("$9.99 / year", ((TextView) subs.findViewById(R.id.vip_purchase_price)).getText().toString());

        TextView buy = (TextView) subs.findViewById(R.id.subs_purchase_buy_btn);
        assertEquals(context.getString(R.string.svip_subs_main_buy_btn_text), buy.getText().toString());
        buy.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.purchase_combo_level1_buy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(subs.isFinishing());
        assertFalse(SvipUtils.querySvip(context, YEARLY));

        // Back on the feature: the lock is still there.
        Activity again = Robolectric.buildActivity(ChangePrivacyEntryActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.buy).isShown());
    }

    /** A paid theme: the coin dialog offers no coin purchase, the theme and VIP purchases both answer unpaid. */
    @Test
    public void paidThemeCoinDialogAnswersUnpaid() {
        ThemeDetail theme = new ThemeDetail();
        theme.setAuthor("com.nordelor.sms.theme.pay.ocean");
        theme.setTitle("Ocean");
        theme.setPrice(100);
        Activity details = Robolectric.buildActivity(ThemeDetailsActivity.class,
                new Intent().putExtra("contentInfoBO", theme)).setup().get();
        ShadowLooper.idleMainLooper();
        details.findViewById(R.id.theme_details_download).performClick();
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The token-coin stand-in reports no points: the coin button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.theme3_purchase_iwall).getVisibility());
        TextView themeBuy = (TextView) dialog.findViewById(R.id.theme3_purchase_theme);
        assertEquals(context.getString(R.string.svip_subs_main_buy_btn_text), themeBuy.getText().toString());
        themeBuy.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.purchase_combo_level1_buy_failed), ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.theme_details_download).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.theme3_purchase_vip).performClick();
        Intent svip = shadowOf(details).getNextStartedActivity();
        assertEquals(SubsPurchaseMainActivity.class.getName(), svip.getComponent().getClassName());
        Activity subs = Robolectric.buildActivity(SubsPurchaseMainActivity.class, svip).setup().get();
        ShadowLooper.idleMainLooper();
        subs.findViewById(R.id.subs_purchase_buy_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("no purchase, no answer", subs.isFinishing());
        ShadowToast.reset();
        // The user leaves the subscription screen: the theme is not bought.
        shadowOf(details).receiveResult(svip, Activity.RESULT_CANCELED, new Intent());
        assertEquals(context.getString(R.string.purchase_combo_level1_buy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(SvipUtils.querySvip(context, YEARLY));
    }

    /** No-ads: the store stand-in is bound and supports billing, but no purchase can start; ads stay on. */
    @Test
    public void noAdsPurchaseCannotStartAndAdsStayOn() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new LocalBillingService());
        Activity noAds = Robolectric.buildActivity(NoAdsPurchaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        noAds.findViewById(R.id.no_ads_buy).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.anonymous_message_start_purchase_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, noAds.findViewById(R.id.no_ads_buy).getVisibility());
        assertFalse(SharedPrefsHelper.getCommonPreferences(context)
                .getBoolean(NoAdsPurchaseActivity.KEY_NO_ADS_QUERY_RESULT, false));
        assertTrue(AdConfig.isEnabled());
    }

    /** An owned no-ads item whose signature the app's key does not verify is not taken as bought. */
    @Test
    public void forgedNoAdsPurchaseIsRefused() {
        String sku = com.nordelor.coolsms.ui.adcontrol.inapppurchase.InappPurchaser.noAdsProductId;
        LocalBillingService.addPurchase(sku, "{\"productId\":\"" + sku + "\",\"purchaseState\":0}", "Zm9yZ2Vk");
        noAdsPurchaseCannotStartAndAdsStayOn();
    }

    /** Without a store to bind, the no-ads button waits for the service and then says billing is unsupported. */
    @Test
    public void noAdsWithoutStoreReportsNotSupported() {
        Activity noAds = Robolectric.buildActivity(NoAdsPurchaseActivity.class).setup().get();
        noAds.findViewById(R.id.no_ads_buy).performClick();
        // The hack check's progress closes, then the purchaser waits for the store service.
        idleUntil(() -> ShadowDialog.getShownDialogs().size() >= 2);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.purchase_combo_level1_buy_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(AdConfig.isEnabled());
    }

    /** The hack check runs on a thread of its own and answers on the main looper. */
    private static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
