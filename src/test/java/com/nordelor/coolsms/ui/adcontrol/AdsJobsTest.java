package com.nordelor.coolsms.ui.adcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.IntersitialAdActivity;
import com.nordelor.coolsms.ui.store.activity.ThemeDetailsActivity;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.host.HostSetup;
import com.nordelor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The ad stand-ins never fill a slot; the screens around the ads go on without one. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        HostSetup.install(RuntimeEnvironment.getApplication());
        server = new StubServer("secret");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A theme download loads the download ad and the interstitial: neither shows, the download goes on. */
    @Test
    public void themeDownloadGoesOnWithoutAd() {
        ThemeDetail theme = new ThemeDetail();
        theme.setAuthor("com.nordelor.sms.theme.ocean");
        theme.setTitle("Ocean");
        theme.setDownloadUrl(server.putFile("ocean.zip", new byte[] {'P', 'K', 3, 4}));
        Activity details = Robolectric.buildActivity(ThemeDetailsActivity.class,
                new Intent().putExtra("contentInfoBO", theme)).setup().get();
        ShadowLooper.idleMainLooper();
        details.findViewById(R.id.theme_details_download).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertFalse(details.isFinishing());
        Intent started = shadowOf(details).getNextStartedActivity();
        assertNull("no ad screen: " + started, started);
    }

    /** With no ad, the loader still answers once at its time-out, so the caller's action runs. */
    @Test
    public void loaderAnswersOnceWithoutAd() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] calls = {0};
        new AdLoader(host, 2686).load(new AdLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                calls[0]++;
            }
        }, null);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, calls[0]);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** The interstitial screen that a closed conversation may open finishes at once when no ad was loaded. */
    @Test
    public void interstitialScreenWithoutAdFinishes() {
        Activity ad = Robolectric.buildActivity(IntersitialAdActivity.class).setup().get();
        assertTrue(ad.isFinishing());
    }
}
