package com.nordelor.coolsms.ui.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.security.KeywordNumberPreActivity;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The interception screens: settings, black and white lists, keywords. */
@RunWith(RobolectricTestRunner.class)
public class InterceptionTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        PrivateStore.install();
    }

    /** Taps the row of the preference with this key and returns what it started. */
    static Intent tapPreference(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** Picks "type a number" in a list screen's add dialog and enters number. */
    static void addTypedNumber(Activity screen, String number) {
        screen.findViewById(R.id.add_button).performClick();
        ListView actions = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getChildAt(2), 2, 2);
        CustomAlertDialog typed = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.mid_editbox)).setText(number);
        typed.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsEditTheBlackListAndTheWhiteListShownWithBlockUnknown() {
        Activity intercepted = Robolectric.buildActivity(SmsInterceptActivity.class).setup().get();
        intercepted.findViewById(R.id.coolsms_backup_main_setting).performClick();
        Intent open = shadowOf(intercepted).getNextStartedActivity();
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(SmsInterceptSettingActivity.class,
                open).setup().get();

        Activity black = Robolectric.buildActivity(InterceptContactListActivity.class,
                tapPreference(settings, "pref_key_edit_black_list")).setup().visible().get();
        addTypedNumber(black, "5550001111");
        assertTrue(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));
        assertTrue(PrivateStore.texts(black.getWindow().getDecorView()).contains("5550001111"));

        // The white list is offered only while unknown numbers are blocked; the choice is saved.
        assertNull(settings.findPreference("pref_key_edit_white_list"));
        tapPreference(settings, "pref_key_my_mode_block_unknow_number");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("pref_key_my_mode_block_unknow_number", false));
        Activity white = Robolectric.buildActivity(InterceptContactListActivity.class,
                tapPreference(settings, "pref_key_edit_white_list")).setup().get();

        // A blocked number moves to the white list once the user confirms.
        addTypedNumber(white, "5550001111");
        ((CustomAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        assertTrue(SmsInterceptionManager.getInstance().isWhitelisted("5550001111"));
        assertFalse(ISecurityAndPrivacy.getInstance().isBlocked("5550001111"));
    }

    @Test
    public void keywordScreenAddsAKeywordThatInterceptsUnknownSenders() {
        Activity keywords = Robolectric.buildActivity(KeywordNumberPreActivity.class).setup().visible().get();
        keywords.findViewById(R.id.add_button).performClick();
        CustomAlertDialog typed = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.mid_editbox)).setText("lottery");
        typed.getPositiveButton().performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(java.util.Collections.singletonList("lottery"), SmsInterceptionManager.getInstance().getKeywords());
        assertTrue(PrivateStore.texts(keywords.getWindow().getDecorView()).contains("lottery"));
        assertTrue(SmsInterceptionManager.getInstance().shouldIntercept(-500L, "5557770000",
                "You won the LOTTERY", new SmsInterceptionManager.InterceptMatch()));
    }
}
