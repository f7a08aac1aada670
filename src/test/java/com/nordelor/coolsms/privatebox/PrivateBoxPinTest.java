/*
 * Robolectric tests drive the private box PIN flow through real activities: the box is opened from
 * the main screen's long-press, each screen it starts for a result is located and built from that
 * intent, and digits are entered by sending touch events to the keypad. Results from a child
 * screen are handed back to the box by hand. Timed behaviour, such as the keypad lockout, is moved
 * forward by idling the main looper. The helpers chain together: openBoxFromLauncher supplies the
 * intent that lockScreenOfLockedBox uses after it stores a PIN.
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
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.privatebox.server.PrivateBoxCodeServer;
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

/** The private box PIN: first setup, unlock, lockout, relock on screen off/on. */
@RunWith(RobolectricTestRunner.class)
public class PrivateBoxPinTest {

    private Context context;

    @Before
    public void setUp() {
        // Both installs run before any activity is built, so every test starts from the state they
        // set up.
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        PrivateStore.install();
    }

    /** Long-press on "new message" in the main screen opens the private box. */
    static Intent openBoxFromLauncher() {
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        // Lets work posted during creation run before the long press is tried.
        ShadowLooper.idleMainLooper();
        // performLongClick returns true only when a listener handled the press.
        assertTrue(main.findViewById(R.id.new_sms).performLongClick());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateBoxActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** The activity of class cls that from started for a result (others started before are skipped). */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> cls) {
        ShadowActivity.IntentForResult next;
        do {
            // Entries are consumed in order; the assertion fails as soon as the queue runs dry, so
            // the loop condition never reads a null intent.
            next = shadowOf(from).getNextStartedActivityForResult();
            assertNotNull(cls.getName() + " not started", next);
        } while (!cls.getName().equals(next.intent.getComponent().getClassName()));
        return next;
    }

