/*
 * Follows one crash from start to finish. An exception thrown on a worker thread must reach the
 * app's default handler. The handler posts a notification whose intent names a report file under
 * files/crash_reports. That intent then opens CrashReportDialog, and a click on its button must
 * send the file's text to a local StubServer and then delete the file. The report URL is a static
 * field, so the test swaps in the server's address and restores it in finally.
 */
package com.nordelor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.nordelor.sms.R;
import com.nordelor.host.HostSetup;
import com.nordelor.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An uncaught error: notification 666, the crash-report dialog, and the report sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
    }

    @Test
    public void uncaughtErrorIsReportedThroughTheDialog() throws Exception {
        // Checks that the app's start-up already replaced the default handler, because the error
        // thrown below depends on it to produce the notification.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TimeReporter);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom in worker");
            }
        });
        worker.start();
        // The uncaught handler runs on the worker before that thread ends, so after join the
        // notification is already posted.
        worker.join();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(TimeReporter.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(app.getString(R.string.du), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The intent wrapped by the PendingIntent is the one that later starts the dialog, so the
        // dialog gets the same report file name.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        String fileName = open.getStringExtra(TimeReporter.EXTRA_REPORT_FILE_NAME);
        File report = new File(new File(app.getFilesDir(), "crash_reports"), fileName);
        assertTrue(report.exists());

        StubServer server = new StubServer("");
        server.start();
        String before = TimeReporter.sReportUrl;
        try {
            TimeReporter.sReportUrl = server.baseUrl() + StubServer.CRASH_PATH;
            CrashReportDialog dialog = Robolectric.buildActivity(CrashReportDialog.class, open).setup().get();
            // Opening the dialog must leave no notification posted.
            assertEquals(0, shadowOf(nm).size());
            dialog.findViewById(R.id.vd).performClick();
            // Waits for the report with up to 500 polls of 20 ms, about 10 s, and then checks the
            // count, so a slow send does not fail the test.
            for (int i = 0; i < 500 && server.crashReports.isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(1, server.crashReports.size());
            assertTrue(server.crashReports.get(0).contains("boom in worker"));
            // Deletion can happen after the server has recorded the report, so it gets its own
            // wait of the same length.
            for (int i = 0; i < 500 && report.exists(); i++) {
                Thread.sleep(20);
            }
            assertFalse("report kept after the server took it", report.exists());
            assertTrue(dialog.isFinishing());
        } finally {
            // Restored even when an assertion fails, so a later test in the same run does not send
            // to this stopped server.
            TimeReporter.sReportUrl = before;
            server.stop();
        }
    }
}
