package com.nordelor.coolsms.privatebox;

/**
 * Test setup for the private box (its store is the manifest's PrivateMessageProvider): fresh box,
 * private-contact, black-list, interception and thread-cache singletons (on a device the process
 * starts anew, here they outlive a test); view texts, preference taps and waits.
 */
public final class PrivateStore {
    private PrivateStore() {
    }

    public static void install() {
        try {
            setStatic(com.nordelor.coolsms.tag.MessageBoxEng.class, "instance");
            setStatic(com.nordelor.coolsms.tag.DBHandler.class, "looper");
            setStatic(com.nordelor.coolsms.privacy.ISecurityAndPrivacy.class, "instance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SelectionStore.unlocked = false;
        // Screens of earlier tests stay registered for refreshes; they are gone on a device.
        com.nordelor.coolsms.util.ContactRefresher.reset(0);
        com.nordelor.coolsms.util.ContactRefresher.reset(1);
        // Thread and address ids start again in each test's stores; cached threads and addresses of
        // earlier tests would stand in for them.
        com.nordelor.coolsms.data.Conversation.clearCache();
        com.nordelor.coolsms.data.ContactSync.getInstance(0).sync();
        com.nordelor.coolsms.data.ContactSync.getInstance(1).sync();
        PrivateBoxChecker.clearContacts();
        com.nordelor.coolsms.smsinterception.SmsInterceptionManager.initialize(
                org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> cls, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(android.view.View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(android.view.View view, StringBuilder sb) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Taps the row of the preference with this key and returns what it started. */
    public static android.content.Intent tapPreference(android.preference.PreferenceActivity screen, String key) {
        android.widget.ListView list = screen.getListView();
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** Waits (the box engine writes on its own thread) until done holds, running the main looper. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        if (!done.call()) {
            throw new AssertionError("condition not reached");
        }
    }
}
