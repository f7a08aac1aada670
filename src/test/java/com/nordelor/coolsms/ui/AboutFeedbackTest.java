/*
 * Opens the About and Feedback screens the way a user does, through settings rows with
 * SettingsTest's helpers, and checks the intents and dialogs each control produces. The About
 * tests read the version text and the store, share and agreement intents. The update test swaps
 * AppConfig.checkUpdateUrl for a local StubServer, waits on AboutActivity's static update thread
 * and restores the URL in finally. The feedback tests build a mail intent from a chosen type, a
 * body, a picked picture and a prewritten log file. They also turn on a debug log through a hidden
 * six-tap menu and turn it off again afterwards.
 */
package com.nordelor.coolsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.log.LogManager;
import com.nordelor.coolsms.main.MainScreenTest;
import com.nordelor.coolsms.log.LogWriter;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.preference.MainPreference;
import com.nordelor.coolsms.ui.preference.SettingsTest;
import com.nordelor.host.HostSetup;
import com.nordelor.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** About and feedback, opened from the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
    }

    @Test
    public void aboutShowsVersionAndOpensRateShareAndAgreement() {
        AboutActivity about = openAbout();
        assertEquals("1.09(20-101)", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        about.findViewById(R.id.rate_ly).performClick();
        Intent rate = shadowOf(about).getNextStartedActivity();
        // The rate intent must carry the market URI for this app's package and be aimed at the
        // store app's package.
        assertEquals("market://details?id=" + context.getPackageName(), rate.getDataString());
        assertEquals("com.android.vending", rate.getPackage());

        about.findViewById(R.id.share_coolsms).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // Share goes through a chooser, so the actual SEND intent is the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.share_context), share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.agree_text).performClick();
        // Only the prefix of the agreement URL is checked.
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("http://service.example/"));
    }

    @Test
    public void checkForUpdateAsksTheServerAndShowsItsAnswer() throws Exception {
        // The stub server is built with the same secret key resource the app reads.
        StubServer server = new StubServer(context.getString(R.string.cfg_commerce_ftpupdate_app_secret_key));
        server.start();
        // The static URL is saved here and restored in finally, because it is shared by everything
        // in the process.
        String before = AppConfig.checkUpdateUrl;
        try {
            AppConfig.checkUpdateUrl = server.baseUrl() + StubServer.UPDATE_CHECK_PATH + "?";
            // The canned answer contains the text Faster sending, which the dialog must then show.
            server.setUpdateCheckAnswer("1|||Faster sending|||http://127.0.0.1/app.apk|||New|||x|||note");
            AboutActivity about = openAbout();
            // The row is hidden in the first commit; its listener is the check.
            about.findViewById(R.id.check_update_ly).performClick();
            // updateThread is static; join waits up to 20 s for the network check, then idling the
            // main looper shows its dialog.
            Thread check = ReflectionHelpers.getStaticField(AboutActivity.class, "updateThread");
            check.join(20000);
            ShadowLooper.idleMainLooper();

            CustomAlertDialog answer = (CustomAlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(MainScreenTest.texts(answer.getWindow().getDecorView()).contains("Faster sending"));
            answer.getPositiveButton().performClick();
            // uid 101 counts as special: the download goes through the store page.
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("market://details?id=" + context.getPackageName(), download.getDataString());

            // With no answer set, the check must end in the update_failed message.
            server.setUpdateCheckAnswer(null);
            // A fresh About screen is opened for the second check, and the static field then holds
            // its new thread.
            about = openAbout();
            about.findViewById(R.id.check_update_ly).performClick();
            ((Thread) ReflectionHelpers.getStaticField(AboutActivity.class, "updateThread")).join(20000);
            ShadowLooper.idleMainLooper();
            answer = (CustomAlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(MainScreenTest.texts(answer.getWindow().getDecorView())
                    .contains(context.getString(R.string.update_failed)));
        } finally {
            AppConfig.checkUpdateUrl = before;
            server.stop();
        }
    }

    @Test
    public void feedbackGoesOutAsMailWithTypePictureAndLog() throws Exception {
        MainPreference settings = SettingsTest.openSettings();
        SettingsTest.tapRow(settings, "pref_key_others_feedback");
        FeedbackActivity feedback = SettingsTest.follow(settings, FeedbackActivity.class);

        feedback.findViewById(R.id.feedback_type).performClick();
        ListView types = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 2 is chosen, so the mail subject must later end with a slash and the third entry of
        // feedback_select_types.
        types.performItemClick(null, 2, 2);
        ((EditText) feedback.findViewById(R.id.body)).setText("No sound on new SMS");

        // A small real PNG is written so the picked path exists.
        File picture = new File(context.getFilesDir(), "shot.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(picture);
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        feedback.findViewById(R.id.feedback_add_picture_ly).performClick();
        Intent picker = shadowOf(feedback).getNextStartedActivity();
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(picture.getAbsolutePath());
        // The picker returns absolute paths under FEEDBACK_RESULT_URIS, and the first EXTRA_STREAM
        // uri must end with this file's name.
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(FeedbackActivity.FEEDBACK_RESULT_URIS, picked));

        // What the diagnosis's logcat wrote (logcat itself cannot run on the JVM).
        File logDir = new File(Environment.getExternalStorageDirectory(), "COOLSMS/logcat");
        logDir.mkdirs();
        // The attached log shows up as a logoutput_ file in the same folder, not under this file
        // name.
        FileOutputStream log = new FileOutputStream(new File(logDir, "logcatoutput.log"));
        log.write("12-15 12:00:00.000 D/Test: diagnosis line\n".getBytes("UTF-8"));
        log.close();

        feedback.findViewById(R.id.submit).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT)
                .endsWith("/" + context.getResources().getStringArray(R.array.feedback_select_types)[2]));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("No sound on new SMS"));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two attachments: the picture first, then the log.
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).toString().endsWith("shot.png"));
        assertTrue(streams.get(1).getPath().contains("COOLSMS/logcat/logoutput_"));
    }

    @Test
    public void sixTapsOnOthersOpenTheDebugLogMenu() {
        MainPreference settings = SettingsTest.openSettings();
        SettingsTest.tapRow(settings, "pref_key_others_feedback");
        FeedbackActivity feedback = SettingsTest.follow(settings, FeedbackActivity.class);
        // The menu opens only after the sixth tap on the Others title.
        for (int i = 0; i < 6; i++) {
            feedback.findViewById(R.id.feedback_others_title).performClick();
        }
        CustomAlertDialog menu = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ListView logs = (ListView) menu.getCustomView();
        // Keeps the last index whose item is Loger, and stays -1 if none is listed.
        int loger = -1;
        for (int i = 0; i < logs.getCount(); i++) {
            if ("Loger".equals(logs.getItemAtPosition(i))) {
                loger = i;
            }
        }
        // Loger starts unchecked; ticking it and confirming must make Loger.isD() true.
        assertFalse(logs.isItemChecked(loger));
        logs.performItemClick(null, loger, loger);
        menu.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        try {
            assertTrue(Loger.isD());
        } finally {
            // Each LogWriter named Loger is disabled in finally, so the debug flag does not carry
            // over into later tests.
            for (Object log : LogManager.getInstance().getLogs()) {
                if ("Loger".equals(((LogWriter) log).getLogName())) {
                    ((LogWriter) log).disable();
                }
            }
        }
    }

    /**
     * Opens settings, taps the About row and returns the activity it started, failing if none was
     * started.
     */
    private AboutActivity openAbout() {
        MainPreference settings = SettingsTest.openSettings();
        SettingsTest.tapRow(settings, "pref_key_others_about");
        AboutActivity about = SettingsTest.follow(settings, AboutActivity.class);
        assertNotNull(about);
        return about;
    }
}
