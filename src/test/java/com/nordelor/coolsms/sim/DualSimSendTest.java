/*
 * Builds a two-slot phone with two active subscriptions, resets the process-wide dual SIM
 * detection, opens a conversation, and checks which adapter is chosen and which subscription SIM
 * 2's button sends through. The second test leaves only the first subscription active and checks
 * that SIM 2 cannot be used. Static fields on TelephonyManager, DualSimUtil, GoogleFiveOneApi and
 * SmsReceiverService outlive a test. setUp therefore sets or clears them, and tearDown puts the
 * telephony and detection fields back to a one-SIM state.
 */
package com.nordelor.coolsms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.ITelephony;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.dualsim.google51.GoogleFiveOneApi;
import com.nordelor.coolsms.transaction.SendSmsTest;
import com.nordelor.coolsms.transaction.SmsReceiverService;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

/** Dual SIM: two active subscriptions, detection picks the SubscriptionManager adapter, SIM 2's button sends through it. */
@RunWith(RobolectricTestRunner.class)
public class DualSimSendTest {

    private static final String TO = "5551234567";
    /**
     * Subscription ids 3 and 4 differ from slot indexes 0 and 1. Code that passed a slot where an
     * id is needed would reach a different SmsManager and fail the send checks.
     */
    private static final int SUB1 = 3;
    private static final int SUB2 = 4;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // The phone is reported as having two slots.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        // Both cards present: TelephonyManager.hasIccCard asks the telephony service, which Robolectric leaves out.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", java.lang.reflect.Proxy.newProxyInstance(
                ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class},
                (proxy, m, args) -> m.getName().equals("hasIccCardUsingSlotIndex") ? Boolean.TRUE : null));
        // Each subscription is built with its own slot: SUB1 in slot 0, SUB2 in slot 1.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sub(SUB1, 0), sub(SUB2, 1));
        // Maps each subscription id back to its slot for code that looks up the phone id.
        ShadowSubscriptionManager.putPhoneId(SUB1, 0);
        ShadowSubscriptionManager.putPhoneId(SUB2, 1);
        // Detection is cached once per process (the app's start already ran it with one SIM).
        ReflectionHelpers.setStaticField(DualSimUtil.class, "initialized", false);
        // Clears the adapter's own attempt flag as well, so its setup reruns against the two
        // subscriptions.
        ReflectionHelpers.setStaticField(GoogleFiveOneApi.class, "initAttempted", false);
        // Drops any pending send left by an earlier test, so the message queued here is the one
        // sent.
        ReflectionHelpers.setStaticField(SmsReceiverService.class, "pendingUri", null);
        com.nordelor.coolsms.util.PendingMessageTracker.getInstance().clearPending();
    }

    @After
    public void tearDown() {
        // Detection may run again before the JVM's next test class: let it find one SIM.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(1);
        // Removes the ITelephony proxy, so later code sees the platform default again.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
        ReflectionHelpers.setStaticField(DualSimUtil.class, "initialized", false);
        ReflectionHelpers.setStaticField(GoogleFiveOneApi.class, "initAttempted", false);
    }

    /**
     * Builds a SubscriptionInfo with only an id and a slot index set.
     */
    private static SubscriptionInfo sub(int id, int slot) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    @Test
    public void detectionPicksTheSubscriptionAdapterAndSim2SendsThroughItsSubscription() throws Exception {
        HostProviders.addThread(app, TO, "Which SIM?");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        assertTrue(DualSimUtil.getAdapter() instanceof GoogleFiveOneApi);
        // The detected type must read 510 along with the adapter class.
        assertEquals(510, DualSimUtil.getDualSimType());

        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        editor.setText("From the second SIM");
        ShadowLooper.idleMainLooper();
        View sim2 = compose.findViewById(R.id.send_button_sim2);
        assertTrue(sim2.getVisibility() == View.VISIBLE && sim2.isEnabled());
        sim2.performClick();
        // Polls until the outgoing row with this body exists; only then does runService send it.
        ComposeJobsTest.waitFor(() -> SendSmsTest.count("body = ?", "From the second SIM") > 0);
        SendSmsTest.runService();

        // Reads the shadow of the SmsManager bound to SUB2, the subscription SIM 2's button must
        // use.
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB2)).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals(TO, sent.getDestinationAddress());
        // The parts are joined because the text may be split into several parts.
        assertEquals("From the second SIM", String.join("", sent.getParts()));
        // SUB1's manager must have sent nothing, so the message did not go out on both cards.
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB1)).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void withOnlyTheFirstSimInTheSecondSimCannotBeChosen() {
        // Replaces setUp's two subscriptions with SUB1 alone.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sub(SUB1, 0));
        // as in a fresh process, where detection has not yet seen a second card
        ReflectionHelpers.setStaticField(GoogleFiveOneApi.class, "secondSubId", -1);
        HostProviders.addThread(app, TO, "Which SIM?");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        assertTrue(DualSimUtil.getAdapter() instanceof GoogleFiveOneApi);

        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        editor.setText("Only one card");
        ShadowLooper.idleMainLooper();
        View sim1 = compose.findViewById(R.id.send_button_sim1);
        View sim2 = compose.findViewById(R.id.send_button_sim2);
        assertTrue(sim1.isEnabled());
        // Passes if SIM 2's button is hidden or disabled; only a button both shown and enabled
        // fails.
        assertFalse(sim2.getVisibility() == View.VISIBLE && sim2.isEnabled());
    }
}
