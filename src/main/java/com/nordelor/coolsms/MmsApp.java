/*
 * Sets up each app process at startup and gives the rest of the program a global handle to the
 * application. attachBaseContext runs first: it installs MultiDex and starts the daemon client
 * with the two process entries built by createDaemonConfigurations. onCreate stores this instance
 * and sets up crash reporting, the AsyncTask executor, the A/B test object and statistics. It then
 * reads the process name from ChannelConfig: the eight numbered sub-processes and the light
 * process do a short setup and return early. Any other process, including the main one, runs the
 * full chain of theme, caches, conversations, notifications, SMS/MMS receivers, version checks and
 * SDKs. Other code reaches the shared instance through the synchronized static getters, and
 * several helpers are created lazily on first request.
 */
package com.nordelor.coolsms;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;

import com.bootstrap.core.Bootstrap;
import com.nordelor.android.mms.util.PduLoaderManager;
import com.nordelor.android.mms.util.ThumbnailManager;
import com.nordelor.coolsms.abtest.ABTest;
import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.application.PersistentProcessReceiver;
import com.nordelor.coolsms.application.PersistentProcessService;
import com.nordelor.coolsms.application.SecondProcessReceiver;
import com.nordelor.coolsms.application.SecondProcessService;
import com.nordelor.coolsms.background.BackgroundTaskManager;
import com.nordelor.coolsms.background.pro.BackgroundStatistics;
import com.nordelor.coolsms.background.pro.StatUploader;
import com.nordelor.coolsms.config.ConfigManager;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.RecentsDataCache;
import com.nordelor.coolsms.data.AvatarCache;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.contact.ContactMerger;
import com.nordelor.coolsms.privatebox.PrivateBoxManager;
import com.nordelor.coolsms.smspopup.DraftStore;
import com.nordelor.coolsms.smspopup.SmsReceiver;
import com.nordelor.coolsms.smspopup.WakeLockHelper;
import com.nordelor.coolsms.transaction.MessagingNotification;
import com.nordelor.coolsms.transaction.PushReceiver;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.chargelocker.ChargeLockerController;
import com.nordelor.coolsms.ui.common.UiInitializer;
import com.nordelor.coolsms.ui.store.material.theme.ThemeManager;
import com.nordelor.coolsms.util.AttributionTracker;
import com.nordelor.coolsms.util.ChannelConfig;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.DownloadStatusManager;
import com.nordelor.coolsms.util.HandlerThreadManager;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.ProcessStartup;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.modules.lang.manager.LangManager;
import com.nordelor.coolsms.modules.lang.core.LangResourceHelper;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.tracking.core.PurchaseTracker;
import com.nordelor.tracking.core.StartupRecorder;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.evrotia.commerce.daemon.DaemonClient;
import com.evrotia.commerce.daemon.DaemonConfigurations;
import com.evrotia.commerce.ftpupdate.FtpUpdateApi;
import com.evrotia.commerce.tokencoin.TokenCoinApi;
import com.evrotia.commerce.tokencoin.manager.ProductInfo;
import com.evrotia.commerce.utils.SystemUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.Executor;

public class MmsApp extends AppBaseApplication {

    public static final String LOG_TAG = "Mms";
    public static final String TIME_TAG = "Time";
    public static final String MESSAGING_PACKAGE_NAME = AppConstants.packageName;

    // Class name of the message compose activity.
    public static final String COMPOSE_MESSAGE_CLASS_NAME = "com.nordelor.sms.ui.ComposeMessageActivity";

    // Setup Wizard
    public static final String SETUP_FIRST_CLASS_NAME = "com.nordelor.sms.ui.setupwizard.SetupWizardFirst";
    public static final String SETUP_SECOND_CLASS_NAME = "com.nordelor.sms.ui.setupwizard.SetupWizardSecond";
    public static final String SETUP_FINAL_CLASS_NAME = "com.nordelor.sms.ui.setupwizard.SetupWizardFinal";

    // Lock confirmation
    public static final String CONFIRM_PWD_CLASS_NAME = "com.nordelor.sms.ui.security.ConfirmLockPassword";
    public static final String CONFIRM_PATTERN_CLASS_NAME = "com.nordelor.sms.ui.security.ConfirmLockPattern";
    public static final String SMSPOPUP_CLASS_NAME = "com.nordelor.sms.smspopup.SmsPopupActivity";

