/*
 * Walks the black-list flow. Three threads are seeded and one number is whitelisted. The black
 * list is opened with type 0, and the add dialog's first action starts
 * ConversationContentSearchActivity for a result. The test builds that picker from the captured
 * intent and expects only the two non-whitelisted threads. It checks both, submits, and hands the
 * result intent back to the black list, after which ISecurityAndPrivacy must report both numbers
 * blocked. Waiting and text helpers come from ComposeJobsTest.
 */
package com.nordelor.coolsms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.intercept.InterceptContactListActivity;
import com.nordelor.host.HostProviders;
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

/** The conversation picker (ConversationContentSearchActivity) from the black list's add dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConversationPickerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        PrivateStore.install();
    }

    @Test
    public void blackListAddsTheNumbersOfCheckedThreadsWithoutWhitelistedOnes() {
        HostProviders.addThread(app, "5551234567", "hello");
        HostProviders.addThread(app, "5559876543", "spam offer");
        HostProviders.addThread(app, "5552223333", "from a friend");
        // Whitelisting this number must keep its thread out of the picker, so the list holds two
        // rows and none shows "from a friend".
        SmsInterceptionManager.getInstance().addWhitelistNumber("5552223333", "Friend");
        // the black list, as the interception settings open it
        Activity black = Robolectric.buildActivity(InterceptContactListActivity.class,
                new Intent(app, InterceptContactListActivity.class).putExtra("type", 0)).setup().visible().get();
        black.findViewById(R.id.add_button).performClick();
        ListView actions = ((CustomListDialog) ShadowDialog.getLatestDialog()).getListView();
        // The add dialog is the latest CustomListDialog; its first entry must start the picker for
        // a result.
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(black).getNextStartedActivityForResult();
        assertEquals(ConversationContentSearchActivity.class.getName(), started.intent.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(ConversationContentSearchActivity.class, started.intent)
                .setup().visible().get();
        ListView list = picker.findViewById(android.R.id.list);
        // The picker loads conversations in the background, so the adapter may be null or short
        // until the wait ends.
        ComposeJobsTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String rows = ComposeJobsTest.texts(list);
        assertTrue(rows, !rows.contains("from a friend"));

        // Clicking each of the two rows checks it, and with checked rows the submit button must be
        // visible.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        }
        assertEquals(View.VISIBLE, picker.findViewById(R.id.submit).getVisibility());
        picker.findViewById(R.id.submit).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        String[] numbers = result.getStringArrayExtra("numbers");
        // Sorted because only the set of numbers is asserted, not their order.
        java.util.Arrays.sort(numbers);
        assertArrayEquals(new String[] {"5551234567", "5559876543"}, numbers);

        // Delivers the picker's result to the black list with RESULT_OK, as the framework would
        // after the picker finishes.
        shadowOf(black).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(ISecurityAndPrivacy.getInstance().isBlocked("5551234567"));
        assertTrue(ISecurityAndPrivacy.getInstance().isBlocked("5559876543"));
    }
}
