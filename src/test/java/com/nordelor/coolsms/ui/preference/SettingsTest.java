/*
 * Exercises the settings screens along the user's path: launch MainActivity, press the menu key,
 * pick Settings, then tap preference rows. Each test checks both the saved preference and the app
 * code that reads it: SMS sending, MMS APN lookup, notifications, compose and language. The static
 * helpers launch, openSettings, follow, tapRow, rowTexts and installLanguagePack are also used by
 * the other test classes. follow takes the next started intent, oldest first, so each navigation
 * step must be followed in the order it happened. setUp installs HostSetup and clears the
 * NotifyPrefs singleton; newLanguageModule and installLanguagePack clear the language singletons
 * before LangManager.init.
 */
package com.nordelor.coolsms.ui.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.main.MainScreenTest;
import com.nordelor.coolsms.modules.lang.manager.LangManager;
import com.nordelor.coolsms.modules.lang.prefs.AppPreferences;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.transaction.SmsMessageSender;
import com.nordelor.coolsms.transaction.TransactionSettings;
import com.nordelor.coolsms.ui.ApkInstalledReceiver;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.ConversationListItemPanel;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.preference.notification.NewMusicPickerActivity;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;
import com.nordelor.coolsms.ui.store.server.LocalStoreServer;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Settings: launcher -> menu -> settings; the preferences show, save, and the code reading them acts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        // The app keeps one NotifyPrefs per process; each test runs a new application.
        ReflectionHelpers.setStaticField(NotifyPrefs.class, "instance", null);
    }

    @Test
    public void mainSettingsShowSaveAndReachAdvanced() throws Exception {
        // The titles are checked against the joined text of every row, so each check is a
        // substring match.
        MainPreference settings = openSettings();
        String rows = rowTexts(settings);
        for (String title : new String[] { "New message notification", "Ringtone", "Vibrate", "Pop-up message",
                "MMS size limit", "Signature", "Delivery reports", "Text size", "Advanced", "Feedback", "About" }) {
            assertTrue(title + " missing in " + rows, rows.contains(title));
        }
        assertFalse("dual SIM row on a single-SIM device", rows.contains("Dual SIM"));

        // Tapping the checkbox row turns delivery reports on both in the preference and in the
        // static MmsConfig.receiptsEnabled flag.
        tapRow(settings, "pref_key_sms_receiving_reports");
        assertTrue(prefs().getBoolean("pref_key_sms_receiving_reports", false));
        assertTrue(MmsConfig.receiptsEnabled);
        // The sender queues the text with a delivery report request (status pending).
        new SmsMessageSender(context, new String[] { "5551234567" }, "Ping", -1, 0, 0).sendMessage(1);
        Cursor queued = context.getContentResolver().query(Uri.parse("content://sms/queued"),
                new String[] { "status" }, null, null, null);
        assertTrue(queued.moveToFirst());
        // Only the first queued row is read, and its status column must be the pending value 32.
        assertEquals(32, queued.getInt(0));
        queued.close();

        // Turning the status bar notification off hides dependent rows such as Ringtone, so the
        // rows are rendered and read again.
        tapRow(settings, "pref_key_state_bar");
        assertFalse(prefs().getBoolean("pref_key_state_bar", true));
        rows = rowTexts(settings);
        assertFalse(rows, rows.contains("Ringtone"));

        // The MMSC row appears on the advanced screen only after the custom APN row is turned on.
        tapRow(settings, "pref_key_advance_setting");
        AppAdvancePreference advanced = follow(settings, AppAdvancePreference.class);
        assertFalse(rowTexts(advanced).contains("MMSC"));
        tapRow(advanced, "pref_key_used_mms_apn_setting");
        tapRow(advanced, "pref_key_mmsc_mms_apn_setting");
        CustomAlertDialog mmsc = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mmsc.findViewById(R.id.edit_text)).setText("http://127.0.0.1:8514/mms");
        mmsc.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        // The MMS transaction takes the custom MMSC.
        TransactionSettings apn = new TransactionSettings(context, null, 0);
        // findApnFromConfig reports success, and getMmsc returns the value typed in the dialog.
        assertTrue(apn.findApnFromConfig());
        assertEquals("http://127.0.0.1:8514/mms", apn.getMmsc());
    }

    @Test
    public void textSizeChoiceIsSavedAndRestartsTheApp() {
        MainPreference settings = openSettings();
        tapRow(settings, "pref_key_appearance_text_size");
        // The dialog's custom view is the list of sizes; the click passes no row view, and
        // position 2 is saved as large.
        ListView sizes = (ListView) ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getCustomView();
        sizes.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("large", prefs().getString("pref_key_appearance_text_size", null));
        // Changing the text size kills the app's own process, which ShadowProcess records instead
        // of ending the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void silentRingtoneFromThePickerSilencesNewMessageNotifications() {
        MainPreference settings = openSettings();
        tapRow(settings, "pref_key_receive_msg_ringtone");
        NewMusicPickerActivity picker = follow(settings, NewMusicPickerActivity.class);
        // The silent item and then OK store the silent choice and finish the picker.
        picker.findViewById(R.id.slient_item).performClick();
        picker.findViewById(R.id.music_picker_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", prefs().getString("pref_key_receive_msg_ringtone", null));
        assertTrue(picker.isFinishing());

        Notification n = notifyNewSms("5550001111", "Are you there?");
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId());
        assertNull(channel.getSound());
        // Silence affects only the sound: the channel keeps the vibration pattern of 0, 300, 200,
        // 300, that is, a wait of 0 ms, 300 ms on, 200 ms off and 300 ms on.
        assertArrayEquals(new long[] { 0, 300, 200, 300 }, channel.getVibrationPattern());
    }

    @Test
    public void contactNotificationSettingsApplyToThatContactOnly() {
        HostProviders.addThread(context, "5551234567", "Hello there");
        ComposeMessageActivity compose = openFirstThread();
        // The compose screen's more menu has the per-contact notification entry, which starts
        // MainPreference with an intent for this contact.
        compose.findViewById(R.id.composemessage_move_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.individuation_notice).performClick();
        Intent contactSettings = shadowOf(compose).getNextStartedActivity();
        ActivityController<MainPreference> controller =
                Robolectric.buildActivity(MainPreference.class, contactSettings).setup().visible();
        // Started for a contact, MainPreference shows a narrower set of rows, without Delivery
        // reports.
        String rows = rowTexts(controller.get());
        assertFalse(rows, rows.contains("Delivery reports"));
        tapRow(controller.get(), "pref_key_state_bar");
        // The screen is taken through pause, stop and destroy before the checks, so anything it
        // does on leaving has already happened.
        controller.pause().stop().destroy();

        // The global status bar preference still reads on; the switch applies only to this
        // contact, whose SMS gets no notification while another number's SMS does.
        assertTrue(prefs().getBoolean("pref_key_state_bar", false));
        assertNull(notifyNewSms("5551234567", "Quiet please"));
        assertNotNull(notifyNewSms("5559876543", "Loud please"));
    }

    @Test
    public void signatureIsSavedAndAppendedInCompose() {
        HostProviders.addThread(context, "5551234567", "Hello there");
        MainPreference settings = openSettings();
        tapRow(settings, "pref_key_setting_sms_signature");
        CustomAlertDialog dialog = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editbox)).setText("Sent by Bob");
        dialog.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Sent by Bob", prefs().getString("pref_key_setting_sms_signature", null));

        ComposeMessageActivity compose = openFirstThread();
        String text = ((EditText) compose.findViewById(R.id.embedded_text_editor)).getText().toString();
        // The signature follows a newline, so the draft opens with an empty first line above it.
        assertEquals("\nSent by Bob", text);
    }

    /** One language module per process; each test runs a new application. */
    private void newLanguageModule() {
        // Clearing both singletons lets LangManager.init build new ones bound to this test's
        // application.
        ReflectionHelpers.setStaticField(AppPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LangManager.class, "sInstance", null);
        LangManager.init(context);
    }

    @Test
    public void languagePackKeepsTheAppInItsLanguage() {
        newLanguageModule();
        // Locale.setDefault changes a JVM-wide value, so the device locale is saved here and
        // restored in finally to keep it from carrying into later tests.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // With the device in French, the receiver sees the fr pack being added, saves fr as
            // the app language and starts a restart marked by the restart extra.
            new ApkInstalledReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.parse("package:" + AppConstants.basePackage + ".language.fr")));
            assertEquals("fr", prefs().getString("pref_key_setting_coolsmslanguage", null));
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(restart.getBooleanExtra("restart", false));

            // The device is then switched to US, and the settings screen still uses the saved fr
            // locale rather than the device's.
            Locale.setDefault(Locale.US);
            MainPreference settings = openSettings();
            assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }

    /** A pack for the device's language: the main screen and the settings show its texts, the app's own where it has none. */
    @Test
    @Config(qualifiers = "fr")
    public void languagePackGivesTheMainScreenAndSettingsItsTexts() throws Exception {
        // The pack defines only these strings; every other text falls back to the app's own
        // resources, as the English tip line and the Ringtone row show.
        installLanguagePack("<string name=\"coolsmsmain_nosms_tiptitle\">Aucun message</string>"
                + "<string name=\"pref_title_text_size\">Taille du texte</string>"
                + "<string-array name=\"pref_text_size_entries\"><item>Petit</item><item>Normal</item>"
                + "<item>Grand</item><item>Enorme</item></string-array>");

        // The pack install left a restart intent on the application, and the main screen is built
        // from it.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().visible().get();
        ShadowLooper.idleMainLooper();
        String texts = MainScreenTest.texts(main.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Aucun message"));
        assertTrue(texts, texts.contains("Tap the new message button to start a conversation."));

        MainPreference settings = openSettings();
        String rows = rowTexts(settings);
        assertTrue(rows, rows.contains("Taille du texte") && rows.contains("Ringtone"));
        tapRow(settings, "pref_key_appearance_text_size");
        CustomAlertDialog list = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        // The text size dialog takes both its title and its entries from the pack, with entry 2
        // being Grand.
        assertEquals("Taille du texte", list.getTitle().toString());
        assertEquals("Grand", ((ListView) list.getCustomView()).getAdapter().getItem(2).toString());
    }

    /** Builds a fr language pack of the given resources with aapt, installs it and lets ApkInstalledReceiver use it. */
    public static void installLanguagePack(String resources) throws Exception {
        // Resets both language singletons and re-initializes LangManager before the install, as
        // newLanguageModule does.
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LangManager.class, "sInstance", null);
        LangManager.init(context);
        // The package name is the base package plus .language.fr, the form that
        // ApkInstalledReceiver treats as a French language pack in these tests.
        String pkg = AppConstants.basePackage + ".language.fr";
        File dir = Files.createTempDirectory("langpack").toFile();
        new File(dir, "res/values").mkdirs();
        // A minimal manifest with hasCode false, so the pack carries resources only.
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\">"
                + "<application android:hasCode=\"false\" /></manifest>").getBytes("UTF-8"));
        Files.write(new File(dir, "res/values/strings.xml").toPath(),
                ("<resources>" + resources + "</resources>").getBytes("UTF-8"));
        File apk = new File(dir, "pack.apk");
        // LocalStoreServer.aapt builds the package from the folder and its res directory, and the
        // returned bytes are written as the APK.
        Files.write(apk.toPath(), LocalStoreServer.aapt(dir, new File(dir, "res")));
        // getPackageArchiveInfo reads the package from the file; its source paths are then set to
        // this APK so that the installed package's resources load from it.
        PackageInfo pack = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        pack.applicationInfo.sourceDir = pack.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(pack);
        // The added-package broadcast goes straight to the receiver, which applies the pack and
        // starts the restart that the callers follow.
        new ApkInstalledReceiver().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** The notification that a new SMS from the address gets, as SmsReceiverService posts it; null if none. */
    private Notification notifyNewSms(String address, String body) {
        // All notifications are cleared first, so a null result means this message posted none.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        HostProviders.addSms(context, address, body, 1, System.currentTimeMillis(), false);
        // The address is set on NotifyPrefs around the notify call and reset afterwards, so that
        // contact's own settings apply to this message only and the next call starts from the
        // global ones.
        NotifyPrefs.getInstance().setCurrentPhone(address);
        MessagingNotification.notifyNewMessage(context, true, false, 0, null);
        NotifyPrefs.getInstance().reset();
        return shadowOf(nm).getNotification(MessagingNotification.NOTIFICATION_ID);
    }

    /** Launcher, tap on the first conversation row. */
    private ComposeMessageActivity openFirstThread() {
        MainActivity main = launch();
        // Only ConversationListItemPanel rows are conversations; the loop clicks the first one
        // with its real position and id, and follow fails if no row was clicked.
        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ConversationListItemPanel) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        return follow(main, ComposeMessageActivity.class);
    }

    // ---- the program's path, as a user taps it ----

    public static MainActivity launch() {
        // Launched as from the home screen; idling lets the conversation list load before callers
        // read it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Launcher, menu key, "Settings" in the menu. */
    public static MainPreference openSettings() {
        MainActivity main = launch();
        // onKeyDown is called directly with a menu key-down event, and the app answers with its
        // own menu dialog, read as the latest dialog.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull("no menu", menu);
        menu.findViewById(R.id.setting).performClick();
        return follow(main, MainPreference.class);
    }

    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the oldest started intent not yet read, checks that it targets cls, then builds
        // that activity through setup and visible and idles the looper so its first work has run.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void tapRow(PreferenceActivity activity, String key) {
        // Searches the adapter's items rather than child views, so rows outside the visible area
        // are still found; the clicked row view is made with getView.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row has the key.
        fail("no row " + key);
    }

    public static String rowTexts(PreferenceActivity activity) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is rendered through getView and its texts are joined with no separator, so
            // callers check substrings across the whole screen.
            View row = adapter.getView(i, null, list);
            sb.append(MainScreenTest.texts(row));
        }
        return sb.toString();
    }

    private SharedPreferences prefs() {
        // The default shared preferences that MainPreference and its sub-screens write.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
