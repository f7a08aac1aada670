package com.nordelor.coolsms.privatebox;

import android.content.pm.ProviderInfo;

import com.nordelor.coolsms.provider.PrivateMessageProvider;

import org.robolectric.Robolectric;

/**
 * Test setup for the private box: the app's private store provider as the manifest declares it,
 * and fresh box, private-contact, black-list and interception singletons (on a device the process
 * starts anew, here they outlive a test).
 */
public final class PrivateStore {
    private PrivateStore() {
    }

    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = PrivateMessageProvider.SMS_AUTHORITY + ";" + PrivateMessageProvider.MMS_AUTHORITY + ";"
                + PrivateMessageProvider.MMS_SMS_AUTHORITY;
        Robolectric.buildContentProvider(PrivateMessageProvider.class).create(info);
        try {
            setStatic(com.nordelor.coolsms.tag.MessageBoxEng.class, "instance");
            setStatic(com.nordelor.coolsms.tag.DBHandler.class, "looper");
            setStatic(com.nordelor.coolsms.privacy.ISecurityAndPrivacy.class, "instance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SelectionStore.unlocked = false;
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
}
