/*
 * Wakes the screen for incoming-message announcements with a bright screen wake lock that also
 * causes a wakeup, kept in a static field, and releases it once the screen turns off.
 * showNotification screens out private and unannounced messages and calls applyLock. applyLock
 * either takes a 10-second lock (forced, instant-off, fullscreen case) or a lock timed by the
 * default screen-timeout string, in the second case optionally unlocking the keyguard as well.
 * Each acquire makes sure a one-shot screen-off receiver is registered on the application context.
 */
package com.nordelor.coolsms.smspopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.Loger;

public class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock = null;
    private static PowerManager.WakeLock partialWakeLock = null;
    private static BroadcastReceiver screenOffReceiver = null;
    /**
     * Guards only screenOffReceiver; the wake lock field is guarded by the class monitor of the
     * synchronized methods.
     */
    private static Object lock = new Object();

    public static synchronized void applyLock(final Context context,
            boolean force, boolean keepScreenOn, boolean instantOffBehavior,
            boolean fullscreen, boolean hasLockscreenProvider) {
        if (context == null) {
            return;
        }

        // Forced mode acts only when both instantOffBehavior and fullscreen hold; otherwise
        // nothing is acquired and any lock already held stays as it is.
        if (force) {
            if (instantOffBehavior && fullscreen) {
                acquireDefault(context);
            }
        } else {
            applyLockIfNeeded(context, keepScreenOn, instantOffBehavior,
                    hasLockscreenProvider);
        }
    }

    private static void acquireDefault(final Context context) {
        // Releasing first frees the lock held before, since acquire overwrites the static field
        // with a new lock object.
        releaseWakeLock();
        acquire(context, true);
    }

    private static void applyLockIfNeeded(final Context context,
            boolean keepScreenOn, boolean instantOffBehavior,
            boolean hasLockscreenProvider) {

        // With both flags false, no lock is taken at all.
        if (keepScreenOn || instantOffBehavior) {
            releaseWakeLock();
            acquire(context, false);
            if (keepScreenOn) {
                // hasLockscreenProvider arrives as applyScreenLock's decentTimeout parameter, so
                // when it is true exitKeyguardSecurely is skipped.
                applyScreenLock(context, hasLockscreenProvider);
            }
        }
    }

    public static synchronized void acquire(final Context context,
            boolean decentTimeout) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock((
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                ("smspopup.full"));
        wakeLock.setReferenceCounted(false); // a single release frees the lock

        int timeoutMS;
        // Example: a default string of "30" gives 30000 ms; a non-numeric string makes parseInt
        // throw NumberFormatException.
        if (decentTimeout) {
            timeoutMS = 10000;
        } else {
            timeoutMS = Integer
                    .parseInt(context
                            .getString(R.string.pref_entries_value_screen_timeout_num_default)) * 1000;
        }

        // A timed acquire lets the lock lapse after timeoutMS even if no screen-off broadcast
        // arrives.
        wakeLock.acquire((timeoutMS));

        // Registration happens at most once at a time: a receiver already in place is kept.
        registerScreenOffReceiver();
    }

    public static void registerScreenOffReceiver() {
        synchronized (lock) {
            if (screenOffReceiver == null) {

                screenOffReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null && context != null) {
                            String action = intent.getAction();
                            if (action != null
                                    && action
                                            .equals(Intent.ACTION_SCREEN_OFF)) {
                                // Screen off ends the wakeup: the lock is freed and the receiver
                                // removes itself, so the next acquire registers a fresh one.
                                releaseWakeLock();
                                unregisterScreenOffReceiver();
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                MmsApp
                        .getApplication().getApplicationContext()
                        .registerReceiver(screenOffReceiver, filter);
            }
        }
    }

    public static void unregisterScreenOffReceiver() {
        synchronized (lock) {
            if (screenOffReceiver != null) {
                try {
                    MmsApp
                            .getApplication()
                            .getApplicationContext()
                            .unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The field is cleared even if unregistering threw, so a later call can register
                // again.
                screenOffReceiver = null;
            }
        }
    }

    /**
     * Unlocks the screen through the keyguard helper and, unless asked not to,
     * also leaves the keyguard.
     */
    private static synchronized void applyScreenLock(final Context context,
            boolean decentTimeout) {
        KeyguardHelper.unlockScreen(context);
        if (!decentTimeout) {
            KeyguardHelper.exitKeyguardSecurely();
        }
    }

    /**
     * Releases the wakelock, if held.
     */
    public static synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            Loger.v("smspopup", "**Wakelock released");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A new message was announced (status bar and/or popup): the screen is woken for a popup,
     * never for a private-box message.
     */
    public static void showNotification(final Context context, boolean isPrivate, boolean force,
            boolean instantOffBehavior, boolean stateBar, boolean popup) {
        // Private-box messages, and messages shown neither in the status bar nor as a popup, never
        // take a lock.
        if (isPrivate || !(stateBar || popup)) {
            return;
        }
        // popup is passed as keepScreenOn and fullscreen is always false, so a forced call here
        // acquires nothing; an unforced call takes a lock when popup or instantOffBehavior is set.
        applyLock(context, force, popup, instantOffBehavior, false, false);
    }
}