    /**
     * Read only in onTerminate, which flushes it when analytics is enabled; it may be null, and
     * that check allows for it.
     */
    public static com.nordelor.coolsms.analytic.AnalyticsClient mAnalyst;

    /**
     * Assigned as the first step of onCreate, so the static getters return null before then,
     * including during attachBaseContext.
     */
    private static MmsApp instance = null;
    private SearchRecentSuggestions recentSuggestions;
    private TelephonyManager telephonyManager;
    private ThumbnailManager thumbnailManager;
    private PduLoaderManager pduLoaderManager;

    /**
     * Stays null until onCreate creates and initializes it right after super.onCreate.
     */
    private com.nordelor.report.CrashReportInitializer crashReport = null;

    public static final String CRASHREPORT_CLASS_NAME 		= "com.jb.report.CrashReportDialog";

    /**
     * Built on first call with this application as its context, then the same object is returned
     * on later calls.
     */
    public PduLoaderManager getPduLoaderManager() {
        if (pduLoaderManager == null) {
            pduLoaderManager = new PduLoaderManager(this);
        }
        return pduLoaderManager;
    }

    /**
     * Created lazily like getPduLoaderManager: built once on first request and reused afterwards.
     */
    public ThumbnailManager getThumbnailManager() {
        if (thumbnailManager == null) {
            thumbnailManager = new ThumbnailManager(this);
        }
        return thumbnailManager;
    }

    public static final String GO_LAUNCHER_PACKAGE_NAME = "com.gau.go.launcherex";

    public static final String ACTION_HIDE_THEME_ICON = "com.gau.go.sms.action.hide_theme_icon";

    /**
     * Written as 5 * 24 * 60L * 60 * 1000, the product becomes long from 60L on; it equals
     * 432,000,000 ms. The one-day value below is 86,400,000 ms.
     */
    public static final Long FIVE_DAY_MILLISECONDS = 5 * 24 * 60L * 60 * 1000;
    public static final Long ONE_DAY_MILLISECONDS = 24 * 60L * 60 * 1000;

    public static boolean isSmsUpdating = false;
    public static boolean isSmsModified = false;
    public static boolean isGOShareUseFileTransfer = true;

    public HashSet mNumbersHaveMsgSent = new HashSet();
    public int mResentFlag = 0;

