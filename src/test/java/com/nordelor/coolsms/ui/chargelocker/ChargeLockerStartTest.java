package com.nordelor.coolsms.ui.chargelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.evrotia.commerce.dyload.pl.chargelocker.ChargeLockerAPI;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.host.HostSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** MmsApp starts the charge locker half a minute after the start (no subscription) and hands it the install channel. */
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
        for (int i = 0; i < 1000 && !ChargeLockerAPI.isInited(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ChargeLockerAPI.isInited());
        assertTrue(ChargeLockerController.getInstance(RuntimeEnvironment.getApplication()).isInitialized());
    }

    /** The install channel that the charge locker and the ad layouts get: the buy-channel file, then the preference, then the uid. */
    @Test
    public void installChannelComesFromFileThenPreferenceThenUid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(AppConfig.getUidString(), BuyChannelUtil.getInstallChannel(context));
        assertFalse(BuyChannelUtil.isAdsChannel());

        CustomPreference prefs = CustomPreference.getInstance(context);
        prefs.putString("pref_key_install_from_appsflyer", "adwords");
        prefs.commit(context);
        assertEquals("adwords", BuyChannelUtil.getInstallChannel(context));
        assertTrue(BuyChannelUtil.isAdsChannel());

        File dir = new File(Environment.getExternalStorageDirectory(), "COOLSMS");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        Files.write(new File(dir, "buychannel.txt").toPath(), "organic".getBytes("UTF-8"));
        assertEquals("organic", BuyChannelUtil.getInstallChannel(context));
        assertFalse(BuyChannelUtil.isAdsChannel());
    }

    @After
    public void tearDown() {
        // CustomPreference is a process-wide cache: leave no channel for the next test.
        CustomPreference prefs = CustomPreference.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("pref_key_install_from_appsflyer", "#remove#");
        prefs.commit(RuntimeEnvironment.getApplication());
    }
}
