/*
 * Holds a daily time of day (hour and minute, 1:00 by default) for the private-box backup and
 * turns it into a wake-up alarm. The time is written into a Parcel, marshalled to bytes and
 * attached to a broadcast intent aimed at ScheduleReceiver, so ScheduleService can rebuild the
 * task when the alarm fires. deleteAlarm and addAlarm build the same intent, so calling
 * deleteAlarm first cancels any earlier alarm before addAlarm sets the next one.
 */
package com.nordelor.coolsms.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.privatebox.ContactBackup;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SchedulePrivateBoxTask implements Parcelable {
    private int mHour = 0;
    private int mMinute = 0;

    public SchedulePrivateBoxTask() {
        mHour = 1;
        mMinute = 0;
    }

    /**
     * Parcel reconstructor
     */
    SchedulePrivateBoxTask(Parcel p) {
        mHour = p.readInt();
        mMinute = p.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mHour);
        out.writeInt(mMinute);

    }

    /**
     * Raw Creator used by ScheduleService; createFromParcel and newArray forward to the typed
     * helpers, so callers must cast the result.
     */
    public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
        public SchedulePrivateBoxTask fromParcel(Parcel in) {
            return new SchedulePrivateBoxTask(in);
        }

        public SchedulePrivateBoxTask[] newTaskArray(int size) {
            return new SchedulePrivateBoxTask[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTaskArray(size);
        }
    };

    /**
     * Returns whatever ContactBackup.getBackupStatus reports; the stored hour and minute play no
     * part in it.
     */
    public int backup() {
        return ContactBackup.getBackupStatus();
    }

    /**
     * Rebuilds an intent with the same component and action as addAlarm; PendingIntent matching
     * ignores extras, so this finds the pending alarm whatever time it carried. Any exception is
     * printed and swallowed.
     */
    public void deleteAlarm() {
        try {
            Context context = MmsApp.getApplication().getApplicationContext();
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ScheduleReceiver.class);
            intent.setAction(ScheduleService.ACTION_SCHEDULE_PRIVATE_BOX);

            // The task's time travels with the intent as a marshalled parcel
            Parcel out = Parcel.obtain();
            writeToParcel(out, 0);
            out.setDataPosition(0);
            final byte[] data = out.marshall();
            out.recycle();
            intent.putExtra(ScheduleService.SCHEDULE_DATA, data);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Remove the alarm intent
            am.cancel(sender);
            sender.cancel();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addAlarm() {
        Context context = MmsApp.getApplication().getApplicationContext();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleReceiver.class);
        intent.setAction(ScheduleService.ACTION_SCHEDULE_PRIVATE_BOX);

        // The task's time travels with the intent as a marshalled parcel
        Parcel out = Parcel.obtain();
        writeToParcel(out, 0);
        out.setDataPosition(0);
        final byte[] data = out.marshall();
        out.recycle();
        intent.putExtra(ScheduleService.SCHEDULE_DATA, data);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Next occurrence of mHour:mMinute, today or tomorrow
        Date now = new Date();
        // Cloning keeps today's date while the hour, minute and seconds are replaced; the
        // milliseconds stay those of now.
        Date dt = (Date) now.clone();
        dt.setHours(mHour);
        dt.setMinutes(mMinute);
        dt.setSeconds(0);
        dt.setTime(dt.getTime());

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(dt);
        // Example: at 14:30 with the default 1:00, dt is 01:00 today, which is past, so one day is
        // added and the alarm goes off at 01:00 tomorrow; at 00:30 it stays today.
        if (dt.before(now)) {
            calendar.add(Calendar.DATE, 1);
        }

        // The alarm fires once; ScheduleService sets the next one after running the backup.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }


}
