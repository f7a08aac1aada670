/*
 * Lazily created singleton that decides whether an SVIP sale is running, using values kept in the
 * "pref_server_config" SharedPreferences file. A sale is on when any of three settings holds: a
 * plain on/off switch, a weekly window given as days of the week and times, or an absolute
 * date-time interval. Each check calls getPrefs again instead of using the prefs field, so it
 * reads the file opened in multi-process mode at the moment of the call. Bad or missing values
 * never throw to the caller; each check then answers false.
 */
package com.nordelor.coolsms.wecloudpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.Loger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServerConfig {
    private SharedPreferences prefs;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    private static String CONFIG_HOST = "http://conf.api.example";
    private static String CONFIG_URL = ServerConfig.CONFIG_HOST + "/api/v2/configurations";
    private static String FALLBACK_ID = "1122";
    private static final String[] SVIP_KEYS = new String[] {
            "svip_on_sale", "svip_o_s_weekly", "svip_o_s_interval",
    };
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ServerConfig instance = null;

    private ServerConfig() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        prefs = getPrefs();
    }

    /**
     * synchronized so that two threads calling at once cannot each build an instance.
     */
    public synchronized static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return MmsApp.getApplication().getSharedPreferences("pref_server_config",
                Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    public boolean isSvipOnSale() {
        // Short-circuits: once one check is true, the later checks are not evaluated.
        return isOnSaleSwitchOn() || isWeeklyOnSale() || isIntervalOnSale();
    }

    public boolean isOnSaleSwitchOn() {
        // Only the exact string "1" turns the switch on; a missing key defaults to "0".
        return "1".equals(getPrefs().getString("svip_on_sale", "0"));
    }

    /**
     * Format: startDay,startTime,endDay,endTime
     */
    public boolean isWeeklyOnSale() {
        boolean weeklyIsOnSale = false;
        String weekly = getPrefs().getString("svip_o_s_weekly", null);
        if (!TextUtils.isEmpty(weekly)) {
            String[] s = weekly.split(",");
            if (s != null && s.length == 4) {
                try {
                    int startDay = Integer.valueOf(s[0]);
                    int endDay = Integer.valueOf(s[2]);
                    // Days use Calendar.DAY_OF_WEEK numbering, Sunday 1 to Saturday 7; anything
                    // outside 1..7 is treated as no sale.
                    if (startDay <= 0 || startDay > 7 || endDay <= 0 || endDay > 7) {
                        return false;
                    }
                    Calendar calendar = Calendar.getInstance();
                    Date now = calendar.getTime();
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    // Each configured day is matched on the calendar day after it. For example,
                    // with "2,20:00,3,08:00" this segment is true on Tuesday between 20:00 and
                    // 23:59, and the next one is true on Wednesday between 00:00 and 08:00. No
                    // other hours match, including any days between.
                    if (isConsecutiveDay(startDay, day)) {
                        String time = dateFormat.format(now);
                        Date startTime = dateTimeFormat.parse(time + " " + s[1]);
                        Date endTime = dateTimeFormat.parse(time + " " + "23:59");
                        // Both comparisons are strict, so the exact start minute and 23:59 itself
                        // do not count as on sale.
                        if (endTime.after(now) && startTime.before(now)) {
                            return true;
                        }
                    }
                    if (isConsecutiveDay(endDay, day)) {
                        String time = dateFormat.format(now);
                        Date startTime = dateTimeFormat.parse(time + " " + "00:00");
                        Date endTime = dateTimeFormat.parse(time + " " + s[3]);
                        if (endTime.after(now) && startTime.before(now)) {
                            return true;
                        }
                    }
                } catch (Throwable e) {
                    Loger.e("ServerControlConfig", "", e);
                }
            }
        }
        return weeklyIsOnSale;
    }

    private boolean isConsecutiveDay(int startDay, int day) {
        // True only when startDay is the day just before day, wrapping from Saturday to Sunday.
        // For example, startDay 7 with day 1 gives true, and startDay 1 with day 1 gives false.
        if (day == Calendar.MONDAY && startDay == Calendar.SUNDAY
                || day == Calendar.TUESDAY && startDay == Calendar.MONDAY
                || day == Calendar.WEDNESDAY && startDay == Calendar.TUESDAY
                || day == Calendar.THURSDAY && startDay == Calendar.WEDNESDAY
                || day == Calendar.FRIDAY && startDay == Calendar.THURSDAY
                || day == Calendar.SATURDAY && startDay == Calendar.FRIDAY
                || day == Calendar.SUNDAY && startDay == Calendar.SATURDAY) {
            return true;
        }
        return false;
    }

    public boolean isIntervalOnSale() {
        boolean intervalIsOnSale = false;
        String interval = getPrefs().getString("svip_o_s_interval", null);
        if (!TextUtils.isEmpty(interval)) {
            String[] s = interval.split(",");
            // Expects exactly two "yyyy-MM-dd HH:mm" values, start then end. Any other count of
            // parts means no sale.
            if (s != null && s.length == 2) {
                try {
                    Date now = new Date();
                    Date startTime = dateTimeFormat.parse(s[0]);
                    Date endTime = dateTimeFormat.parse(s[1]);
                    // True only strictly between the two instants. If the end is not after the
                    // start, this is never true.
                    if (endTime.after(now) && startTime.before(now)) {
                        return true;
                    }
                } catch (Throwable e) {
                    Loger.e("ServerControlConfig", "", e);
                }
            }
        }
        return intervalIsOnSale;
    }
}
