/*
 * Stand-in for the commerce SDK's AlarmProxy (outside code): the SDK's shared alarm group.
 */
package com.evrotia.commerce.utils;

import android.content.Context;

import com.jb.ga0.commerce.util.CustomAlarm;
import com.jb.ga0.commerce.util.CustomAlarmManager;

public class AlarmProxy {

    private static final String ALARM_NAME = "commerce_sdk_alarm";

    public static CustomAlarm getAlarm(Context context) {
        return CustomAlarmManager.getInstance(context).getAlarm(ALARM_NAME);
    }
}
