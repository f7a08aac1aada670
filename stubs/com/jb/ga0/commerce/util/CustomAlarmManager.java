/*
 * Stand-in for the commerce SDK's CustomAlarmManager (outside code): hands out one CustomAlarm
 * group per name.
 */
package com.jb.ga0.commerce.util;

import android.content.Context;

import java.util.HashMap;

public class CustomAlarmManager {

    private static CustomAlarmManager sInstance;
    private final HashMap<String, CustomAlarm> mAlarms = new HashMap<String, CustomAlarm>();

    private CustomAlarmManager() {
    }

    public static synchronized CustomAlarmManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomAlarmManager();
        }
        return sInstance;
    }

    public synchronized CustomAlarm getAlarm(String name) {
        CustomAlarm alarm = mAlarms.get(name);
        if (alarm == null) {
            alarm = new CustomAlarm(name);
            mAlarms.put(name, alarm);
        }
        return alarm;
    }
}
