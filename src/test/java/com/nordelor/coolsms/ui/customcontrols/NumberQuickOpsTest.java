/*
 * Robolectric test of the operation dialog that a message body offers for a phone number it links.
 * The test adds a thread whose message contains a number and opens it with
 * ComposeJobsTest.openThreadFromLauncher. It waits for the history to hold one row and takes that
 * row's body TextView. For each of the five positions, tapNumber opens the dialog for the body's
 * first tel: link and clicks that position. The test then checks the clipboard or, through
 * assertStarted, the next intent the compose activity started. Positions 0 to 4 are, in order,
 * copy, call, SMS, new contact and add to an existing contact.
 */
package com.nordelor.coolsms.ui.customcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ComposeJobsTest;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.MessageListItem;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A tap on a number in a message offers copy, call, SMS, new contact and add to an existing one. */
@RunWith(RobolectricTestRunner.class)
public class NumberQuickOpsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
    }

    @Test
    public void numberInAMessageOffersTheFiveOperations() {
        HostProviders.addThread(app, "5550001111", "Call me at 555-123-4567 tonight");
        ComposeMessageActivity compose = ComposeJobsTest.openThreadFromLauncher();
        ListView history = compose.findViewById(R.id.history);
        // The history fills after the activity opens, so the test waits until the single added
        // message is listed before it builds a row.
        ComposeJobsTest.waitFor(() -> history.getCount() == 1);
        // A null convertView makes the adapter build a fresh row bound to message 0, which exposes
        // its body view.
        MessageListItem row = (MessageListItem) history.getAdapter().getView(0, null, history);
        TextView body = row.mBodyTextView;

        tapNumber(body, 0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the number exactly as written in the message, dashes included.
        assertEquals("555-123-4567", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tapNumber(body, 1);
        assertStarted(compose, Intent.ACTION_CALL, "tel:555-123-4567");
        tapNumber(body, 2);
        Intent sms = assertStarted(compose, Intent.ACTION_SENDTO, "smsto:555-123-4567");
        // The SMS intent is pinned to this app's package, so it opens here rather than in another
        // messaging app.
        assertEquals(app.getPackageName(), sms.getPackage());
        tapNumber(body, 3);
        // Contact intents carry the number in the Insert.PHONE extra, not in their data, so
        // assertStarted is given null data.
        assertEquals("555-123-4567", assertStarted(compose, Intent.ACTION_INSERT, null)
                .getStringExtra(ContactsContract.Intents.Insert.PHONE));
        tapNumber(body, 4);
        assertEquals("555-123-4567", assertStarted(compose, Intent.ACTION_INSERT_OR_EDIT, null)
                .getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /**
     * Hands the number's link to the body's movement method as its tap does (the text layout that maps
     * a touch point to the link is not drawn here) and picks the operation at position.
     */
    private static void tapNumber(TextView body, int position) {
        assertTrue(body.getMovementMethod() instanceof JellyBeanSpanFixCustomizedTextView.TelLinkMovementMethod);
        Spanned text = (Spanned) body.getText();
        // The body holds a single number, so the first URLSpan is its link.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertTrue(link.getURL().startsWith("tel:"));
        ((JellyBeanSpanFixRobotoLightCustomizedTextView) body).showNumberOperationDialog(
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // Lets the dialog that showNumberOperationDialog creates be shown before it is fetched.
        ShadowLooper.idleMainLooper();
        CustomListDialog dialog = (CustomListDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView ops = dialog.getListView();
        // The clicked row view comes from the dialog's own adapter, and the position is passed
        // again as the item id.
        ops.performItemClick(ops.getAdapter().getView(position, null, ops), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static Intent assertStarted(ComposeMessageActivity compose, String action, String data) {
        Intent started = shadowOf(compose).getNextStartedActivity();
        assertEquals(action, started.getAction());
        if (data != null) {
            // Decoding the data string lets the expected plain "tel:555-123-4567" match however
            // the URI encodes it.
            assertEquals(data, android.net.Uri.decode(started.getDataString()));
        }
        return started;
    }
}
