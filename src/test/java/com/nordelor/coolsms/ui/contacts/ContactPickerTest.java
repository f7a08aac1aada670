/*
 * Drives the contact picker, ContactsListActivity, as its callers use it. Compose's contact button
 * returns numbers into the recipients editor, and the attachment share item returns ids as a vCard
 * or as text. Browse mode starts SENDTO intents, and the intercept list adds a whole group to the
 * block list. HostApp seeds three contacts and one group before the application's own onCreate
 * runs. Each screen a step starts is read from the shadow's started-activity queue and opened with
 * open. Its result intent is passed back with receiveResult, which replays the chain of
 * started-for-result screens by hand. The static helpers rowOf, tap, checkOf, texts and waitFor
 * find rows by their visible texts and poll the main looper, and ContactPickerModesTest reuses
 * them.
 */
package com.nordelor.coolsms.ui.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.GroupsDataCache;
import com.nordelor.coolsms.contact.GroupsDataCache2;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.ui.ComposeMessageActivity;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;
import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The contact picker from its callers (compose: contact button, vCard attachment), its group screens, search and ruler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContactPickerTest.HostApp.class)
public class ContactPickerTest {

    /** The app with these contacts in the host's provider before MmsApp.onCreate loads its contact caches. */
    public static class HostApp extends com.nordelor.host.HostApp {
        /**
         * Seeding must happen before super.onCreate, since that call loads the contact caches. The
         * first and third contacts join the group and the second stays outside it, which the group
         * tests rely on.
         */
        @Override
        public void onCreate() {
            HostSetup.install(this);
            long alice = HostProviders.addContact(this, "Alice Example", "5551234567");
            HostProviders.addContact(this, "Bob Example", "5559876543");
            long carol = HostProviders.addContact(this, "Carol Example", "5552223333");
            addGroup(this, "Family", alice, carol);
            super.onCreate();
        }
    }

