/*
 * Robolectric tests that drive the private box's settings screen as a user would. setUp resets the
 * host and the private-store singletons. settings() stores a PIN, opens the box, answers its lock
 * request with RESULT_OK and follows the settings button to the preference screen. The first test
 * taps preferences in turn, feeding each started screen's result back to the settings activity,
 * and checks where each value lands: the PIN in the box engine, the protection email in its file,
 * and the disguise title in default shared preferences. The second checks that the unpaid entry
 * option only leads to the subscription purchase screen.
 */
package com.nordelor.coolsms.privatebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.purchase.SubsPurchaseMainActivity;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.security.PasswordHasher;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The private box settings: change PIN, notification disguise, and the entry option behind the subscription. */
@RunWith(RobolectricTestRunner.class)
public class PrivateBoxSettingsTest {

    /**
     * Application context, fetched again in setUp for each test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        // Clears the static box engine, lock state, contact caches and private-contact list, which
        // would otherwise carry over between tests in the same process.
        PrivateStore.install();
    }

    /** The settings screen, opened with the settings button of the unlocked box. */
    private PreferenceActivity settings() {
        // A known PIN is stored first, so opening the box starts the confirm screen that the next
        // lines answer.
        SetPrivateBoxEntryView.storePassword("1357", context);
        // This opens the box with from_inside set, unlike the launcher intent that
        // PrivateConversationsTest uses.
        Activity box = Robolectric.buildActivity(PrivateBoxActivity.class, new Intent(context, PrivateBoxActivity.class)
                .putExtra("from_inside", true)).setup().get();
        // The lock request the box made while it was being set up.
        ShadowActivity.IntentForResult lock = PrivateBoxPinTest.startedForResult(box, ConfirmPrivateBoxEntryView.class);
        // No PIN is typed here: RESULT_OK is fed straight back, and that is enough for the
        // settings button below to work.
        shadowOf(box).receiveResult(lock.intent, Activity.RESULT_OK, null);
        box.findViewById(R.id.conversationheadview_setting).performClick();
        ShadowActivity.IntentForResult open = PrivateBoxPinTest.startedForResult(box, PrivateBoxNewPreference.class);
        // The box's own request intent builds the real preference screen, cast so that
        // tapPreference can walk its list.
        return (PreferenceActivity) Robolectric.buildActivity(PrivateBoxNewPreference.class, open.intent).setup().get();
    }

    @Test
    public void changePinProtectionEmailAndNotificationDisguise() throws Exception {
        PreferenceActivity settings = settings();

        // Tapping the PIN row starts SetPrivateBoxEntryView for a result, so its reply can be
        // routed back to the settings screen.
        PrivateStore.tapPreference(settings, "pref_key_private_box_psw");
        ShadowActivity.IntentForResult change = PrivateBoxPinTest.startedForResult(settings, SetPrivateBoxEntryView.class);
        Activity entry = Robolectric.buildActivity(SetPrivateBoxEntryView.class, change.intent).setup().get();
        // The new PIN is typed twice, the second time as its confirmation.
        PrivateBoxPinTest.typePin(entry, "8642");
        PrivateBoxPinTest.typePin(entry, "8642");
        // The entry screen's result code and intent are handed to settings as an activity result.
        shadowOf(settings).receiveResult(change.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // The engine keeps the PIN hashed, so it is checked with PasswordHasher.matches; waitFor
        // polls because the engine writes on its own thread.
        PrivateStore.waitFor(() -> PasswordHasher.matches("8642", MessageBoxEng.getInstance().getBoxByType(8).password));

        // The protection email that "forgot PIN" reads: a malformed one is refused, a valid one kept.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // External storage was marked mounted just before this tap; the account is read back from
        // a file below.
        PrivateStore.tapPreference(settings, "pref_key_modify_email_account");
        CustomAlertDialog email = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.mid_editbox)).setText("not-an-address");
        email.getPositiveButton().performClick();
        // An input that is not an address keeps the dialog open.
        assertTrue(email.isShowing());
        ((EditText) email.findViewById(R.id.mid_editbox)).setText(" me@example.com ");
        email.getPositiveButton().performClick();
        assertFalse(email.isShowing());
        // The surrounding spaces are trimmed before saving, and the dialog closes.
        assertEquals("me@example.com", PrivateBoxSecurity.readMailboxAccount(PrivateBoxPaths.mailboxAccountFile));

        // The disguise row starts ChangePrivacyStatusBarActivity through a plain intent, which is
        // built here.
        Intent disguise = PrivateStore.tapPreference(settings, "pref_key_private_box_notification");
        Activity status = Robolectric.buildActivity(ChangePrivacyStatusBarActivity.class, disguise).setup().get();
        status.findViewById(R.id.title).performClick();
        CustomAlertDialog edit = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.mid_editbox)).setText("Weather");
        edit.getPositiveButton().performClick();
        // The title is saved under pref_key_private_box_hidden_title, and the open screen shows it
        // without being reopened.
        assertEquals("Weather", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_private_box_hidden_title", null));
        assertTrue(PrivateStore.texts(status.getWindow().getDecorView()).contains("Weather"));
    }

    @Test
    public void hidingTheEntryWaitsForTheYearlySubscription() {
        PreferenceActivity settings = settings();
        // The entry flag is read before any tap, so the end can show that the unpaid path changed
        // nothing.
        boolean entry = MmsConfig.isPrivateBoxEntry();
        PrivateStore.tapPreference(settings, "pref_key_private_box_entry");
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertNotNull(open);
        // visible() attaches the window; without it, isShown would be false even for a view laid
        // out as shown.
        Activity screen = Robolectric.buildActivity(ChangePrivacyEntryActivity.class, open).setup().visible().get();

        // Unpaid: the overlay covers the option and offers the subscription.
        android.view.View buy = screen.findViewById(R.id.buy);
        assertNotNull(buy);
        assertTrue(buy.isShown());
        buy.performClick();
        Intent purchase = shadowOf(screen).getNextStartedActivity();
        // The buy button starts the subscription purchase screen.
        assertEquals(SubsPurchaseMainActivity.class.getName(), purchase.getComponent().getClassName());
        // No purchase completes in the test, so the flag must keep its starting value.
        assertEquals(entry, MmsConfig.isPrivateBoxEntry());
    }
}
