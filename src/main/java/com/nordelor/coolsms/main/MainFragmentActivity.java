/*
 * Hosts the conversation list screen. onCreate inflates the data-bound layout and finishes early
 * when the task looks like a duplicate launcher start. Otherwise it applies any theme and records
 * entry statistics from the launching intent, then attaches a ConversationListFragment.
 * mIsLauncher and mIsFinish gate most later lifecycle work, so an instance finished in onCreate
 * skips notification cancelling, syncing and cleanup. mIsBack, set when exit() sends the task to
 * the background, makes onStop prepare the fragment for backgrounding and onStart resume it.
 * intentHandled lets each intent's entrance be logged once per foreground session.
 */
package com.nordelor.coolsms.main;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import com.nordelor.coolsms.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.evrotia.commerce.ftpupdate.FtpUpdateApi;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.component.ComponentActivity;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.data.AvatarCache;
import com.nordelor.coolsms.data.ContactSync;
import com.nordelor.coolsms.databinding.ActivityMainBinding;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.smspopup.SmsPopupActivity;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.transaction.scheduler.SyncScheduler;
import com.nordelor.coolsms.ui.theme.ThemeListener;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.mainscreen.ConversationListFragment;
import com.nordelor.coolsms.ui.preference.CachedPrefStore;
import com.nordelor.coolsms.ui.preference.notification.ReminderReceiver;
import android.support.v4.widget.DrawerLayout;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.PackageUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract host for ConversationListFragment. The FragmentManager drives the fragment's lifecycle;
 * key, dialog, activity-result and context-menu callbacks are forwarded to it by hand. Subclasses must be MainActivity, because
 * onCreate casts this when attaching the fragment.
 */
abstract class MainFragmentActivity extends ComponentActivity implements ThemeListener {
    public static final String TAG = "MainFragmentActivity";

    public static final String MAIN_ACTIVITY_NAME = "com.jb.zerosms.ui.mainscreen.GoSmsMainActivity";

    final public static int FUNCTION_ID_SHOW_UPDATE_DIALOG = 0x2001;
    final public static int FUNCTION_ID_TAB_FOLDER = 0x2002;
    final public static int FUNCTION_ID_TAB_MSG_LIST = 0x2003;

    final public static int TIMER_ACTION_UPLOADLOGER = 0;

    /**
     * Public so other code can schedule work; onDestroy cancels both and nulls them through
     * releaseTimersAndReminder.
     */
    public int mTimerAction = -1;
    public Timer mTimer = null;
    public TimerTask mTimerTask = null;

    /**
     * Stays -1 until onCreate resets it to 0 (VIEW_ID_CONVERSATION_LIST), so an instance finished
     * early in onCreate reports -1 from getCurViewId.
     */
    private int currentViewId = -1;

    public static final int VIEW_ID_CONVERSATION_LIST = 0;
    public static final int VIEW_ID_CONTACTS = 1;
    public static final int VIEW_ID_APPLICATION_CENTER = 2;

    protected ConversationListFragment mainFragment;
    ThemeManager themeManager;

    /**
     * mIsExit makes onDestroy call MmsApp.stop(true); mIsBack is set by exit() and cleared in
     * onResume; mIsLauncher marks an instance finished in onCreate; mIsFinish is only read here,
     * always alongside mIsLauncher.
     */
    public boolean mIsExit = false;
    public boolean mIsBack = false;
    public boolean mIsLauncher = false;
    public boolean mIsFinish = false;

    /**
     * True once the current intent's entrance has been logged; cleared in onStop so the next
     * return to the foreground logs again.
     */
    private boolean intentHandled = false;
    ActivityMainBinding binding = null;

    @Override
    protected void onInitialize() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is added before the early-finish check, so onDestroy can remove it
        // unconditionally.
        themeManager = theme;
        themeManager.addListener(this);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        binding.setThemeManager(themeManager);
        // Returning here leaves mainFragment and hideAdReceiver null; the null checks in the
        // forwarding methods and in onDestroy rely on that.
        if (isLauncherRestart(savedInstanceState)) {
            mIsLauncher = true;
            finish();
            return;
        }
        applyThemeFromIntent(getIntent());
        trackBackgroundEntrance(getIntent());
        // Marks the launching intent as logged, so onStart and onNewIntent do not log it a second
        // time.
        intentHandled = true;
        resetViewState(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        com.nordelor.coolsms.ui.mainscreen.ConversationListFragment frag = ConversationListFragment.newInstance();
        // commitNow attaches the fragment synchronously, so it is already added when
        // setMainActivity and the later forwarded callbacks reach it.
        fragmentManager.beginTransaction().replace(R.id.content_main, frag, "Main").commitNow();
        mainFragment = frag;
        mainFragment.setMainActivity((MainActivity) this);
        // Any Throwable from enabling hardware acceleration is swallowed so that creation still
        // completes.
        try {
            hardwareAcceleratedByWindow();
        } catch (Throwable e) {
        }
        registerHideAdReceiver();
    }

