/*
 * Checks that intents sent by other apps reach the compose screen and fill in the recipient, the
 * body or the attachment slideshow. The intents are SENDTO with an smsto address, SEND of text, a
 * picture or a vCard, and SEND_MULTIPLE of pictures. Each test builds its intent and passes it to
 * deliver. deliver resolves the intent through the package manager's manifest filters, asserts
 * that the compose activity is the one chosen, pins the intent to it and opens it through
 * ComposeJobsTest.open. Picture tests first write small PNG files with picture. Attachment results
 * are polled with ComposeJobsTest.waitFor instead of being asserted right after the screen opens.
 */
package com.nordelor.coolsms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.nordelor.coolsms.R;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Other apps hand text, addresses and files to the compose screen through its manifest filters. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoComposeTest {

    /**
     * The application of the current test. Its files directory holds the shared pictures and the
     * vCard, and its package manager resolves the intents in deliver.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so the host setup is installed again
        // before any intent is delivered.
        HostSetup.install(app);
    }

    @Test
    public void sendtoSmstoFillsTheRecipientAndTheBody() {
        // The smsto: URI carries the number in its data and sms_body carries the text as an extra.
        // The number is searched for in every text on the window, so the test does not depend on
        // which view shows the recipient.
        ComposeMessageActivity compose = deliver(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234567"))
                .putExtra("sms_body", "See you soon"));
        String shown = ComposeJobsTest.texts(compose.getWindow().getDecorView());
        assertTrue(shown, shown.contains("5551234567"));
        assertEquals("See you soon", ((EditText) compose.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void sendOfTextFillsTheBody() {
        ComposeMessageActivity compose = deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        assertEquals("Look at this", ((EditText) compose.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void sendMultipleOfPicturesAttachesEachAsAnMms() throws Exception {
        // Two distinct files, so a slideshow of size 2 means one slide per shared picture.
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(picture("a.png"));
        pictures.add(picture("b.png"));
        ComposeMessageActivity compose = deliver(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        // The slideshow can still be null when polling starts, so the null check guards the size
        // read. The loop ends once both pictures are in and the message has turned into an MMS.
        ComposeJobsTest.waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 2);
        assertTrue(compose.getWorkingMessage().isMms());
    }

    @Test
    public void sendOfAPictureGoesThroughTheEditorAndIsAttached() throws Exception {
        ComposeMessageActivity compose = deliver(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture("c.png")));
        // Idling lets the compose screen handle the shared picture and start the editor before the
        // queue of started activities is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult editor =
                org.robolectric.Shadows.shadowOf(compose).getNextStartedActivityForResult();
        // The editor is started for a result under request code 10. The result below is fed back
        // with the same intent so that compose can match it to this request.
        assertEquals(10, editor.requestCode);
        assertEquals(com.nordelor.coolsms.bigmms.ImageEditorForBigMms.class.getName(), editor.intent.getComponent().getClassName());
        // The editor hands back the (unchanged) picture.
        org.robolectric.Shadows.shadowOf(compose).receiveResult(editor.intent, android.app.Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("result_arraylist",
                        editor.intent.getParcelableArrayListExtra("info_arraylist")));
        // The editor's result carries the picture list under result_arraylist, and one shared
        // picture must give exactly one slide.
        ComposeJobsTest.waitFor(() -> compose.getWorkingMessage().getSlideshow() != null
                && compose.getWorkingMessage().getSlideshow().size() == 1);
        assertTrue(compose.getWorkingMessage().isMms());
    }

    @Test
    public void sendOfAVCardAttachesTheCard() throws Exception {
        // The vCard file sits in the app's files directory and is passed by its file URI, just
        // like the pictures.
        File vcf = new File(app.getFilesDir(), "alice.vcf");
        try (FileOutputStream out = new FileOutputStream(vcf)) {
            // A minimal vCard 2.1 with one name and one mobile number, written with CRLF line
            // ends.
            out.write("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Example;Alice\r\nTEL;CELL:5551234567\r\nEND:VCARD\r\n".getBytes());
        }
        ComposeMessageActivity compose = deliver(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(vcf)));
        // The card's content is not inspected; the test passes once the working message has become
        // an MMS.
        ComposeJobsTest.waitFor(() -> compose.getWorkingMessage().isMms());
    }

    /** Resolves the intent through the manifest as the system does and opens the screen it names. */
    private ComposeMessageActivity deliver(Intent intent) {
        // resolveActivity with flags 0 returns the activity whose manifest filter matches the
        // intent's action, data and type. It returns null when no filter accepts the intent.
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        // Failing here shows that the intent resolved to some other activity, which keeps that
        // failure apart from a failure inside the compose screen.
        assertEquals(ComposeMessageActivity.class.getName(), ri.activityInfo.name);
        // setClassName makes the intent explicit, so ComposeJobsTest.open starts exactly the
        // resolved component.
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        return ComposeJobsTest.open(intent);
    }

    /**
     * Writes a 40 by 30 ARGB PNG at quality 100 into the files directory under the given name and
     * returns its file URI. Reusing a name overwrites the earlier file.
     */
    private Uri picture(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }
}
