/*
 * Runs schedule work off the main thread: each start intent is queued to a background
 * HandlerThread and handled one at a time. Callers start it through beginStartingService, which
 * takes a shared partial wake lock first, and each handled message ends in finishStartingService,
 * which releases that lock once the service has stopped. The all-schedules action re-arms the
 * daily private-box alarm when the auto-backup preference is on. The private-box action rebuilds
 * the task from the intent, runs its backup and sets the next alarm; other actions only finish the
 * start.
 */
package com.nordelor.coolsms.schedule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.preference.PreferenceManager;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.coolsmscom.BasicService;

public class ScheduleService extends BasicService {
    private ServiceHandler handler = null;
    private Looper looper = null;

    /**
     * Guards creating, acquiring and releasing the static wake lock, which all start requests
     * share.
     */
    private static final Object LOCK = new Object();
    private static WakeLock wakeLock = null;

    public static final String ACTION_SCHEDULE_SMS = "com.jb.schedule.sms";
    public static final String ACTION_SCHEDULE_BACKUP_SMS = "com.jb.schedule.backup.sms";
    public static final String ACTION_SCHEDULE = "com.jb.schedule.all";
    public static final String ACTION_SCHEDULE_SETTING = "com.jb.schedule.setting";
    public static final String ACTION_SCHEDULE_LOCALBPSMS = AppConstants.checkUpdateUrl + ".localschbpsms";
    public static final String ACTION_SCHEDULE_PRIVATE_BOX = "com.jb.schedule.private.box";
    public static final String SCHEDULE_DATA = "com.jb.schedule.data";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The handler must exist before onStart runs, since onStart only posts to it; its looper
        // runs on a background-priority thread.
        HandlerThread thread = new HandlerThread("ScheduleService",
                Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // startId rides in arg1 so handleMessage can hand it to finishStartingService.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }


    @Override
    public void onDestroy() {
        // Stops the worker thread's looper; messages still queued are not handled.
        looper.quit();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            int serviceId = msg.arg1;
            Intent intent = (Intent)msg.obj;

            if (intent != null) {
                String action = intent.getAction();

                if(action != null) {
                    if(action.equalsIgnoreCase(ACTION_SCHEDULE)) {
                        triggerAutoBackup();
                    } else if(action.equals(ACTION_SCHEDULE_PRIVATE_BOX)) {
                        handlePrivateBox(intent);
                    }
                }
            }

            // NOTE: We MUST not call stopSelf() directly, since we need to
            // make sure the wake lock acquired in beginStartingService is released.
            finishStartingService(ScheduleService.this, serviceId);
        }
    }

    /**
     * The lock is not reference counted, so one release undoes any number of acquires. Starting
     * the service inside the same synchronized block keeps a finish on the worker thread from
     * releasing the lock between the acquire and the start.
     */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (LOCK) {
            if (wakeLock == null) {
                PowerManager pm =
                    (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ScheduleService");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    public static void finishStartingService(Service service, int startId) {
        synchronized (LOCK) {
            if (wakeLock != null) {
                // stopSelfResult returns true only when startId is the latest start, so the lock
                // stays held while newer intents are still queued.
                if (service.stopSelfResult(startId)) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Reverses SchedulePrivateBoxTask's marshalling: the bytes are unmarshalled into a Parcel,
     * rewound and read back as a task. A missing extra does nothing.
     */
    private void handlePrivateBox(Intent intent) {
        byte[] data = intent.getByteArrayExtra(SCHEDULE_DATA);
        if (data != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(data, 0, data.length);
            in.setDataPosition(0);
            SchedulePrivateBoxTask task = (SchedulePrivateBoxTask) SchedulePrivateBoxTask.CREATOR.createFromParcel(in);
            in.recycle();
            // The task is re-armed after the backup because the alarm fires once; deleting first
            // drops any alarm still pending for the same intent.
            task.backup();
            task.deleteAlarm();
            task.addAlarm();
        }
    }

    private void scheduleAutoBackup() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Auto backup counts as on when the preference was never set.
        boolean autoBackup = sharedPreferences.getBoolean("pref_key_privatebox_auto_backup", true);
        if(autoBackup){
            // A new task carries the default 1:00 time.
            SchedulePrivateBoxTask task = new SchedulePrivateBoxTask();
            task.deleteAlarm();
            task.addAlarm();
        }
    }

    private void triggerAutoBackup(){
        scheduleAutoBackup();
    }
}
