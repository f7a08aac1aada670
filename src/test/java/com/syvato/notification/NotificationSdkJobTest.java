package com.syvato.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.gau.go.gostaticsdk.StatisticsManager;
import com.nordelor.coolsms.MmsApp;
import com.evrotia.commerce.utils.NetworkUtils;
import com.nordelor.host.HostSetup;
import com.nordelor.stubserver.StubServer;
import com.syvato.notification.main.NotificationScheduler;
import com.syvato.notification.main.config.bean.NotificationConfig;
import com.syvato.notification.main.config.manager.ConfigCache;
import com.syvato.notification.main.config.manager.ConfigManager;
import com.syvato.notification.main.config.manager.ConfigRequest;
import com.syvato.notification.main.core.NotificationSdkService;
import com.syvato.notification.sdk.NotificationSdk;
import com.syvato.notification.util.ParcelUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The notification ad SDK as MmsApp starts it: the config comes from the local config server, the
 * next show is planned with AlarmManager, and at that time the ad stand-in has no ad, so nothing
 * is shown and the show after it is planned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NotificationSdkJobTest.App.class)
public class NotificationSdkJobTest {

    private static final String CONFIG = "{\"show_after_install\":0,\"show_split\":0,\"notifications\":"
            + "[{\"config_id\":\"daily\",\"module_id\":\"3001\",\"layout\":1,\"btn_style\":1,\"times\":[[0,24]]}]}";
    private static StubServer server;

    /** The app, pointed at the local config server before MmsApp.onCreate starts the SDK. */
    public static class App extends MmsApp {
        @Override
        public void onCreate() {
            HostSetup.install(this);
            // The SDK's singletons outlive an earlier test's app in the same run.
            ReflectionHelpers.setStaticField(NotificationScheduler.class, "instance", null);
            ReflectionHelpers.setStaticField(NotificationScheduler.class, "configAlarm", null);
            ReflectionHelpers.setStaticField(ConfigManager.class, "sInstance", null);
            ReflectionHelpers.setStaticField(ConfigCache.class, "sInstance", null);
            try {
                server = new StubServer("");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            server.start();
            ConfigRequest.sUrl = server.putFile("notification_config", CONFIG.getBytes(StandardCharsets.UTF_8));
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedScheduleShowsNoAdAndPlansTheNextShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm first = showAlarmAfter(app, alarms, 0);
        NotificationConfig slot = (NotificationConfig) ParcelUtils.fromBytes(
                shadowOf(first.operation).getSavedIntent().getByteArrayExtra("notificationConfig"),
                NotificationConfig.CREATOR);
        assertEquals("daily", slot.getConfigId());
        assertEquals("3001", slot.getAdModuleId());
        assertTrue(first.triggerAtTime > System.currentTimeMillis());

        // The system fires the alarm (and drops it). The network is up, so the show asks the ad
        // stand-in, whose "no ad" answer is a failed show that plans the next one.
        assertTrue(NetworkUtils.isNetworkOK(app));
        long firedAt = System.currentTimeMillis();
        alarms.fireAlarm(first);
        assertNotNull(showAlarmAfter(app, alarms, firedAt));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(666));
        // The ad request is recorded (from a worker thread) as 103||549|| and its text: the product's
        // statistic cid after the function id 549, then the module id as entry and cdays as tab.
        String request = "103||549||549||" + NotificationSdk.getProductInfo().getStatisticCid()
                + "||ad_request||1||3001||" + NotificationSdk.getProductInfo().getCdays() + "||";
        for (int i = 0; i < 500 && !StatisticsManager.getInstance(app).getPendingData().toString().contains(request); i++) {
            Thread.sleep(10);
        }
        assertTrue(StatisticsManager.getInstance(app).getPendingData().toString().contains(request));
    }

    /** A slot whose ad module id is empty is asked for with preload id 0; its "no ad" answer plans the next show. */
    @Test
    public void emptyModuleIdShowFailsAndPlansTheNextShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        showAlarmAfter(app, alarms, 0); // the first config is in
        server.putFile("notification_config", CONFIG.replace("\"3001\"", "\"\"").getBytes(StandardCharsets.UTF_8));
        ConfigManager.getInstance(app).fetch(true);
        for (int i = 0; i < 500 && !"".equals(ConfigCache.getInstance(app).getConfig()
                .getNotificationConfigList().get(0).getAdModuleId()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowAlarmManager.ScheduledAlarm show = showAlarmAfter(app, alarms, 0);
        NotificationConfig slot = (NotificationConfig) ParcelUtils.fromBytes(
                shadowOf(show.operation).getSavedIntent().getByteArrayExtra("notificationConfig"),
                NotificationConfig.CREATOR);
        assertEquals("", slot.getAdModuleId());

        long firedAt = System.currentTimeMillis();
        alarms.fireAlarm(show);
        assertNotNull(showAlarmAfter(app, alarms, firedAt));
        assertTrue(ConfigManager.getInstance(app).getLastFailTime() >= firedAt);
    }

    /** Runs the SDK service starts (the config answer comes on a worker thread) until a show is planned after time. */
    private static ShadowAlarmManager.ScheduledAlarm showAlarmAfter(Application app, ShadowAlarmManager alarms,
            long time) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (NotificationSdkService.class.getName().equals(start.getComponent().getClassName())) {
                    Robolectric.buildService(NotificationSdkService.class, start).create().startCommand(0, 1);
                }
            }
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (a.operation != null && a.triggerAtTime > time
                        && NotificationSdkService.ACTION_SHOW.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                    return a;
                }
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no show planned after " + time);
    }
}
