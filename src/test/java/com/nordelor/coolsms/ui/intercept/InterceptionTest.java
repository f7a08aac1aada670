/*
 * Drives the harassment-interception screens through Robolectric as a user would, then checks the
 * stores behind them. setUp gives each test a fresh application with HostSetup and PrivateStore
 * installed, so the singleton managers and default shared preferences that the tests read start
 * from that state. A test reaches a screen by clicking a view, reading the next started intent and
 * building the target activity from that intent. It drives the app's custom dialogs through
 * ShadowDialog.getLatestDialog, which relies on each click having just opened the dialog it then
 * reads. After a confirmation the main looper is idled, so posted saves and list refreshes finish
 * before the assertions run.
 */
package com.nordelor.coolsms.ui.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.preference.SettingsTest;
import com.nordelor.coolsms.ui.security.KeywordNumberPreActivity;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** The interception screens: settings, black and white lists, keywords. */
@RunWith(RobolectricTestRunner.class)
public class InterceptionTest {

    /**
     * The test application, used again to reach its content resolver, clipboard service and
     * default shared preferences.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so both installs are in place before any activity or manager
        // singleton is touched.
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        PrivateStore.install();
    }

    /** Picks "type a number" in a list screen's add dialog and enters number. */
    static void addTypedNumber(Activity screen, String number) {
        // The add button opens a CustomListDialog of ways to add a number, and the row at position
        // 2 is the one that asks for a typed number.
        screen.findViewById(R.id.add_button).performClick();
        ListView actions = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick takes the row view, its position and its id; position and id are both 2
        // here.
        actions.performItemClick(actions.getChildAt(2), 2, 2);
        // Clicking the row opens the CustomAlertDialog with the edit box, so this lookup must come
        // after the click or it would return the list dialog.
        CustomAlertDialog typed = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.mid_editbox)).setText(number);
        // Confirming saves the number; idling the main looper lets posted work, such as the list
        // showing the new row, run before callers assert.
        typed.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsEditTheBlackListAndTheWhiteListShownWithBlockUnknown() {
        // Starts on the intercepted-message list and follows its settings button to the settings
        // activity, built from the exact intent that was started.
        Activity intercepted = Robolectric.buildActivity(SmsInterceptActivity.class).setup().get();
        intercepted.findViewById(R.id.coolsms_backup_main_setting).performClick();
        Intent open = shadowOf(intercepted).getNextStartedActivity();
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(SmsInterceptSettingActivity.class,
                open).setup().get();

        // PrivateStore.tapPreference returns the intent that the tapped row starts, and the list
        // activity is built from it; visible() attaches the window so its decor view texts can be
        // read.
        Activity black = Robolectric.buildActivity(InterceptContactListActivity.class,
                PrivateStore.tapPreference(settings, "pref_key_edit_black_list")).setup().visible().get();
        addTypedNumber(black, "5550001111");
        // Adding through the black list makes ISecurityAndPrivacy report the number as blocked,
        // and the list shows it as a row.
        assertTrue(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));
        assertTrue(PrivateStore.texts(black.getWindow().getDecorView()).contains("5550001111"));

        // The white list is offered only while unknown numbers are blocked; the choice is saved.
        assertNull(settings.findPreference("pref_key_edit_white_list"));
        // Tapping the checkbox row turns the setting from its default false to true, and the white
        // list row can then be tapped on the same settings screen.
        PrivateStore.tapPreference(settings, "pref_key_my_mode_block_unknow_number");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("pref_key_my_mode_block_unknow_number", false));
        Activity white = Robolectric.buildActivity(InterceptContactListActivity.class,
                PrivateStore.tapPreference(settings, "pref_key_edit_white_list")).setup().get();

        // A blocked number moves to the white list once the user confirms.
        addTypedNumber(white, "5550001111");
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        // After the confirmation both stores agree: SmsInterceptionManager has the number
        // whitelisted and ISecurityAndPrivacy no longer blocks it.
        assertTrue(SmsInterceptionManager.getInstance().isWhitelisted("5550001111"));
        assertFalse(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));
    }

    @Test
    public void keywordScreenAddsAKeywordThatInterceptsUnknownSenders() {
        // addKeyword returns the keyword screen still visible, so its shown texts can be checked.
        Activity keywords = addKeyword("lottery");

        // The keyword list holds exactly this one entry, so one add stores it once, as typed.
        assertEquals(java.util.Collections.singletonList("lottery"), SmsInterceptionManager.getInstance().getKeywords());
        assertTrue(PrivateStore.texts(keywords.getWindow().getDecorView()).contains("lottery"));
        // The keyword matches regardless of case: lottery catches LOTTERY in the body, and this
        // sender is not a contact in this test. A fresh InterceptMatch is passed here, where
        // interceptionRules passes null.
        assertTrue(SmsInterceptionManager.getInstance().shouldIntercept(-500L, "5557770000",
                "You won the LOTTERY", new SmsInterceptionManager.InterceptMatch()));
        // The check looks the sender's thread up and leaves no empty thread behind.
        android.database.Cursor threads = app.getContentResolver().query(
                android.net.Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, null);
        // Zero rows from the simple conversations query means no thread exists for the sender
        // after the check.
        assertEquals(0, threads.getCount());
        threads.close();
    }

    /** Opens the keyword screen and adds keyword through its add dialog. */
    private static Activity addKeyword(String keyword) {
        // Unlike the number list screens, the keyword screen's add button opens the edit dialog
        // directly, with no list of choices first.
        Activity keywords = Robolectric.buildActivity(KeywordNumberPreActivity.class).setup().visible().get();
        keywords.findViewById(R.id.add_button).performClick();
        CustomAlertDialog typed = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.mid_editbox)).setText(keyword);
        // Confirm, then idle so the saved keyword reaches the manager and the list before the
        // caller asserts.
        typed.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
        return keywords;
    }

    @Test
    public void keywordWithRegexCharactersInterceptsMessagesContainingIt() {
        // $ is a regular-expression anchor; the check shows the keyword still matches as literal
        // text inside the body.
        addKeyword("$100");
        assertTrue(SmsInterceptionManager.getInstance().shouldIntercept(-500L, "5557770000",
                "Claim your $100 gift", new SmsInterceptionManager.InterceptMatch()));
    }

    @Test
    public void keywordScreenDropsItsEmptyMessageOnceAKeywordIsAdded() {
        // With no keyword stored yet, the screen's empty view is visible.
        Activity keywords = Robolectric.buildActivity(KeywordNumberPreActivity.class).setup().visible().get();
        assertEquals(android.view.View.VISIBLE, keywords.findViewById(R.id.empty_view).getVisibility());
        keywords.findViewById(R.id.add_button).performClick();
        CustomAlertDialog typed = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.mid_editbox)).setText("lottery");
        typed.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();

        // After the save and the idle, the empty view is GONE, not merely INVISIBLE.
        assertEquals(android.view.View.GONE, keywords.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void interceptedListOpensTheDetailThatCallsCopiesForwardsAndMovesTheMessageOut() {
        // Stores one intercepted message directly through the manager, so the list has a row
        // before the screen is built.
        SmsInterceptionManager.getInstance().saveInterceptedSms("5550002222", "win a prize now", -1, null);
        Activity intercepted = Robolectric.buildActivity(SmsInterceptActivity.class).setup().visible().get();
        // Idling lets the list load its rows before their texts are read.
        ShadowLooper.idleMainLooper();
        ListView list = intercepted.findViewById(android.R.id.list);
        assertTrue(PrivateStore.texts(list).contains("win a prize now"));
        // Clicking the first row starts the message detail activity, which is then built from that
        // intent.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(intercepted).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(com.nordelor.coolsms.ui.MessageDisplayActivity.class, open)
                .setup().visible().get();

        // Tapping the phone number asks for confirmation first; only the positive button starts
        // ACTION_DIAL with a tel: URI for the sender.
        detail.findViewById(R.id.phone).performClick();
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550002222", call.getDataString());

        // A long press on the body opens a list menu whose item at position 1 copies the body to
        // the system clipboard.
        detail.findViewById(R.id.content).performLongClick();
        ListView menu = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        android.content.ClipboardManager clip = (android.content.ClipboardManager)
                app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("win a prize now", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The right button forwards the message: the started intent carries the body in its
        // sms_body extra.
        detail.findViewById(R.id.right_btn).performClick();
        Intent forward = shadowOf(detail).getNextStartedActivity();
        assertEquals("win a prize now", forward.getStringExtra("sms_body"));

        // Moving the message out also needs confirmation. Afterwards the detail finishes, the
        // inbox holds exactly one copy of the body for that address, and the intercepted store is
        // empty.
        detail.findViewById(R.id.move_out_btn).performClick();
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(detail.isFinishing());
        android.database.Cursor inbox = app.getContentResolver().query(android.net.Uri.parse("content://sms/inbox"),
                new String[] {"body"}, "address = ?", new String[] {"5550002222"}, null);
        // Each cursor is closed in a finally block, so a failing assertion does not leave it open.
        try {
            assertTrue(inbox.moveToFirst());
            assertEquals("win a prize now", inbox.getString(0));
            assertEquals(1, inbox.getCount());
        } finally {
            inbox.close();
        }
        android.database.Cursor left = SmsInterceptionManager.getInstance().queryInterceptedSms();
        try {
            assertEquals(0, left.getCount());
        } finally {
            left.close();
        }
    }

    @Test
    public void interceptionRules() {
        SmsInterceptionManager m = SmsInterceptionManager.getInstance();
        m.addKeyword("lottery");
        // The contact makes 5553330000 a known number, and 400 goes into ISecurityAndPrivacy,
        // which the next checks show acting as a prefix.
        com.nordelor.host.HostProviders.addContact(app, "Known Friend", "5553330000");
        ISecurityAndPrivacy.getInstance().addNumber("400", "Prefix");

        // Keywords apply to unknown senders only; a black-listed prefix catches any number under it.
        assertFalse(m.shouldIntercept(-500L, "5553330000", "lottery tickets", null));
        assertTrue(m.shouldIntercept(-500L, "4001234567", "hello", null));
        assertFalse(m.shouldIntercept(-500L, "5557770000", "hello", null));
        // Blocking unknown numbers takes every stranger; the white list lets one through.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_my_mode_block_unknow_number", true).commit();
        // The preference is written with commit, which is synchronous, so the same stranger with
        // the same body is now intercepted.
        assertTrue(m.shouldIntercept(-500L, "5557770000", "hello", null));
        m.addWhitelistNumber("5557770000", "Num");
        // Once whitelisted, the number passes even with the keyword in the body, so the white list
        // outranks the keyword rule.
        assertFalse(m.shouldIntercept(-500L, "5557770000", "lottery", null));
    }

    /** A French pack with the empty interception screen's text: the screen opened from the menu shows its word. */
    @Test
    @Config(qualifiers = "fr")
    public void languagePackGivesTheEmptyInterceptionScreenItsText() throws Exception {
        // The pack holds only this one string, so seeing the French text proves that it came from
        // the pack.
        SettingsTest.installLanguagePack("<string name=\"sms_intercept_empty\">Aucun message bloqué</string>");

        // Installing the pack leaves a restart intent started on the application, and MainActivity
        // is built from it as the relaunched app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // onKeyDown is called directly with a menu key-down event; the app answers with its own
        // menu dialog, whose interception entry starts SmsInterceptActivity.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.harassment_interception).performClick();
        Activity intercepted = SettingsTest.follow(main, SmsInterceptActivity.class);
        String texts = PrivateStore.texts(intercepted.getWindow().getDecorView());
        // The collected texts serve as the failure message, so a failing run shows what the screen
        // did display.
        assertTrue(texts, texts.contains("Aucun message bloqué"));
    }
}