    /** A contacts group with the given contacts as members. */
    public static void addGroup(Context context, String title, long... contactIds) {
        // Inserts a group row, then for each contact finds its raw contact and inserts a
        // GroupMembership data row pointing at the new group. Only the first raw contact of each
        // contact joins.
        android.content.ContentResolver resolver = context.getContentResolver();
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        long groupId = ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, group));
        for (long contactId : contactIds) {
            try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"_id"},
                    "contact_id = " + contactId, null, null)) {
                raw.moveToFirst();
                ContentValues member = new ContentValues();
                member.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLong(0));
                member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                // For a GroupMembership row, DATA1 holds the group's row id from the insert above.
                member.put(ContactsContract.Data.DATA1, groupId);
                resolver.insert(ContactsContract.Data.CONTENT_URI, member);
            }
        }
    }

    /**
     * The application of the current test, used for the provider, the string resources and the
     * explicit intents.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostSetup.install(app);
        // ContactCacheManager is a single instance shared across tests, so it is reset before any
        // picker loads.
        ContactCacheManager.getInstance().reset();
    }

    @Test
    public void composeContactButtonPicksNumbersWithRecipientsPreselected() {
        ComposeMessageActivity compose = newMessage();
        RecipientsEditor editor = compose.findViewById(R.id.recipients_editor);
        // One number is already in the recipients before the picker opens, so the picker can show
        // that contact as preselected.
        editor.setText("5559876543, ");
        compose.findViewById(R.id.add_contact_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(ContactsListActivity.class.getName(), started.intent.getComponent().getClassName());

        Activity picker = open(started.intent);
        ListView list = picker.findViewById(R.id.list);
        // The rows appear only after the caches load on worker threads, hence the wait before the
        // check states are read.
        waitFor(() -> rowOf(list, "Alice Example") >= 0);
        // the number already in the message shows checked, the others do not
        assertTrue(checkOf(list, "Bob Example").isChecked());
        assertTrue(!checkOf(list, "Alice Example").isChecked());

        // In this mode one tap finishes the picker with RESULT_OK instead of waiting for a submit.
        tap(list, "Alice Example");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String[] numbers = shadowOf(picker).getResultIntent().getStringArrayExtra("numbers");
        // The array is checked with contains rather than for equality, because the preselected
        // number may be returned as well.
        assertTrue(java.util.Arrays.asList(numbers).contains("5551234567"));
        // The picker's result goes back to compose by hand under the intent compose started it
        // with, which is how compose matches it to its request.
        shadowOf(compose).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Both numbers must end up in the recipients: the tapped one and the one typed before.
        assertTrue(editor.getRecipients().toString(), editor.getRecipients().contains("5551234567"));
        assertTrue(editor.getRecipients().toString(), editor.getRecipients().contains("5559876543"));
    }

    @Test
    public void contactsWithThreadsAreNeitherTickedNorReturnedUntilTappedAndSearchFiltersAllRows() {
        // Threads exist for the first two contacts, the second with two messages, to show that
        // having a conversation neither ticks a contact nor returns it.
        HostProviders.addThread(app, "5551234567", "hi");
        HostProviders.addThread(app, "5559876543", "one", "two");
        ComposeMessageActivity compose = newMessage();
        compose.findViewById(R.id.add_contact_button).performClick();
        Activity picker = open(shadowOf(compose).getNextStartedActivityForResult().intent);
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Carol Example") >= 0);
        // Waits until no thread is running code from the app's contact package, so a late cache
        // load cannot change the rows after the check below.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> java.util.Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().startsWith("com.nordelor.coolsms.contact."))));
        assertTrue(!checkOf(list, "Bob Example").isChecked());

        picker.findViewById(R.id.search_btn).performClick();
        ((TextView) picker.findViewById(R.id.search_box)).setText("zzz");
        // Idling applies the filter. Since no contact matches the query, the list count drops to
        // zero.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getCount());
        // Leaving search restores the full list before the batch taps.
        picker.findViewById(R.id.search_back).performClick();
        ShadowLooper.idleMainLooper();

        // Batch mode makes taps tick rows instead of submitting, so the two taps and the submit
        // return exactly those two numbers.
        picker.findViewById(R.id.batch).performClick();
        tap(list, "Alice Example");
        tap(list, "Carol Example");
        picker.findViewById(R.id.submit).performClick();
        String[] numbers = shadowOf(picker).getResultIntent().getStringArrayExtra("numbers");
        // The order of the returned numbers is not fixed, so the array is sorted before the
        // compare.
        java.util.Arrays.sort(numbers);
        assertArrayEquals(new String[] {"5551234567", "5552223333"}, numbers);
    }

    @Test
    public void attachContactReturnsCheckedIdsAsVcardOrAsText() {
        ComposeMessageActivity compose = newMessage();
        // Triggers the compose share item the helper identifies by 18, which starts the picker for
        // request 27.
        com.nordelor.coolsms.ui.ComposeJobsTest.shareItem(compose, 18);
        ShadowActivity.IntentForResult started = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(27, started.requestCode);
        Activity picker = open(started.intent);
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Carol Example") >= 0);

        tap(list, "Alice Example");
        tap(list, "Carol Example");
        assertTrue(checkOf(list, "Alice Example").isChecked());
        assertTrue(!checkOf(list, "Bob Example").isChecked());
        TextView submit = picker.findViewById(R.id.submit);
        // The submit label is the vCard string plus the tick count in parentheses; two ticks give
        // (2).
        assertEquals(app.getString(R.string.vcard_type_vcard) + "(2)", submit.getText().toString());
        submit.performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The result's vcard_type is 27, the same number as the request code, and both ticked ids
        // come back.
        assertEquals(27, result.getIntExtra("vcard_type", 0));
        assertEquals(2, result.getLongArrayExtra("ids").length);
        shadowOf(compose).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // After the result is received, compose's working message holds the contacts as an
        // attachment.
        assertTrue(compose.mWorkingMessage.hasAttachment());

        // the second button returns the same contacts as text
        com.nordelor.coolsms.ui.ComposeJobsTest.shareItem(compose, 18);
        // A second share opens a fresh picker, so the earlier ticks do not carry over into this
        // one.
        started = shadowOf(compose).getNextStartedActivityForResult();
        Activity second = open(started.intent);
        ListView list2 = second.findViewById(R.id.list);
        waitFor(() -> rowOf(list2, "Bob Example") >= 0);
        tap(list2, "Bob Example");
        // The cancel button in this mode still returns a result, under vcard_type 19, carrying the
        // tapped contact.
        second.findViewById(R.id.cancel).performClick();
        result = shadowOf(second).getResultIntent();
        assertEquals(19, result.getIntExtra("vcard_type", 0));
        shadowOf(compose).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // The contact's number shows among the compose window's texts, which is how the text form
        // is checked.
        assertTrue(texts(compose.getWindow().getDecorView()).contains("5559876543"));
    }

    @Test
    public void groupRowPicksAMemberNumberThroughGroupsAndMembers() {
        ComposeMessageActivity compose = newMessage();
        compose.findViewById(R.id.add_contact_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(compose).getNextStartedActivityForResult();
        Activity picker = open(started.intent);
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Alice Example") >= 0);

        // The group entry is a row labelled with the group string, so tap finds it like any
        // contact.
        tap(list, app.getString(R.string.group));
        ShadowActivity.IntentForResult groupsStart = shadowOf(picker).getNextStartedActivityForResult();
        // The groups screen is started for a result under request code 40, and each group's
        // members screen under code 10.
        assertEquals(40, groupsStart.requestCode);
        Activity groups = open(groupsStart.intent);
        ListView groupList = groups.findViewById(R.id.list);
        waitFor(() -> rowOf(groupList, "Family") >= 0);
        tap(groupList, "Family");
        ShadowActivity.IntentForResult membersStart = shadowOf(groups).getNextStartedActivityForResult();
        assertEquals(10, membersStart.requestCode);
        Activity members = open(membersStart.intent);
        ListView memberList = members.findViewById(R.id.list);
        waitFor(() -> rowOf(memberList, "Carol Example") >= 0);
        // Only members of the group are listed, so the contact outside it has no row.
        assertEquals(-1, rowOf(memberList, "Bob Example"));

        // single select: the tap submits, and the result runs back through the chain
        tap(memberList, "Carol Example");
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
        // Results are fed back up the chain by hand: members to groups, then groups to the picker.
        // Each screen must finish with RESULT_OK in turn.
        shadowOf(groups).receiveResult(membersStart.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        shadowOf(picker).receiveResult(groupsStart.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Only the tapped member's number comes back, not the whole group's.
        assertArrayEquals(new String[] {"5552223333"},
                shadowOf(picker).getResultIntent().getStringArrayExtra("numbers"));
    }

    @Test
    public void browseModeOpensTheThreadOfAContactAndSmsToAGroupMember() {
        // view_mode puts the picker in browse mode. Rows have no visible checkbox there, and taps
        // start SENDTO intents instead of returning a result.
        Activity picker = open(new Intent(app, ContactsListActivity.class).putExtra("view_mode", true));
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Bob Example") >= 0);
        assertEquals(android.view.View.GONE, checkOf(list, "Bob Example").getVisibility());
        tap(list, "Bob Example");
        // Browse mode uses plain startActivity, so the intent is read from the plain queue rather
        // than the for-result one.
        Intent sms = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5559876543", sms.getDataString());

        tap(list, app.getString(R.string.group));
        Activity groups = open(shadowOf(picker).getNextStartedActivity());
        ListView groupList = groups.findViewById(R.id.list);
        waitFor(() -> rowOf(groupList, "Family") >= 0);
        tap(groupList, "Family");
        Activity members = open(shadowOf(groups).getNextStartedActivity());
        ListView memberList = members.findViewById(R.id.list);
        waitFor(() -> rowOf(memberList, "Alice Example") >= 0);
        tap(memberList, "Alice Example");
        // The members screen also starts an SMS to the tapped member, addressed with an smsto URI.
        assertEquals("smsto:5551234567", shadowOf(members).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchBoxFiltersAndTheRulerJumpsToTheLetter() {
        // Twenty extra contacts, Zoe 10 to Zoe 29, with numbers 5558880010 to 5558880029, make the
        // list long enough to scroll.
        for (int i = 10; i < 30; i++) {
            HostProviders.addContact(app, "Zoe " + i, "55588800" + i);
        }
        Activity picker = open(new Intent(app, ContactsListActivity.class).putExtra("return_numbers", true));
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Zoe 29") >= 0);
        // Before the jump the list starts at the top.
        assertEquals(0, list.getFirstVisiblePosition());

        com.nordelor.coolsms.ui.RulerView ruler = picker.findViewById(R.id.ruler);
        assertEquals(View.VISIBLE, ruler.getVisibility());
        String letters = ruler.getValues();
        int label = app.getResources().getDimensionPixelSize(R.dimen.ruler_font_size);
        int length = ruler.getHeight() - ruler.getPaddingTop() - ruler.getPaddingBottom();
        // The labels are stacked top to bottom, each label high, with any spare space shared
        // evenly as a gap. For example, a length of 500 px, 27 letters and 12 px labels give 27*12
        // = 324 < 500, so the gap is (500-324)/27 = 6.
        int gap = letters.length() * label < length ? (length - letters.length() * label) / letters.length() : 0;
        // Touch point at the middle of the letter's label. With the numbers above and C at index
        // 2, y = paddingTop + 2*(12+6) + 6 = paddingTop + 42.
        float y = ruler.getPaddingTop() + letters.indexOf('C') * (label + gap) + label / 2f;
        // An ACTION_DOWN at x 5 and the computed y, with down and event time 0 and no meta state,
        // is enough for the jump.
        ruler.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        ShadowLooper.idleMainLooper();
        // The jump puts the row under C at the top of the list.
        assertEquals(rowOf(list, "Carol Example"), list.getFirstVisiblePosition());

        picker.findViewById(R.id.search_btn).performClick();
        ((TextView) picker.findViewById(R.id.search_box)).setText("bob");
        ShadowLooper.idleMainLooper();
        // The ruler is hidden while search is open and shown again after search_back.
        assertEquals(View.GONE, ruler.getVisibility());
        assertTrue(rowOf(list, "Bob Example") >= 0);
        // The filter matches names in either case: the lowercase query still finds the contact,
        // and other names drop out.
        assertEquals(-1, rowOf(list, "Alice Example"));
        picker.findViewById(R.id.search_back).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rowOf(list, "Alice Example") >= 0);
        assertEquals(View.VISIBLE, ruler.getVisibility());
    }

    @Test
    public void backCancelsAndLeavesNoSelectionForTheNextPicker() {
        ComposeMessageActivity compose = newMessage();
        com.nordelor.coolsms.ui.ComposeJobsTest.shareItem(compose, 18);
        Activity picker = open(shadowOf(compose).getNextStartedActivityForResult().intent);
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Alice Example") >= 0);
        tap(list, "Alice Example");
        // Both a down and an up event are sent, as a real key press delivers them.
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            picker.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
        }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // Back cancels the picker even though a row was tapped.
        assertTrue(picker.isFinishing());

        com.nordelor.coolsms.ui.ComposeJobsTest.shareItem(compose, 18);
        Activity again = open(shadowOf(compose).getNextStartedActivityForResult().intent);
        ListView list2 = again.findViewById(R.id.list);
        waitFor(() -> rowOf(list2, "Alice Example") >= 0);
        // A fresh picker starts with nothing ticked: the tap in the cancelled picker left no
        // shared selection behind.
        assertTrue(!checkOf(list2, "Alice Example").isChecked());
        // With nothing ticked, the button bar stays hidden.
        assertEquals(View.GONE, again.findViewById(R.id.button_bar_layout).getVisibility());
    }

    @Test
    public void blackListPicksAWholeGroupWithWhitelistedNumbersShownChecked() {
        com.nordelor.coolsms.privatebox.PrivateStore.install();
        // One number goes on the whitelist so the picker can show it as already checked.
        com.nordelor.coolsms.smsinterception.SmsInterceptionManager.getInstance().addWhitelistNumber("5559876543", "Bob");
        Activity black = Robolectric.buildActivity(com.nordelor.coolsms.ui.intercept.InterceptContactListActivity.class,
                new Intent(app, com.nordelor.coolsms.ui.intercept.InterceptContactListActivity.class).putExtra("type", 0))
                .setup().visible().get();
        black.findViewById(R.id.add_button).performClick();
        // The add button opens a list dialog, and the action at position 1 starts the picker for a
        // result.
        ListView actions = ((com.nordelor.coolsms.ui.dialog.CustomListDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult started = shadowOf(black).getNextStartedActivityForResult();
        Activity picker = open(started.intent);
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> rowOf(list, "Bob Example") >= 0);
        // multi select: the numbers of the other list show checked
        assertTrue(checkOf(list, "Bob Example").isChecked());
        assertTrue(!checkOf(list, "Alice Example").isChecked());

        tap(list, app.getString(R.string.group));
        ShadowActivity.IntentForResult groupsStart = shadowOf(picker).getNextStartedActivityForResult();
        Activity groups = open(groupsStart.intent);
        ListView groupList = groups.findViewById(R.id.list);
        waitFor(() -> rowOf(groupList, "Family") >= 0);
        tap(groupList, "Family");
        // In the blacklist's multi-select mode a group row ticks instead of opening the members
        // screen.
        assertTrue(checkOf(groupList, "Family").isChecked());
        groups.findViewById(R.id.submit).performClick();
        shadowOf(picker).receiveResult(groupsStart.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        ShadowLooper.idleMainLooper();
        TextView submit = picker.findViewById(R.id.submit);
        // The label counts the numbers taken from the group: its two members give (2).
        assertEquals(app.getString(R.string.ok) + "(2)", submit.getText().toString());
        submit.performClick();
        String[] numbers = shadowOf(picker).getResultIntent().getStringArrayExtra("numbers");
        java.util.Arrays.sort(numbers);
        assertArrayEquals(new String[] {"5551234567", "5552223333"}, numbers);
        shadowOf(black).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Passing the result back to the intercept list blocks a group member's number.
        assertTrue(com.nordelor.coolsms.privacy.ISecurityAndPrivacy.getInstance().isBlocked("5552223333"));
    }

    @Test
    public void closedPickerAndGroupsScreensLeaveNoListenerOnTheSharedCaches() {
        // The controller is kept so that the screens can be destroyed and their fields read
        // afterwards.
        org.robolectric.android.controller.ActivityController<ContactsListActivity> picker = Robolectric.buildActivity(
                ContactsListActivity.class, new Intent(app, ContactsListActivity.class).putExtra("view_mode", true)).setup();
        ListView list = picker.get().findViewById(R.id.list);
        waitFor(() -> rowOf(list, app.getString(R.string.group)) >= 0);
        tap(list, app.getString(R.string.group));
        org.robolectric.android.controller.ActivityController<GroupsListActivity> groups = Robolectric.buildActivity(
                GroupsListActivity.class, shadowOf(picker.get()).getNextStartedActivity()).setup();
        // The groups screen is destroyed before the picker that started it, so each screen's
        // teardown runs.
        groups.destroy();
        picker.destroy();
        // The listener lists are read by reflection and checked against the listener fields of the
        // destroyed screens.
        java.util.List<?> changeListeners = ReflectionHelpers.getStaticField(Recipient.class, "sChangeListeners");
        assertTrue(!changeListeners.contains(ReflectionHelpers.getField(groups.get(), "dataChangeListener")));
        java.util.List<?> groupListeners = ReflectionHelpers.getField(GroupsDataCache.getInstance(), "listeners");
        assertTrue(!groupListeners.contains(ReflectionHelpers.getField(groups.get(), "groupLoadListener")));
        java.util.List<java.lang.ref.WeakReference<?>> pageListeners =
                ReflectionHelpers.getField(GroupsDataCache2.getInstance(), "listenerRefs");
        // GroupsDataCache2 holds weak references; the check passes when every reference left is
        // cleared, or when none is left.
        assertTrue(pageListeners.stream().allMatch(ref -> ref.get() == null));
    }

    // ---- helpers

    public static ComposeMessageActivity newMessage() {
        // Starts from the launcher's main screen and clicks the new-message button, then builds
        // compose from the intent that click started.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        // Idling lets the main screen finish its posted work before the click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.new_sms).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, next)
                .setup().visible().get();
        ShadowLooper.idleMainLooper();
        return compose;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The class is taken from the intent's component, so the intent must be explicit. An
            // intent without a component fails with a NullPointerException.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // visible attaches the screen to a window, so its views report as shown and take
            // clicks.
            T a = Robolectric.buildActivity(cls, intent).setup().visible().get();
            ShadowLooper.idleMainLooper();
            return a;
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test as an assertion error, so callers need
            // not declare the exception.
            throw new AssertionError(e);
        }
    }

    /** Adapter position of the row whose texts contain text, or -1. */
    public static int rowOf(ListView list, String text) {
        // Each row is built fresh from the adapter, so rows that are off screen are found too. The
        // match is on a substring, and the first matching position wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(row(list, i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    static View row(ListView list, int position) {
        // The null convertView means every call builds a new view from the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static CheckBox checkOf(ListView list, String text) {
        // A text that is not listed gives position -1, which the adapter's getView is then asked
        // for.
        return (CheckBox) row(list, rowOf(list, text)).findViewById(R.id.checkbox);
    }

    public static void tap(ListView list, String text) {
        int pos = rowOf(list, text);
        // On a miss, the failure message lists every visible text of the list to show what was
        // there.
        assertTrue(text + " not listed:\n" + texts(list), pos >= 0);
        // The adapter's item id is passed as the click id, as a real click would pass it.
        list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
        // Idling runs the work the click handlers posted before the caller checks any result.
        ShadowLooper.idleMainLooper();
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Views that are invisible or gone are skipped together with their subtrees. Each visible
        // TextView adds its text and a newline.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                sb.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** The caches load on worker threads: idle the main looper until done. */
    public static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds plus the looper time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle and check count a condition that became true during the last sleep. If it
        // is still false, the test fails with "timed out".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
