package com.nordelor.coolsms.ui.chargelocker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrotia.commerce.dyload.pl.chargelocker.ChargeLockerAPI;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** MmsApp starts the charge locker: half a minute after the start, for a user without the subscription. */
@RunWith(RobolectricTestRunner.class)
public class ChargeLockerStartTest {

    @Before
    public void setUp() {
        HostSetup.install(RuntimeEnvironment.getApplication());
        // The plug-in and the controller keep their state in statics, which outlive one test's app.
        ReflectionHelpers.setStaticField(ChargeLockerAPI.class, "sInited", false);
        ReflectionHelpers.setStaticField(ChargeLockerController.class, "initialized", false);
    }

    @Test
    public void chargeLockerStartsHalfAMinuteAfterTheApp() throws Exception {
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(ChargeLockerAPI.isInited());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The advertising id is read on a worker thread, then the plug-in starts on the main looper.
        for (int i = 0; i < 300 && !ChargeLockerAPI.isInited(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ChargeLockerAPI.isInited());
        assertTrue(ChargeLockerController.getInstance(RuntimeEnvironment.getApplication()).isInitialized());
    }
}