    /**
     * Acts only on the internal apply-theme action, passing the "theme_pkg" extra to the theme
     * manager; any other action leaves the theme unchanged.
     */
    private void applyThemeFromIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            String applyType = intent.getStringExtra("applytype");

            if (!TextUtils.isEmpty(intentAction) && ThemeManager.ACTION_APPLY_THEME_INTERNAL.equals(intentAction)) {
                String pkg = intent.getStringExtra("theme_pkg");
                themeManager.applyTheme(pkg);
            }
        }
    }

    public boolean isAnimation() {
        return false;
    }

    public int getCurViewId() {
        return currentViewId;
    }

    /**
     * 检测是否Activity被Launcher Kill，然后产生了一个新的Task
     */
    @SuppressWarnings("deprecation")
    private boolean isLauncherRestart(Bundle savedInstanceState) {
        // onSaveInstanceState writes "killed" for a live instance, so a bundle carrying it is a
        // genuine recreation and skips the duplicate check.
        if ((savedInstanceState != null && savedInstanceState.getBoolean("killed")) == true) {
            return false;
        }

        ActivityManager actMgr = null;
        try {
            actMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        } catch (Throwable exp) {
        }
        if (actMgr == null) {
            return false;
        }

        List<ActivityManager.RunningTaskInfo> tasks = null;
        try {
            // getRunningTasks is deprecated; a SecurityException or any other failure leaves tasks
            // null, and the method returns false.
            tasks = actMgr.getRunningTasks(1);
        } catch (SecurityException se) {
        } catch (Throwable exp) {
        }

        if (tasks != null) {
            Iterator<ActivityManager.RunningTaskInfo> itr = tasks.iterator();
            if (itr != null && itr.hasNext()) {
                ActivityManager.RunningTaskInfo taskInfo = itr.next();
                if (taskInfo != null) {
                    ComponentName activityInfo = taskInfo.baseActivity;
                    if (activityInfo != null) {
                        String packageName = activityInfo.getPackageName();
                        if (packageName != null) {
                            if (MmsApp.MESSAGING_PACKAGE_NAME.equals(packageName)) {
                                // 判断是不是MAIN入口
                                Intent intent = getIntent();
                                if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
                                    // 判断当前的Activity是不是这个Task的唯一的Activity
                                    if (taskInfo.numActivities > 1) {
                                        return true;
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // On API 11+ only the view hierarchy state is saved, super is not called.
        if (Build.VERSION.SDK_INT >= 11) {
            Window win = getWindow();
            if (win != null) {
                outState.putBundle("android:viewHierarchyState", win.saveHierarchyState());
            }
        } else {
            super.onSaveInstanceState(outState);
        }
        // Instances finished in onCreate never write the flag.
        if (!mIsLauncher && !mIsFinish) {
            outState.putBoolean("killed", true);
        }
    }

    @Override
    protected void onStart() {
        long begin = 0;
        long end = 0;
        if (Loger.isD()) {
            begin = System.currentTimeMillis();
        }
        // Runs before super.onStart so the fragment is prepared for returning from the background
        // before it starts.
        resumeFromBackground();
        super.onStart();

        // Close popup notification.
        SmsPopupActivity.closePopupActivity();
        sendBroadcast(new Intent());
        if (!mIsLauncher && !mIsFinish) {
            cancelMessageNotification();
            try {
                if (SyncScheduler.isSyncing()) {
                    long curTime = System.currentTimeMillis();
                    long lastSyncTime = SyncScheduler.getLastSyncTime();
                    // 当最后一条同步启动到现在已经超过10秒就从新启动同步
                    if (Math.abs(curTime - lastSyncTime) > 10 * 1000) {
                        SyncScheduler.triggerSync();
                    }
                }
            } catch (Throwable exp) {
            }

            if (Loger.isD()) {
                end = System.currentTimeMillis();
                Loger.i("Time", "GOSmsMainActivity onStop takes time: " + (end - begin));
            }
        }
    }

    @Override
    protected void onResume() {
        if (Loger.isD()) {
            Loger.i("dev", "GoSmsMainActivity onResume: " + this.hashCode());
        }
        if (Loger.isD()) {
            long begin = System.currentTimeMillis();

            begin = System.currentTimeMillis();
        }
        super.onResume();
        if (!mIsLauncher && !mIsFinish) {
            // The activity is visible again, so the background marker is cleared until the next
            // exit().
            mIsBack = false;
            // The in-app update's dialog, once MmsApp's update SDK has downloaded a newer version.
            FtpUpdateApi.showToUser(this, null);
        }
    }


    @Override
    public boolean onSearchRequested() {
        // Starts a local search with no initial query and no app data, and reports the request as
        // consumed.
        startSearch(null, false, null, false);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The fragment's return value is ignored; the result always comes from super.
        if (mainFragment != null) {
            mainFragment.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mainFragment != null) {
            mainFragment.onConfigurationChanged(newConfig);

        }
        if (!mIsLauncher && mIsFinish) {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The fragment gets the first chance to build the dialog; a null result falls back to the
        // framework.
        if (mainFragment != null) {
            dialog = mainFragment.createDialog(id);
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Loger.isD()) {
            Loger.i("dev", "GoSmsMainActivity onNewIntent: " + this.hashCode());
        }
        super.onNewIntent(intent);
        // A "restart" extra finishes this instance and starts the package's launch intent; the
        // rest of this method still runs on the finishing instance.
        if (intent.getBooleanExtra("restart", false)) {
            finish();
            startActivity(getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName()));
        }
        // Logs the entrance only when nothing has been logged yet in this foreground session.
        if (!intentHandled) {
            trackBackgroundEntrance(intent);
        }
        intentHandled = true;
        if (!mIsLauncher && !mIsFinish) {
            applyThemeFromIntent(intent);
            if (mainFragment != null) {
                mainFragment.handleNewIntent(intent);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsLauncher && mIsFinish) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If Back moved the task to the background, the fragment is prepared for backgrounding,
        // the theme version is bumped and package data refreshed; the avatar cache is cleared on
        // every stop, and tablets also sync contacts.
        if (!mIsLauncher && !mIsFinish) {
            if (mIsBack) {
                stopMainFragment();
                themeManager.incrementVersion();
                PackageUtil.refresh();
            }
            AvatarCache.clearCache();
            if (DeviceUtils.isTablet()) {
                ContactSync.getInstance(0).sync();
            }
            // Re-arms entrance logging for the next return through onStart or onNewIntent.
            intentHandled = false;
        }

    }

    @Override
    protected void onDestroy() {
        if (Loger.isD()) {
            Loger.i("dev", "GoSmsMainActivity onDestory: " + this.hashCode());
        }

        super.onDestroy();
        themeManager.removeListener(this);
        // Null when onCreate finished early, because registration happens only after the fragment
        // is attached.
        if (hideAdReceiver != null) {
            unregisterReceiver(hideAdReceiver);
        }
        if (!mIsLauncher && !mIsFinish) {
            releaseTimersAndReminder();
            if (mIsExit) {
                // Stops the app only when mIsExit was set beforehand.
                MmsApp.stop(true);
            }
        }
    }

    /**
     * 重置选项卡序号
     */
    private void resetViewState(Bundle savedInstanceState) {
        // The bundle is ignored, so the view id is always reset to 0, even on recreation.
        resetCurViewId();
    }

    /**
     * 重置选项卡序号
     */
    private void resetCurViewId() {
        currentViewId = 0;
    }

    /**
     * 清除消息 notification
     */
    private void cancelMessageNotification() {
        // 取消通知栏信息
        MessagingNotification.cancelNotification(getApplicationContext(), 239);
    }

    public View getView(int viewType, boolean checked) {
        return null;
    }

    public void setCurView(int viewId, boolean isFromDrawer) {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The fragment sees the key first; if it consumes the event, the framework never sees it.
        boolean isHandled = false;
        if (mainFragment != null) {
            isHandled = mainFragment.handleKeyUp(keyCode, event);
        }

        if (isHandled) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (mainFragment != null) {
            isHandled = mainFragment.handleKeyDown(keyCode, event);
        }

        if (isHandled) {
            return true;
        }

        // Back first closes an open drawer, then tries exit(); when neither applies, super handles
        // the key and the default Back behaviour finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Close the navigation drawer first if it is open.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            isHandled = false;
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                isHandled = true;
            }

            if (isHandled) {
                return true;
            } else if (exit()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回按键是否退出软件 return: boolen 是否退出软件
     */
    public boolean exit() {
        // Acts only while MmsConfig.enableLogging is true; otherwise it returns false and
        // onKeyDown falls through to super.
        if (MmsConfig.enableLogging) {
            // Set before moving the task, so the following onStop and onStart take the background
            // and resume paths, even when the activity finishes instead.
            mIsBack = true;

            boolean isMoveTaskToBack = false;
            try {
                // moveTaskToBack keeps the activity alive in the background; a false result or an
                // exception falls back to finish(). Either way the key counts as handled.
                isMoveTaskToBack = moveTaskToBack(true);

                if (isMoveTaskToBack) {
                    if (Loger.isD()) {
                        Loger.i(TAG, "moveTaskToBack");
                    }

                } else {
                    if (Loger.isD()) {
                        Loger.i(TAG, "moveTaskToBack return false");
                    }
                    finish();
                }
            } catch (Throwable ex) {
                Loger.i(TAG, "moveTaskToBack failed");
                finish();
            }

            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment receives every result, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (mainFragment != null) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void releaseTimersAndReminder() {
        // Calls ReminderReceiver.scheduleReminder with fixed arguments whenever a live instance is
        // destroyed.
        ReminderReceiver.scheduleReminder(getApplicationContext(), 0, true);

        // Each reference is cancelled and then nulled, so a second call does nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }


    private void stopMainFragment() {

        if (mainFragment != null) {
            mainFragment.processBeforeBackSync();
        }
    }

    private void resumeFromBackground() {
        // Acts only after exit() has set mIsBack. The fragment resumes its sync first, then the
        // current intent's entrance is logged if onStop cleared the marker.
        if (MmsConfig.enableLogging) {
            if (mIsBack) {
                if (mainFragment != null) {
                    mainFragment.processBeforeInSync();
                }
                if (!intentHandled) {
                    trackBackgroundEntrance(getIntent());
                }
                intentHandled = true;
            }
        }
    }

    /**
     * Traced cases: entrance 2 with info "x" logs (2, "x"); entrance 2 without info logs nothing;
     * entrance 5 logs (5, null); a missing extra on an ACTION_MAIN intent logs (3, null); a
     * missing extra on any other action logs nothing.
     */
    private void trackBackgroundEntrance(Intent intent) {
        if (intent != null) {
            int entrance = intent.getIntExtra("bgdatapro_entrance", 0);
            if (entrance != 0) {
                if (entrance == 2) {
                    String entranceInfo = intent.getStringExtra("bgdatapro_info");
                    if (entranceInfo != null) {
                        StatisticsUploader.logEntrance("g002", entrance, entranceInfo);
                    }
                } else {
                    StatisticsUploader.logEntrance("g002", entrance, null);
                }
            } else {
                if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                    StatisticsUploader.logEntrance("g002", 3, null);
                }
            }
        }
    }

    @Override
    public void onThemeChanged(String themeName) {
        // The preference cache is cleared on the calling thread, while the skin change is posted
        // to the UI thread for the fragment's views.
        CachedPrefStore.getInstance().clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mainFragment != null) {
                    mainFragment.changeSkin(themeName);
                }
            }
        });
    }

    private BroadcastReceiver hideAdReceiver;

    /**
     * On the hide-ad action, the UI thread checks the yearly SVIP query, and only if it succeeds
     * does the fragment release its engine; the receiver is unregistered in onDestroy.
     */
    private void registerHideAdReceiver() {
        hideAdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.nordelor.sms.hidead.action".equals(action)) {
                    //判断是否是SVIP
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (SvipUtils.querySvip(MmsApp.getMmsApp(), "com.nordelor.sms.svip.yearly")) {
                                if (mainFragment != null) {
                                    mainFragment.releaseEngine();
                                }
                            }
                        }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nordelor.sms.hidead.action");
        registerReceiver(hideAdReceiver, filter);
    }

}
