/*
 * Resolves a SIM card identifier enum by reflection, turning a constant name into the enum value
 * or into the int from its toInt method.
 */
package com.nordelor.coolsms.sim;

import android.util.Log;

public class SamsungSimCardId {
    public static Class getSimCardIdClass() {
        try {
            return Class.forName("com.android.internal.telephony.RILConstants$SimCardID");
        }
        catch (Throwable e) {
            return null;
        }
    }

    public static Object getSimCardId(String name) {
        try {
            Class<?> clazz = getSimCardIdClass();
            if (clazz != null) {
                return Enum.valueOf((Class) clazz, name);
            }
        } catch (Throwable e) {
            Log.e("SamgSungSimCardID", "", e);
        }
        return null;
    }

    public static int getSimCardIdValue(String name) {
        try {
            Class clazz = getSimCardIdClass();
            if (clazz != null) {
                return (int)(Integer)clazz.getMethod("toInt", new Class[0]).invoke(Enum.valueOf(clazz, name), new Object[0]);
            }
        } catch (Throwable e) {
            Log.e("SamgSungSimCardID", "", e);
        }
        // -99 is what callers get when the class, the constant or toInt is missing, or when any
        // reflective step throws.
        return -99;
    }
}
