/*
 * Launches MainActivity from a launcher intent against fresh host providers and drives the main
 * screen the way a user would. The tests cover the thread list and its paging, taps into compose,
 * batch actions after a long-press, the more menu, search, the main menu, the default-SMS banner,
 * the private-box lock on return, and the drawer. setUp clears process-wide caches, so ids from an
 * earlier test's providers are never matched against this test's new ones. The app's worker
 * threads are awaited with waitFor, which polls while idling the main looper. Rows are found by
 * thread id through positionOf, so a row must be laid out on screen before it can be used. Started
 * activities are built from their captured intent only when a test needs their screen.
 */
package com.nordelor.coolsms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.coolsmsconv.ConversationHelper;
import com.nordelor.coolsms.data.ContactSync;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.privatebox.PrivateBoxActivity;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.privatebox.ConfirmPrivateBoxEntryView;
import com.nordelor.coolsms.privatebox.DevSettingsTip;
import com.nordelor.coolsms.privatebox.PrivateBoxChecker;
import com.nordelor.coolsms.privatebox.PrivateStore;
import com.nordelor.coolsms.purchase.subscription.SubscriptionDatabaseManager;
import com.nordelor.coolsms.purchase.util.Purchase;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.tag.MessageBoxEng;
import com.nordelor.coolsms.tag.TagInfo;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.topthread.TopThreadHelper;
import com.nordelor.coolsms.ui.intercept.SmsInterceptActivity;
import com.nordelor.coolsms.ui.preference.MainPreference;
import com.nordelor.coolsms.ui.security.PasswordHasher;
import com.nordelor.coolsms.ui.setupwizard.SetupWizardHelper;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity;
import com.nordelor.coolsms.ui.ConversationListItemPanel;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The main screen's jobs, from the launcher through the user's taps. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The Robolectric application, set in setUp. Tests use it for providers, resources, system
     * services and SMS queries.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
        PrivateStore.install();
        // Caches that live as long as the process (right on a device): here each test has fresh
        // providers, whose thread and address ids start again at 1, and a fresh content resolver.
        Conversation.clearCache();
        ContactSync.getInstance(0).sync();
        // Recipient.sCache is a private static map. Reflection empties it in place, so the field
        // keeps pointing at the same map object.
        Field recipients = Recipient.class.getDeclaredField("sCache");
        recipients.setAccessible(true);
        ((Map<?, ?>) recipients.get(null)).clear();
        // Nulling the singleton makes the next getInstance build a new pinned-thread helper. The
        // restart test calls setUp a second time and relies on this to stand for a new process.
        org.robolectric.util.ReflectionHelpers.setStaticField(TopThreadHelper.class, "instance", null);
    }

    @Test
    public void launcherListsTheProviderThreads() {
        HostProviders.addContact(context, "Alice Example", "5551234567");
        // A fixed instant lets the date column be compared with DateUtils output for exactly the
        // same time.
        long march = new GregorianCalendar(2024, 2, 5, 10, 30).getTimeInMillis();
        long alice = HostProviders.threadIdFor(context, "5551234567");
        // The last argument decides the unread tip. Alice's message passes false, and her row must
        // show noreadtip_new. Bob's passes true, and his row must hide the tip.
        HostProviders.addSms(context, "5551234567", "See you at noon", 1, march, false);
        long bob = HostProviders.threadIdFor(context, "5559876543");
        HostProviders.addSms(context, "5559876543", "Call me back", 1, march, true);

        Activity main = launch();
        ListView list = list(main);
        // getChildAt indexes only the rows on screen, so the adapter position is shifted by the
        // first visible position. For example, position 3 with first visible 1 is child 2.
        View aliceRow = list.getChildAt(positionOf(list, alice) - list.getFirstVisiblePosition());
        View bobRow = list.getChildAt(positionOf(list, bob) - list.getFirstVisiblePosition());

        // The contact name is resolved off the main thread, and until then the row can show the
        // bare number, so the test waits before checking.
        waitFor(() -> "Alice Example".equals(text(aliceRow, R.id.from)));
        assertEquals("See you at noon", text(aliceRow, R.id.subject));
        assertEquals(DateUtils.formatDateTime(context, march, DateUtils.FORMAT_SHOW_DATE), text(aliceRow, R.id.date));
        assertEquals(View.VISIBLE, aliceRow.findViewById(R.id.noreadtip_new).getVisibility());
        // Bob has no contact entry, so his row shows his number in the name column.
        assertEquals("5559876543", text(bobRow, R.id.from));
        assertEquals("Call me back", text(bobRow, R.id.subject));
        assertEquals(View.GONE, bobRow.findViewById(R.id.noreadtip_new).getVisibility());
    }

    @Test
    public void deletedContactIsShownByItsNumberAgain() {
        long contact = HostProviders.addContact(context, "Alice Example", "5551234567");
        long alice = HostProviders.threadIdFor(context, "5551234567");
        HostProviders.addSms(context, "5551234567", "See you at noon", 1, 1000000L, true);
        // the contacts observer lives as long as the process: watch this test's provider
        org.robolectric.util.ReflectionHelpers.setStaticField(Recipient.class, "sObserver", null);
        // With the static observer cleared, init registers a new one on this test's provider.
        Recipient.init(context);
        Activity main = launch();
        waitFor(() -> "Alice Example".equals(text(rowOf(main, alice), R.id.from)));

        // Deleting the contact row must reach that observer, which turns the row's name back into
        // the number.
        context.getContentResolver().delete(android.content.ContentUris.withAppendedId(
                android.provider.ContactsContract.Contacts.CONTENT_URI, contact), null, null);
        waitFor(() -> "5551234567".equals(text(rowOf(main, alice), R.id.from)));
    }

    private static View rowOf(Activity main, long thread) {
        ListView list = list(main);
        return list.getChildAt(positionOf(list, thread) - list.getFirstVisiblePosition());
    }

    @Test
    public void closedMainScreenIsNoLongerToldOfConversationChanges() {
        // Reads ConversationHelper's private listener list. A live main screen must add exactly
        // one listener to it, and destroying the screen must remove it again.
        java.util.List<?> listeners = org.robolectric.util.ReflectionHelpers.getField(
                ConversationHelper.getInstance(), "listeners");
        int before = listeners.size();
        ActivityController<MainActivity> main = launcher();
        idle();
        assertEquals(before + 1, listeners.size());
        main.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void listShowsHundredRowsThenLoadsAll() {
        // 101 distinct numbers give 101 threads, one more than the first page holds. Each message
        // is one second later than the one before.
        for (int i = 0; i < 101; i++) {
            HostProviders.addSms(context, "555100" + (1000 + i), "hello " + i, 1, 1000000L + i * 1000L, true);
        }
        Activity main = launch();
        ListView list = list(main);
        // Header views, such as the ad slot, are subtracted so that only thread rows are counted
        // against 100.
        assertEquals(100, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // Selecting the last row and laying the list out at a fixed size scrolls to the end, which
        // is where the load-all footer appears.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.layout(0, 0, 1080, 1920);
        idle();
        assertNotNull(main.findViewById(R.id.loadall_linearlayout));
        // The remaining row loads only after a delay. Moving the clock two seconds lets it run,
        // after which all 101 rows are listed and the footer is gone.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(101, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertNull(main.findViewById(R.id.loadall_linearlayout));
    }

    @Test
    public void listFollowsProviderChanges() {
        HostProviders.addThread(context, "5551234567", "first");
        Activity main = launch();

        // This thread is added after the screen is up, so only the list following provider changes
        // can bring its text onto the screen.
        HostProviders.addThread(context, "5559876543", "arrived later");
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("arrived later"));
    }

    @Test
    public void tapOnThreadOpensItsConversation() {
        long thread = HostProviders.addThread(context, "5551234567", "See you at noon");
        Activity main = launch();
        ListView list = list(main);
        // a user without the yearly subscription has the ad slot above the threads, empty here
        assertEquals(1, list.getHeaderViewsCount());
        // Child 0 is the header itself. Having no children means the ad slot is present but empty.
        assertEquals(0, ((ViewGroup) list.getChildAt(0)).getChildCount());
        int pos = positionOf(list, thread);
        // The click uses the adapter position, which includes the header, so the row's child index
        // and its position differ by the header count.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);

        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals("com.nordelor.coolsms.ui.ComposeMessageActivity", compose.getComponent().getClassName());
        // The compose intent's data URI must end in the tapped thread's id.
        assertEquals(thread, ContentUris.parseId(compose.getData()));
        Activity screen = Robolectric.buildActivity(classOf(compose), compose).setup().get();
        idle();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("See you at noon"));
    }

    @Test
    public void newMessageButtonOpensEmptyCompose() {
        HostProviders.addThread(context, "5551234567", "See you at noon");
        Activity main = launch();
        main.findViewById(R.id.new_sms).performClick();

        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals("com.nordelor.coolsms.ui.ComposeMessageActivity", compose.getComponent().getClassName());
        // A new message opens compose with no data URI, and the resulting screen must not show the
        // existing thread's text.
        assertNull(compose.getData());
        Activity screen = Robolectric.buildActivity(classOf(compose), compose).setup().get();
        idle();
        assertFalse(texts(screen.getWindow().getDecorView()).contains("See you at noon"));
    }

    @Test
    public void batchDeleteAsksThenDeletesTheThread() {
        long keep = HostProviders.addThread(context, "5559876543", "keep me");
        long gone = HostProviders.addThread(context, "5551234567", "delete me");
        Activity main = launch();
        // The long-press puts the list into batch mode with the pressed thread checked.
        longPress(main, gone);

        // The first batch button asks before deleting. Only the dialog's positive button goes on
        // with the delete.
        main.findViewById(R.id.batch_layout_1).performClick();
        idle();
        clickPositive(ShadowDialog.getLatestDialog());
        // The delete runs off the main thread, so the SMS provider is polled until the thread is
        // empty. The other thread must keep its one message.
        waitFor(() -> smsCount(gone) == 0);
        assertEquals(1, smsCount(keep));
        waitFor(() -> !texts(main.getWindow().getDecorView()).contains("delete me"));
    }

    @Test
    public void subscriberGetsNoAdHeaderAndBatchActsOnThePressedThread() {
        SubscriptionDatabaseManager purchases = SubscriptionDatabaseManager.getInstance(context);
        // A recorded yearly subscription purchase removes the ad header, so positions start at 0.
        // The finally block clears the purchases because their database outlives the test.
        purchases.insertPurchase(new Purchase("subs", "com.nordelor.sms.svip.yearly"));
        try {
            long older = HostProviders.addThread(context, "5559876543", "older");
            long newer = HostProviders.addThread(context, "5551234567", "newer");
            Activity main = launch();
            assertEquals(0, list(main).getHeaderViewsCount());
            // Threads are listed newest first, so newer, added last, is at position 0.
            assertEquals(0, positionOf(list(main), newer));

            // Pressing the second row, not the first, checks that the batch action applies to the
            // pressed thread rather than to whatever is at the top.
            longPress(main, older);
            main.findViewById(R.id.batch_layout_1).performClick();
            idle();
            clickPositive(ShadowDialog.getLatestDialog());
            waitFor(() -> smsCount(older) == 0);
            assertEquals(1, smsCount(newer));
        } finally {
            purchases.deleteAll();
        }
    }

    @Test
    public void subscriberSelectAllChecksEveryThreadAndASecondTapLeavesBatchMode() {
        SubscriptionDatabaseManager purchases = SubscriptionDatabaseManager.getInstance(context);
        purchases.insertPurchase(new Purchase("subs", "com.nordelor.sms.svip.yearly"));
        try {
            long first = HostProviders.addThread(context, "5559876543", "first");
            HostProviders.addThread(context, "5551234567", "second");
            Activity main = launch();
            longPress(main, first);
            // The first tap on select-all checks both threads. The second tap clears them and
            // leaves batch mode, which hides the button bar.
            main.findViewById(R.id.batch_all).performClick();
            idle();
            assertEquals(2, list(main).getCheckedItemCount());
            main.findViewById(R.id.batch_all).performClick();
            idle();
            assertEquals(0, list(main).getCheckedItemCount());
            assertEquals(View.GONE, main.findViewById(R.id.button_bar_layout).getVisibility());
        } finally {
            purchases.deleteAll();
        }
    }

    @Test
    public void batchMarkReadMarksTheThreadRead() {
        long thread = HostProviders.addThread(context, "5551234567", "unread one");
        Activity main = launch();
        longPress(main, thread);

        // The second batch button marks the thread read. The test waits until the thread has no
        // unread message left.
        main.findViewById(R.id.batch_layout_2).performClick();
        waitFor(() -> unreadCount(thread) == 0);
    }

    @Test
    public void batchPinThenUnpin() {
        long thread = HostProviders.addThread(context, "5551234567", "pin me");
        Activity main = launch();
        TopThreadHelper top = TopThreadHelper.getInstance(main);
        // Pins are keyed on the thread's recipients, so the checks use the recipient list of that
        // same conversation.
        NumberList recipients = Conversation.get(context, thread, 0, true).getRecipients();

        longPress(main, thread);
        main.findViewById(R.id.batch_layout_3).performClick();
        idle();
        assertTrue(top.containsThread(recipients));

        // After pinning, a second long-press must label the third button with cancel_top, and
        // tapping it removes the pin.
        longPress(main, thread);
        assertEquals(main.getString(R.string.cancel_top),
                ((TextView) main.findViewById(R.id.bottom_item_text3)).getText().toString());
        main.findViewById(R.id.batch_layout_3).performClick();
        idle();
        assertFalse(top.containsThread(recipients));
    }

    @Test
    public void pinnedThreadLeadsTheListWithItsMarkAlsoAfterARestart() throws Exception {
        // The three threads' times rise with i, so the newest, thread 3, sits above the oldest,
        // thread 1, until the oldest is pinned.
        for (int i = 1; i <= 3; i++) {
            HostProviders.addSms(context, "555123000" + i, "message " + i, 1, i * 1000000L, true);
        }
        long oldest = HostProviders.threadIdFor(context, "5551230001");
        long newest = HostProviders.threadIdFor(context, "5551230003");
        Activity main = launch();
        longPress(main, oldest);
        main.findViewById(R.id.batch_layout_3).performClick();
        waitFor(() -> positionOf(list(main), oldest) < positionOf(list(main), newest));
        View row = list(main).getChildAt(positionOf(list(main), oldest) - list(main).getFirstVisiblePosition());
        // The pinned row must show the view with id error, which serves as its mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.error).getVisibility());

        setUp(); // a new process: the caches start again
        Activity again = launch();
        waitFor(() -> positionOf(list(again), oldest) < positionOf(list(again), newest));
    }

    @Test
    public void moreMenuAddsHomeScreenShortcut() {
        long thread = HostProviders.addThread(context, "5551234567", "shortcut");
        Activity main = launch();
        moreMenu(main, thread, R.id.conversation_menu_add_shortcut);

        // The last INSTALL_SHORTCUT broadcast is kept. Its shortcut intent must open a message to
        // the thread's number.
        Intent sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                sent = i;
            }
        }
        assertNotNull(sent);
        Intent open = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("smsto:5551234567", open.getDataString());
    }

    @Test
    public void moreMenuBlacklistsTheNumberAndMovesTheThread() {
        long thread = HostProviders.addThread(context, "5551234567", "spam");
        Activity main = launch();
        moreMenu(main, thread, R.id.conversation_menu_add_to_blacklist);
        // Confirming the blacklist dialog removes the thread from the SMS provider and blocks the
        // number. The message must then appear in the intercepted store, with the address in
        // column 1 and the body in column 2.
        clickPositive(ShadowDialog.getLatestDialog());

        waitFor(() -> smsCount(thread) == 0);
        assertTrue(ISecurityAndPrivacy.getInstance().isBlocked("5551234567"));
        try (Cursor intercepted = SmsInterceptionManager.getInstance().queryInterceptedSms()) {
            assertTrue(intercepted.moveToFirst());
            assertEquals("5551234567", intercepted.getString(1));
            assertEquals("spam", intercepted.getString(2));
        }
    }

    @Test
    public void moreMenuMovesTheThreadIntoTheSetUpPrivateBox() {
        // Marking this box locked makes it count as already set up, so the move goes ahead without
        // the set-up question checked in the next test.
        TagInfo box = MessageBoxEng.getInstance().getBoxByType(8);
        box.locked = true;
        MessageBoxEng.getInstance().updateBox(box);
        long thread = HostProviders.addThread(context, "5551234567", "secret");
        Activity main = launch();
        moreMenu(main, thread, R.id.conversation_menu_add_to_privacy);
        clickPositive(ShadowDialog.getLatestDialog());
        waitFor(() -> smsCount(thread) == 0);
        assertTrue(PrivateBoxChecker.contains("5551234567"));
    }

    @Test
    public void moreMenuPrivateBoxAsksToSetTheBoxUpFirst() {
        long thread = HostProviders.addThread(context, "5551234567", "secret");
        Activity main = launch();
        moreMenu(main, thread, R.id.conversation_menu_add_to_privacy);
        // When the box is not set up, the app asks first. Confirming opens PrivateBoxActivity and
        // leaves the message in the SMS provider.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(main.getString(R.string.please_init_private_box)));
        clickPositive(ask);

        Intent box = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateBoxActivity.class.getName(), box.getComponent().getClassName());
        assertEquals(1, smsCount(thread));
    }

    @Test
    public void searchFromTheTitleFindsContactsAndMessagesAndOpensTheirThreads() {
        long lunch = HostProviders.addThread(context, "5551234567", "lunch at the harbour");
        HostProviders.addContact(context, "Harbour Master", "5559876543");
        HostProviders.addThread(context, "5559876543", "nothing here");
        Activity main = launch();
        // the contact cache loads on its own thread at start; the search reads it
        waitFor(() -> ContactCacheManager2.getInstance().getContactCache().findContactByName("Harbour Master") != null);
        main.findViewById(R.id.conversation_headview_search_bt).performClick();
        idle();
        ((TextView) main.findViewById(R.id.search_box)).setText("harbour");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView results = main.findViewById(R.id.test_servicelist);

        // A null view is enough for this click, because the list's listener works from the
        // position alone.
        results.performItemClick(null, waitForRow(results, "Harbour Master"), 0);
        // a contact opens a message to its number, which the compose screen shows as its thread
        Intent toContact = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:5559876543", toContact.getDataString());
        // The component is cleared and the activity is resolved again from the smsto data, so the
        // manifest chooses the screen that handles it, which must show the contact's thread.
        toContact.setComponent(null);
        toContact.setClassName(context, context.getPackageManager().resolveActivity(toContact, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(classOf(toContact), toContact).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("nothing here"));

        results.performItemClick(null, waitForRow(results, "lunch at the harbour"), 0);
        Intent compose = shadowOf(main).getNextStartedActivity();
        // A message result opens compose with that thread's id, and with the query passed as the
        // highlight.
        assertEquals(lunch, compose.getLongExtra("thread_id", -1));
        assertEquals("harbour", compose.getStringExtra("highlight"));
    }

    @Test
    public void mainMenuOpensEachScreenAndHidesTheCodeHiddenRows() {
        Activity main = launch();
        // The two arrays run in parallel: tapping rows[i] must start screens[i].
        Class<?>[] screens = { ResourceStoreActivity.class, PrivateBoxActivity.class, SmsInterceptActivity.class,
                MainPreference.class };
        int[] rows = { R.id.cool_theme, R.id.private_box, R.id.harassment_interception, R.id.setting };
        for (int i = 0; i < rows.length; i++) {
            // Each round opens the menu with a full key down and up, then takes the newest dialog.
            // In every opening, the two rows checked below must be hidden.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            idle();
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu.isShowing());
            assertEquals(View.GONE, menu.findViewById(R.id.cool_dialer).getVisibility());
            assertEquals(View.GONE, menu.findViewById(R.id.noad_setting).getVisibility());
            menu.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Building the started screen checks that it can be set up from the intent the menu
            // produced.
            Robolectric.buildActivity(classOf(next), next).setup();
        }
    }

    @Test
    public void bannerAsksToBecomeDefaultSmsAppUntilItIs() {
        String pkg = context.getPackageName();
        // Another package holds the default SMS role, so the banner must show and setup must count
        // as incomplete.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.othersms");
        ActivityController<MainActivity> controller = launcher();
        idle();
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.kitkat_tips_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(SetupWizardHelper.isSetupComplete(main));

        banner.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(pkg, request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
        // After the app becomes the default, a full stop-and-restart cycle makes the screen check
        // again. The banner must then be INVISIBLE, not GONE, and setup must count as complete.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertTrue(SetupWizardHelper.isSetupComplete(main));
    }

    @Test
    public void returningToTheAppShowsTheLockScreenOfTheLockedBox() {
        TagInfo box = MessageBoxEng.getInstance().getBoxByType(8);
        box.locked = true;
        // The box's password is stored as a hash, and the lock screen's pwd extra must match the
        // same four digits.
        box.password = PasswordHasher.hash("1234");
        MessageBoxEng.getInstance().updateBox(box);
        // the update runs on the engine's database thread
        shadowOf(com.nordelor.coolsms.util.HandlerThreadManager.getInstance().getHandlerThread().getLooper()).idle();
        MmsConfig.setPrivateBoxLockType(context, 3);
        PrivateBoxActivity.mTagInfo = MessageBoxEng.getInstance().getBoxByType(8);
        // Turns on the setting that finishes activities when they are left. DevSettingsTip.enabled
        // and PrivateBoxActivity.mTagInfo are static, so the finally block resets both.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        try {
            ActivityController<MainActivity> controller = launcher();
            MainActivity main = controller.get();
            DevSettingsTip.show(main);
            assertNull(shadowOf(main).getNextStartedActivity());

            ShadowActivityManager am = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            // The process reports CACHED while the screen stops and FOREGROUND before it restarts,
            // so the app sees that it went to the background and came back. On return it must
            // start the lock screen.
            am.setProcesses(Collections.singletonList(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
            controller.pause().stop();
            am.setProcesses(Collections.singletonList(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
            controller.restart().start().resume();

            Intent lock = shadowOf(main).getNextStartedActivity();
            assertEquals(ConfirmPrivateBoxEntryView.class.getName(), lock.getComponent().getClassName());
            assertTrue(PasswordHasher.matches("1234", lock.getByteArrayExtra("pwd")));
        } finally {
            DevSettingsTip.enabled = false;
            PrivateBoxActivity.mTagInfo = null;
        }
    }

    @Test
    public void drawerButtonOpensTheDrawer() {
        Activity main = launch();
        main.findViewById(R.id.conversation_headview_menu).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // 60 steps of 16 ms advance the clock about 960 ms, calling computeScroll after each step
        // to move the drawer as drawn frames would.
        for (int i = 0; i < 60; i++) {
            // no drawing here: run the drawer's slide as the frames would
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    // ---- helpers

    private static ActivityController<MainActivity> launcher() {
        // setup() runs create, start and resume, and visible() attaches the window so views are
        // laid out. Callers that need lifecycle steps keep this controller.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible();
    }

    private static MainActivity launch() {
        // The main looper is drained after launch, so loads posted during start are shown before a
        // test reads any rows.
        MainActivity main = launcher().get();
        idle();
        return main;
    }

    private ActivityManager.RunningAppProcessInfo process(int importance) {
        // A running-process record under the app's package name with the given importance, for
        // ShadowActivityManager to report.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = context.getPackageName();
        info.importance = importance;
        return info;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the app's own worker threads, running the main looper between looks. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 tries with 25 ms sleeps, about 5 s, before an AssertionError. Because the
        // looper is idled before each check, a condition that is already met returns after a
        // single idle.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Loads the activity class named by the intent's component, so the intent must be explicit. An
     * unknown class becomes an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView list(Activity main) {
        return main.findViewById(android.R.id.list);
    }

    private static int positionOf(ListView list, long threadId) {
        // Looks only at rows currently on screen, and only at ConversationListItemPanel children,
        // which skips the header. It returns the adapter position, so first visible 0 with the
        // thread in child 2 gives 2. It throws when the thread has no laid-out row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ConversationListItemPanel
                    && ((ConversationListItemPanel) child).getConversationHeader().getThreadId() == threadId) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row for thread " + threadId);
    }

    private static void longPress(Activity main, long threadId) {
        ListView list = list(main);
        int pos = positionOf(list, threadId);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        // Calls the list's long-click listener directly with the row, its position and its item
        // id, as a real long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** The position of the search result row that shows the text. */
    private static int waitForRow(ListView results, String text) {
        // A one-element array lets the lambda hand the found position back out. It stays -1 only
        // if waitFor fails, and waitFor throws in that case.
        int[] found = { -1 };
        waitFor(() -> {
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                View row = results.getAdapter().getView(i, null, results);
                // the snippet view sets its text when it is laid out
                row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
                row.layout(0, 0, 1080, row.getMeasuredHeight());
                if (texts(row).contains(text)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Long-press on the thread, the batch bar's more button, then the menu row. */
    private static void moreMenu(Activity main, long threadId, int row) {
        // Each step is followed by an idle, so the more dialog exists before its row is looked up
        // and the row's action has run before the caller checks anything.
        longPress(main, threadId);
        main.findViewById(R.id.batch_layout_4).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        idle();
    }

    private static void clickPositive(Dialog dialog) {
        // The dialog must be showing. Its positive button is looked up by the app's own id,
        // button_positive, not the platform's.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_positive).performClick();
        idle();
    }

    private int smsCount(long thread) {
        return count("thread_id = " + thread);
    }

    private int unreadCount(long thread) {
        return count("thread_id = " + thread + " AND read = 0");
    }

    /**
     * Counts the SMS provider rows that match the where clause. smsCount and unreadCount build the
     * clause from the thread id, for example "thread_id = 3 AND read = 0".
     */
    private int count(String where) {
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, where, null, null)) {
            return c.getCount();
        }
    }

    private static String text(View row, int id) {
        // The view with this id must be a TextView, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins the text of every visible TextView under the view, depth first, one text per line.
     * Hidden subtrees are skipped, and an empty text still adds its newline. Tests check the
     * result with contains.
     */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