    @Override
    public void onCreate() {
        // recordSize holds the time of the previous checkpoint. Each numbered "takes time" log
        // prints the time elapsed since then and resets it. With debug logging off, both timers
        // stay 0 and nothing is printed.
        long recordSize = 0;
        if (Loger.isD()) {
            recordSize = System.currentTimeMillis();
        }
        long start = 0;
        if (Loger.isD()) {
            start = System.currentTimeMillis();
        }
        // Set before super.onCreate so that anything run during base initialization can already
        // reach getMmsApp and getApplication.
        instance = this;
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "1 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        super.onCreate();

        crashReport = new com.nordelor.report.CrashReportInitializer();
        crashReport.initialize(this);

        if (Loger.isD()) {
            Loger.i(TIME_TAG, "2 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }

        // Switched before the later init steps, so AsyncTasks started by them already go through
        // the thread-pool executor when the reflective call succeeds.
        setAsyncTaskDefaultExecutor();

        // Initialize A/B Test
        ABTest.getInstance();

        // 初始化 Statistics
        String uidStr = AppConfig.getUidString();
        // getApplication here returns the instance assigned above, so the virtual IMEI lookup gets
        // a non-null context.
        StatisticsManager.initBasicInfo(ChannelConfig.MAIN_PROCESS, uidStr, SystemUtils.getVirtualIMEI(getApplication()),
                AppConstants.sdkProviderAuthority);
        StatisticsManager statisticsManager = StatisticsManager.getInstance(this);
        // SDK logging follows the same debug switch as the timing logs.
        if (Loger.isD()) {
            statisticsManager.enableLog(true);
        } else {
            statisticsManager.enableLog(false);
        }
        if (Loger.isD()) {
            Loger.i("WeCloudMessage", "goid: " + StatisticsManager.getGOID(this));
            Loger.i(TIME_TAG, "3 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }

        // 判断当前应用程序运行在哪个进程
        String processName = "unknow";
        try {
            ChannelConfig channelConfig = ChannelConfig.getInstance();
            processName = channelConfig.getProcessName();
        } catch (Throwable e) {
        }

        if (Loger.isD()) {
            Loger.i(TIME_TAG, "4 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // 初始化 TokenCoins
        if (ChannelConfig.MAIN_PROCESS.equals(processName) || "unknow".equals(processName)) {
            registerBackgroundTasks();
            AttributionTracker.init();
            TokenCoinApi.getInstance(MmsApp.getMmsApp()).init(ProductInfo.ProductType.CoolSms, PackageUtil.getGoogleAdId(this));
        }

        // The numbered sub-processes get only config, device and language setup, then return. They
        // skip the theme, caches, receivers, version check, Bootstrap and the first-run time,
        // which therefore stays 0 there.
        if (processName != null
                && (processName.equals(ChannelConfig.FIRST_SUB_PROCESS)
                || processName.equals(ChannelConfig.SECOND_SUB_PROCESS)
                || processName.equals(ChannelConfig.THIRD_SUB_PROCESS)
                || processName.equals(ChannelConfig.FOURTH_SUB_PROCESS)
                || processName.equals(ChannelConfig.FIFTH_SUB_PROCESS)
                || processName.equals(ChannelConfig.SIXTH_SUB_PROCESS)
                || processName.equals(ChannelConfig.SEVENTH_SUB_PROCESS)
                || processName.equals(ChannelConfig.EIGHTH_SUB_PROCESS))) {
            ConfigManager.init(this);
            DeviceUtils.init();
            initLanguage();
            Loger.i("MmsApp", "onCreate() finished for curProcess: " + processName);
            return;
        } else if (processName != null
                && processName.equals(ChannelConfig.LIGHT_PROCESS)) {
            DeviceUtils.init();
            initLanguage();
            Loger.i("MmsApp", "onCreate() finished for curProcess: " + processName);
            return;
        }
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "5 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // Theme setup runs before UiInitializer and the caches below.
        ThemeManager.initTheme(this, 2, 0, null);
        DeviceUtils.init();
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "6 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        initLanguage();
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "7 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // Dual-SIM state is initialized only on devices that DualSimUtil reports as dual SIM.
        if (DualSimUtil.isDualSim()) {
            DualSimUtil.getInstance().initialize(this);
        }
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "8 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // Must run before the notification SDK block further down, which passes getFirstRunTime;
        // otherwise that call would see 0.
        recordFirstRunTime();
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "9 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        UiInitializer.init();
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "10 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        MmsConfig.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "11 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        AvatarCache.setTrimEnabled(false);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "12 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        Recipient.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "13 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        ContactRefresher.refresh(0);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "14 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // Any Exception from loading conversations is ignored. ExceptionInInitializerError is an
        // Error, not an Exception, so it needs its own clause; here it triggers a GC request and
        // startup continues.
        try {
            Conversation.loadAll(0);
        } catch (Exception e) {
        } catch (ExceptionInInitializerError e) {
            System.gc();
        }
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "15 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        DownloadStatusManager.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "16 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        ProcessStartup.start(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "17 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        ConfigManager.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "18 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        MessagingNotification.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "19 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // Given the application context rather than this object.
        Conversation.init(getApplicationContext());
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "20 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // 注册广播接收者
        if (!SmsCompat.isSmsCompatEnabled()) {
            registerSmsReceivers();
        }
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "21 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        ContactCacheManager2.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "22 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        RecentsDataCache.init(this);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "23 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }
        // Compares the stored version code with the current one and runs the upgrade or downgrade
        // handling before the service starts.
        checkAppVersion();
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "24 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }

        if (Loger.isD()) {
            Loger.i(TIME_TAG, "25 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }

        // 服务线程启动
        Intent svr1 = new Intent(getApplicationContext(), ApplicationThreadService.class);
        svr1.setAction(ApplicationThreadService.MMS_THREAD_START_ACTION);
        ApplicationThreadService.beginStartingService(this, svr1);
        if (Loger.isD()) {
            Loger.i(TIME_TAG, "26 takes time: " + (System.currentTimeMillis() - recordSize));
            recordSize = System.currentTimeMillis();
        }

        // 初始化购买跟踪上报
        if (!SvipUtils.querySvip(this, "com.nordelor.sms.svip.yearly")) {
            PurchaseTracker.init(this);
        } else {
            PurchaseTracker.trackSvip(this);
        }

        if (Loger.isD()) {
            Loger.i(TIME_TAG, "MmsApp onCreate takes time: " + (System.currentTimeMillis() - start));
            Loger.i("dana", "density: " + getResources().getDisplayMetrics().density);
        }

        // This block shares the gate used for the token coin init, so sub-processes never reach
        // it, and a null process name skips it too.
        if (ChannelConfig.MAIN_PROCESS.equals(processName) || "unknow".equals(processName)) {
            ChargeLockerController.getInstance(getApplicationContext()).initSDK();
            // The in-app update: checks the version server and downloads a newer APK; the main
            // screen shows it (FtpUpdateApi.showToUser).
            FtpUpdateApi.init(this, AppConfig.getUid(), null);
            // The notification ad SDK, for users without the yearly subscription (BuyChannelUtil
            // reports its buy channel under the same gate), with the charge locker's product data.
            if (!SvipUtils.querySvip(this, "com.nordelor.sms.svip.yearly")) {
                com.syvato.notification.sdk.NotificationSdk.init(this,
                        com.syvato.notification.config.ProductType.CoolSMS, getFirstRunTime(), null,
                        AppConfig.getUidString(), null,
                        com.nordelor.coolsms.util.BuyChannelUtil.getInstallChannel(this), false);
                com.syvato.notification.sdk.NotificationSdk.start(this);
            }
        }

        // Runs last and only in processes that did not return early above.
        Bootstrap.init(this);
    }

    /**
     * All three getters return the same static instance under different types. They synchronize on
     * the class and return null until onCreate has run.
     */
    public synchronized static Context getApplication() {
        return instance;
    }

    public synchronized static Application getRealApplication() {
        return instance;
    }

    public synchronized static MmsApp getMmsApp() {
        return instance;
    }

    /**
     * Android does not call onTerminate on production devices, so this cleanup runs only in
     * emulated process environments. It merges contacts for index 0, and also for index 1 when the
     * private box is enabled. Then it releases the screen-off receiver and the handler thread,
     * tracks the subscription and flushes analytics.
     */
    @Override
    public void onTerminate() {
        ContactMerger.merge(this, 0);
        PrivateBoxManager pbm = PrivateBoxManager.getInstance();
        if (pbm.isEnabled()) {
            ContactMerger.merge(this, 1);
        }
        WakeLockHelper.unregisterScreenOffReceiver();
        HandlerThreadManager.getInstance().quitHandlerThread();

        PurchaseTracker.trackSvip(this);

        if (ChannelConfig.getInstance().isAnalyticsEnabled() && null != mAnalyst) {
            mAnalyst.flush();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Every process except the light one passes the new configuration to ConfigManager,
        // including a process whose name reads as null. Any Throwable from that call is ignored.
        super.onConfigurationChanged(newConfig);

        String processName = ChannelConfig.getInstance().getProcessName();
        if (processName == null || !ChannelConfig.LIGHT_PROCESS.equals(processName)) {
            try {
                ConfigManager.getInstance().applyConfiguration(newConfig);
            } catch (Throwable e) {
            }
        }
    }
    /**
     * The telephony service is looked up once from the application context and cached for later
     * calls.
     */
    public TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    public SearchRecentSuggestions getRecentSuggestions() {
        return recentSuggestions;
    }

    public com.nordelor.report.CrashReportInitializer getCrashReport() {
        return crashReport;
    }

    /**
     * Every call wraps the base Resources with LangResourceHelper, so each resource lookup through
     * the application, such as the density log in onCreate, goes through that wrapper.
     */
    @Override
    public Resources getResources() {
        Resources original = super.getResources();
        return LangResourceHelper.wrap(original);
    }

    /**
     * Called on every startup path, including the sub-process and light-process returns, and
     * always with the application context.
     */
    private void initLanguage() {
        LangManager.init(this.getApplicationContext());
    }

    /**
     * Stays 0 until recordFirstRunTime succeeds. It remains 0 in processes that return early and
     * when the stored value cannot be read.
     */
    private long firstRunTime = 0;

    /**
     * On the first launch the preference still holds the "NotSetYet" default, so the current time
     * is stored as a decimal string and committed. On later launches StartupRecorder.record runs
     * and the stored string is parsed; for example, "1500" gives firstRunTime 1500. A parse or
     * preference failure is swallowed and leaves 0.
     */
    private void recordFirstRunTime() {
        try {
            CustomPreference cPreference = CustomPreference.getInstance(this);
            String stringFirstRunTime = cPreference.getString("pref_key_first_run_mili_sec", "NotSetYet");

            if (stringFirstRunTime.equals("NotSetYet")) {
                firstRunTime = System.currentTimeMillis();
                cPreference.putString("pref_key_first_run_mili_sec", new Long(firstRunTime).toString());
                cPreference.commit(this);
            } else {
                StartupRecorder.record();
                firstRunTime = Long.parseLong(stringFirstRunTime);
            }
        } catch (Exception e) {
        }
    }

    public long getFirstRunTime() {
        return firstRunTime;
    }

    private void registerSmsReceivers() {
        // Both SMS filters use the highest priority and require the sender to hold BROADCAST_SMS.
        // They share one receiver, so SMS_RECEIVED and GSM_SMS_RECEIVED are handled by the same
        // code.
        IntentFilter sms = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        sms.setPriority(Integer.MAX_VALUE);
        sms.addCategory(Intent.CATEGORY_DEFAULT);

        BroadcastReceiver smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Marks the static SmsReceiver flag as taken over on the first SMS broadcast;
                // later broadcasts find it already set. The intent then goes to
                // DraftStore.handleReceive together with this receiver.
                if (!SmsReceiver.isTakenOver) {
                    SmsReceiver.isTakenOver = true;
                }

                DraftStore.handleReceive(context, this, intent);
            }
        };
        registerReceiver(smsReceiver, sms, "android.permission.BROADCAST_SMS", null);

        IntentFilter sms2 = new IntentFilter("android.provider.Telephony.GSM_SMS_RECEIVED");
        sms2.setPriority(Integer.MAX_VALUE);
        sms2.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(smsReceiver, sms2, "android.permission.BROADCAST_SMS", null);

        IntentFilter mms = new IntentFilter("android.provider.Telephony.WAP_PUSH_RECEIVED");
        mms.setPriority(Integer.MAX_VALUE);
        // addDataType declares the checked MalformedMimeTypeException, so the call needs this
        // catch even though the type literal is well formed.
        try {
            mms.addDataType("application/vnd.wap.mms-message");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }

        // The GSM WAP push filter mirrors the one above: highest priority and the same MMS message
        // MIME type.
        IntentFilter mms2 = new IntentFilter("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED");
        mms2.setPriority(Integer.MAX_VALUE);
        try {
            mms2.addDataType("application/vnd.wap.mms-message");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }


        BroadcastReceiver mmsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Sets the PushReceiver flag the same way the SMS receiver does, then hands the
                // MMS push to PushReceiver.handleMms.
                if (!PushReceiver.isTakenOver) {
                    PushReceiver.isTakenOver = true;
                }
                PushReceiver.handleMms(context, this, intent);
            }
        };

        // Both WAP push filters share one receiver and require the sender to hold
        // BROADCAST_WAP_PUSH.
        registerReceiver(mmsReceiver, mms, "android.permission.BROADCAST_WAP_PUSH", null);
        registerReceiver(mmsReceiver, mms2, "android.permission.BROADCAST_WAP_PUSH", null);
    }


    // 返回用户类型：符合条件的用户在配置文件存在时为 1，否则为 0；其他用户为 2
    public int getUserType() {
        if (AppUtil.isEligibleUser(this)) {
            int eligibleUser = 0;
            // The file check runs on every call, so the result follows whether the config file
            // exists right now. For example, an eligible user with the file present gets 1.
            File file = new File(MmsConfig.configFilePath);
            if (file.exists()) {
                eligibleUser = 1;
            }
            return eligibleUser;
        }

        return 2;
    }

    /**
     * Killing its own pid ends this process at once, so any work uploadAll leaves on another
     * thread in this process ends with it.
     */
    public static void stop(boolean forced) {
        if (ChannelConfig.getInstance().isAnalyticsEnabled()) {
            StatUploader.getInstance().uploadAll();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A stored -1 means no version has been recorded yet; the current code is saved and nothing
     * else runs. For example, stored 12 and current 20 sets the update-from-old flag, because 12
     * lies in 9..14, stores 20 and calls handleUpgrade(12, 20). Stored 15 and current 20 skips the
     * flag. Equal codes change nothing. Any Throwable is logged.
     */
    private void checkAppVersion() {
        try {
            int versionCode = AppConfig.getAppVersionCode();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int oldVersionCode = pref.getInt("pref_key_start_check_version", -1);
            if (oldVersionCode < 0) {
                pref.edit().putInt("pref_key_start_check_version", versionCode).commit();
            } else if (oldVersionCode < versionCode) {
                // Only previous version codes 9 through 14 mark the install as updated from an old
                // version.
                if(oldVersionCode > 8 && oldVersionCode < 15) {
                    pref.edit().putBoolean("pref_key_update_from_old", true).commit();
                }
                pref.edit().putInt("pref_key_start_check_version", versionCode).commit();
                handleUpgrade(oldVersionCode, versionCode);
            } else if (oldVersionCode > versionCode) {
                pref.edit().putInt("pref_key_start_check_version", versionCode).commit();
                handleDowngrade(oldVersionCode, versionCode);
            }
        } catch (Throwable e) {
            Loger.e(LOG_TAG, "", e);
        }
    }

    /**
     * After each upgrade, a flag in the common preferences asks for the subject code to be
     * checked; the version pair is logged only in debug builds.
     */
    private void handleUpgrade(int oldVersion, int newVersion) {
        try {
            SharedPreferences pref = SharedPrefsHelper.getCommonPreferences(this);
            pref.edit().putBoolean("pref_key_need_to_check_subject_code", true).commit();
        } catch (Throwable e) {
            Loger.e(LOG_TAG, "", e);
        }
        if (Loger.isD()) {
            Loger.d(LOG_TAG, "App Upgrade from " + oldVersion + " to " + newVersion);
        }
    }

    private void handleDowngrade(int oldVersion, int newVersion) {
        if (Loger.isD()) {
            Loger.d(LOG_TAG, "App Downgrade from " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * Calls AsyncTask's non-public setDefaultExecutor by reflection, so plain execute() calls use
     * THREAD_POOL_EXECUTOR instead of the default executor. If the method is missing or
     * inaccessible, the error is printed and the default stays. The annotation suppresses lint's
     * API-level check for this code.
     */
    @SuppressLint("NewApi")
    private static void setAsyncTaskDefaultExecutor() {
        // AsyncTask 默认使用线程池执行器
        try {
            Method setDefaultExecutor = AsyncTask.class.getDeclaredMethod(
                    "setDefaultExecutor", Executor.class);
            setDefaultExecutor.setAccessible(true);
            setDefaultExecutor.invoke(null, AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the background statistics task with BackgroundTaskManager under a fixed name;
     * onCreate calls this only for the main or unnamed process.
     */
    private static void registerBackgroundTasks() {
        BackgroundTaskManager.getInstance().schedule(
                3,
                "BgDataProStatisticRunnable",
                new BackgroundStatistics.StatisticTask());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run before any class from a secondary dex file is loaded, so it
        // comes before the daemon client calls. This method runs before onCreate, so the static
        // instance is still null here.
        super.attachBaseContext(base);
        MultiDex.install(this);
        try {
            DaemonClient.getInstance().init(createDaemonConfigurations());
            DaemonClient.getInstance().onAttachBaseContext(base);
        } catch (Exception e) {
            // If daemon setup throws, the fallback turns daemon permitting off, and any failure of
            // that fallback is ignored, so startup continues either way.
            try {
                DaemonClient.getInstance().setDaemonPermiiting(this, false);
            } catch (Throwable e1) {

            }
        }
    }

    /**
     * Each entry ties a process name to the service and receiver class used for it: the main
     * process and "com.nordelor.sms:process2". The process name string must match the process declared
     * for those components.
     */
    private DaemonConfigurations createDaemonConfigurations() {
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                ChannelConfig.MAIN_PROCESS,
                PersistentProcessService.class.getCanonicalName(),
                PersistentProcessReceiver.class.getCanonicalName());
        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "com.nordelor.sms:process2",
                SecondProcessService.class.getCanonicalName(),
                SecondProcessReceiver.class.getCanonicalName());
        return new DaemonConfigurations(configuration1, configuration2);
    }
}
