/*
 * Checks by reflection whether the platform's Telephony.TextBasedSmsColumns declares the
 * PHONE_TYPE, IS_CDMA_FORMAT and SIM_SLOT constants with their expected lowercase names. Each
 * check returns true only when the field exists, can be read as a static String and equals that
 * name; any failure gives false. hasSimColumns requires DeviceUtils.isSupportedDevice() and then
 * at least one of the three.
 */
package com.nordelor.coolsms.sim;

import com.nordelor.coolsms.util.DeviceUtils;

import java.lang.reflect.Field;

public class SmsColumnChecker {
    
    public static boolean hasPhoneTypeColumn() {
        try {
            Class<?> c = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
            Field f = c.getDeclaredField("PHONE_TYPE");
            String value = (String) f.get(null);
            if ("phone_type".equals(value)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }
    
    public static boolean hasCdmaFormatColumn() {
        try {
            Class<?> c = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
            Field f = c.getDeclaredField("IS_CDMA_FORMAT");
            String value = (String) f.get(null);
            if ("is_cdma_format".equals(value)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }
    
    public static boolean hasSimSlotColumn() {
        try {
            Class<?> c = Class.forName("android.provider.Telephony$TextBasedSmsColumns");
            Field f = c.getDeclaredField("SIM_SLOT");
            String value = (String) f.get(null);
            if ("sim_slot".equals(value)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }
    
    public static boolean hasSimColumns() {
        if (!DeviceUtils.isSupportedDevice()) {
            return false;
        }

        // One matching column is enough; this returns false only when all three checks fail.
        if (!hasPhoneTypeColumn()
                && !hasCdmaFormatColumn()
                && !hasSimSlotColumn()) {
            return false;
        }

        return true;
    }

}