    /** Taps the four digits of pin on the screen's keypad. */
    static void typePin(Activity screen, String pin) {
        KeyboardView keypad = (KeyboardView) screen.findViewById(R.id.keyboard);
        for (char c : pin.toCharArray()) {
            for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
                // Digit keys use code digit plus one: '0' matches code 1 and '4' matches code 5.
                // Every key is scanned, so each key carrying that code is tapped.
                if (key.codes[0] == c - '0' + 1) {
                    // Touch coordinates include the view's padding, so the key's own x is shifted
                    // by it: a key at x 0, width 100, with left padding 10 is tapped at 60.
                    float x = key.x + key.width / 2f + keypad.getPaddingLeft();
                    float y = key.y + key.height / 2f + keypad.getPaddingTop();
                    long t = SystemClock.uptimeMillis();
                    keypad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    // A down and an up 50 ms apart at the same point make a single tap.
                    keypad.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        // Idling 300 ms lets the keypad's posted handling of the taps run before the caller checks
        // state.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void firstSetupLocksTheBoxAndScreenOffOnRelocksIt() throws Exception {
        // No PIN is stored yet, so the box is expected to start the setup screen.
        Activity box = Robolectric.buildActivity(PrivateBoxActivity.class, openBoxFromLauncher()).setup().get();
        ShadowActivity.IntentForResult setup = startedForResult(box, SetPrivateBoxEntryView.class);

        Activity entry = Robolectric.buildActivity(SetPrivateBoxEntryView.class, setup.intent).setup().get();
        // The PIN is typed twice, once to enter it and once to confirm it.
        typePin(entry, "1234");
        typePin(entry, "1234");
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        // Activities built separately are not linked, so the setup result is delivered to the box
        // explicitly.
        shadowOf(box).receiveResult(setup.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

        // The stored password is compared with PasswordHasher.matches because it is not expected
        // to equal the plain PIN. Polling covers the box state being updated after the result
        // arrives.
        PrivateStore.waitFor(() -> MessageBoxEng.getInstance().getBoxByType(8).locked
                && PasswordHasher.matches("1234", MessageBoxEng.getInstance().getBoxByType(8).password));
        assertFalse(box.isFinishing());

        // Screen off followed by screen on should relock the open box; idling then runs the
        // receivers.
        box.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        box.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        Intent lock = shadowOf(box).getNextStartedActivity();
        assertNotNull(lock);
        assertEquals(ConfirmPrivateBoxEntryView.class.getName(), lock.getComponent().getClassName());
    }

    /** A locked box opens its lock screen; the app's own extras reach it. */
    private Activity lockScreenOfLockedBox(String pin) {
        // With a PIN already stored, the box starts the confirm screen rather than the setup
        // screen.
        SetPrivateBoxEntryView.storePassword(pin, context);
        Activity box = Robolectric.buildActivity(PrivateBoxActivity.class, openBoxFromLauncher()).setup().get();
        ShadowActivity.IntentForResult lock = startedForResult(box, ConfirmPrivateBoxEntryView.class);
        return Robolectric.buildActivity(ConfirmPrivateBoxEntryView.class, lock.intent).setup().get();
    }

    @Test
    public void fiveWrongPinsLockTheKeypadForThirtySeconds() {
        Activity lock = lockScreenOfLockedBox("2468");
        for (int i = 0; i < 4; i++) {
            typePin(lock, "1111");
        }
        // After four wrong entries the keypad still accepts input; the fifth disables it.
        assertTrue(lock.findViewById(R.id.keyboard).isEnabled());
        typePin(lock, "1111");
        assertFalse(lock.findViewById(R.id.keyboard).isEnabled());
        // A correct PIN typed while the keypad is disabled must not unlock the box.
        typePin(lock, "2468");
        assertFalse(lock.isFinishing());

        // Thirty-one seconds clears the thirty-second lockout with one second to spare.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(lock.findViewById(R.id.keyboard).isEnabled());
        typePin(lock, "2468");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void wrongPinsCountOnAndTheLockoutStaysWhenTheLockScreenIsOpenedAgain() {
        Activity lock = lockScreenOfLockedBox("2468");
        for (int i = 0; i < 4; i++) {
            typePin(lock, "1111");
        }
        // The same intent is reused, so any count that survives must be kept outside the activity
        // instance.
        Intent again = lock.getIntent();
        lock.finish();
        lock = Robolectric.buildActivity(ConfirmPrivateBoxEntryView.class, again).setup().get();
        // This is the fifth wrong entry in total, so the lockout proves the earlier four carried
        // over.
        typePin(lock, "1111");
        assertFalse(lock.findViewById(R.id.keyboard).isEnabled());

        lock.finish();
        lock = Robolectric.buildActivity(ConfirmPrivateBoxEntryView.class, again).setup().get();
        // A screen opened during the lockout starts with its keypad disabled.
        assertFalse(lock.findViewById(R.id.keyboard).isEnabled());
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(lock.findViewById(R.id.keyboard).isEnabled());
    }

    @Test
    public void forgotPinMailsACodeThatLetsTheUserSetANewPin() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PrivateBoxCodeServer server = new PrivateBoxCodeServer();
        // Port 0 lets the server pick a free port, which getUrl then reports.
        server.start(0);
        // The old URL is restored in the finally block so later tests do not reach the stopped
        // server.
        String oldUrl = PrivateBoxSecurity.serverUrl;
        PrivateBoxSecurity.serverUrl = server.getUrl();
        try {
            PrivateBoxSecurity.saveEmail("someone@example.com", PrivateBoxPaths.mailboxAccountFile);
            Activity lock = lockScreenOfLockedBox("2468");
            // One wrong entry is enough for the forgot-PIN tip to be shown.
            typePin(lock, "1111");
            TextView forgot = (TextView) lock.findViewById(R.id.forget_tip);
            assertEquals(View.VISIBLE, forgot.getVisibility());
            // The tip's first clickable span is the link that starts the code request.
            ClickableSpan link = ((Spanned) forgot.getText()).getSpans(0, forgot.length(), ClickableSpan.class)[0];
            link.onClick(forgot);

            // The answer dialog appears only after the request completes, so the test polls for
            // its input field.
            PrivateStore.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.input_answer) != null);
            Dialog answer = ShadowDialog.getLatestDialog();
            // The test server records the code it sent to the address, which stands in for the
            // user reading the mail.
            String code = server.lastCodeFor("someone@example.com");
            ((EditText) answer.findViewById(R.id.input_answer)).setText(code);
            ((CustomAlertDialog) answer).getPositiveButton().performClick();
            ShadowLooper.idleMainLooper();

            assertTrue(lock.isFinishing());
            // to_reset in the result tells the caller that the user must now set a new PIN.
            assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("to_reset", false));
        } finally {
            PrivateBoxSecurity.serverUrl = oldUrl;
            server.stop();
        }
    }
}
