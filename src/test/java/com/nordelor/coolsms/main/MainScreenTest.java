package com.nordelor.coolsms.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordelor.host.HostProviders;
import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launcher opens the conversation list with the threads of the SMS/MMS provider. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HostSetup.install(context);
    }

    @Test
    public void launcherListsTheProviderThreads() {
        HostProviders.addContact(context, "Alice Example", "5551234567");
        HostProviders.addThread(context, "5551234567", "See you at noon");
        HostProviders.addThread(context, "5559876543", "Call me back");

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        String texts = texts(main.getWindow().getDecorView());

        assertTrue(texts, texts.contains("Alice Example"));
        assertTrue(texts, texts.contains("See you at noon"));
        assertTrue(texts, texts.contains("5559876543"));
        assertTrue(texts, texts.contains("Call me back"));
    }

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
