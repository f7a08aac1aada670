package com.nordelor.coolsms.background.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.gau.go.gostaticsdk.StatisticsManager;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.util.Loger;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Events of the screens are queued and MmsApp's periodic task uploads them to the statistics server. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {

    private StubServer server;
    private String statsUrl;
    private String logsUrl;
    private String sdkUrl;

    @Before
    public void setUp() throws Exception {
        HostSetup.install(RuntimeEnvironment.getApplication());
        statsUrl = StatUploader.sStatsUrl;
        logsUrl = StatUploader.sLogsUrl;
        sdkUrl = StatisticsManager.getUploadUrl();
        server = new StubServer("secret");
        server.start();
        StatUploader.sStatsUrl = server.baseUrl() + StubServer.STATS_PATH + "?ptl=10";
        StatUploader.sLogsUrl = server.baseUrl() + StubServer.LOGS_PATH;
        StatisticsManager.setUploadUrl(server.baseUrl() + StubServer.SDK_STATS_PATH);
    }

    @After
    public void tearDown() {
        Loger.stopDebug();
        server.stop();
        StatUploader.sStatsUrl = statsUrl;
        StatUploader.sLogsUrl = logsUrl;
        StatisticsManager.setUploadUrl(sdkUrl);
    }

    @Test
    public void menuEventReachesTheServer() {
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // The log switch of the hidden test menu (LogManager) keeps log lines for the upload.
        Loger.startDebug();
        Loger.i("StatisticsUploadTest", "menu opened");
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));

        // MmsApp.onCreate scheduled the statistics task a minute after the start.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        String lines = waitForLine("side_tab_menu");
        assertTrue(lines, lines.contains("side_tab_menu"));
        waitUntil(() -> !server.logLines.isEmpty(), 1000);
        assertTrue(String.join("\n", server.logLines), String.join("\n", server.logLines).contains("menu opened"));
    }

    /** A refused upload keeps the records: the next period sends them again, and after an "OK" they are gone. */
    @Test
    public void refusedUploadIsSentAgainNextPeriod() {
        server.setStatsAnswer("BUSY");
        StatisticsUploader.logNotice("retry_me"); // an H record: the store keeps it until an "OK"
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitUntil(() -> count("retry_me") >= 1, 1000);
        assertEquals(1, count("retry_me"));

        server.setStatsAnswer("OK");
        // the task re-arms itself when its upload has ended, which may be after the clock moved on:
        // the resend then comes one period later
        for (int period = 0; period < 2 && count("retry_me") < 2; period++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
            waitUntil(() -> count("retry_me") >= 2, 1000);
        }
        assertEquals(2, count("retry_me"));

        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        waitUntil(() -> count("retry_me") > 2, 100); // time for a third upload to arrive
        assertEquals(2, count("retry_me"));
    }

    /** A refused counter (J) upload keeps its records for the next period too. */
    @Test
    public void refusedCounterUploadIsSentAgainNextPeriod() {
        server.setStatsAnswer("BUSY");
        StatisticsUploader.logCount("count_me", "1");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitUntil(() -> count("count_me") >= 1, 1000);
        assertEquals(1, count("count_me"));

        server.setStatsAnswer("OK");
        for (int period = 0; period < 2 && count("count_me") < 2; period++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
            waitUntil(() -> count("count_me") >= 2, 1000);
        }
        assertEquals(2, count("count_me"));
    }

    private int count(String word) {
        int n = 0;
        for (String line : new ArrayList<String>(server.statLines)) {
            if (line.contains(word)) {
                n++;
            }
        }
        return n;
    }

    /** The upload runs on the task's own thread and goes over a real socket to the server. */
    private static void waitUntil(java.util.function.BooleanSupplier done, int tries) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private String waitForLine(final String word) {
        waitUntil(() -> allLines().contains(word), 1000);
        return allLines();
    }

    private String allLines() {
        List<String> all = new ArrayList<String>(server.statLines);
        all.addAll(server.sdkLines);
        return String.join("\n", all);
    }
}
