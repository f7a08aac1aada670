package com.nordelor.coolsms.rom;

import android.os.Build;

import java.util.Locale;

/**
 * Tells vendor ROMs apart by the build's display id and fingerprint.
 */
public class RomUtil {

    /** ROMs that store MMS subjects in their own charset (see SubjectCodeChecker). */
    public static final String ROM_CODE = "miui,emui,coloros,flyme,funtouch";

    /** Whether the ROM names one of the comma-separated codes. */
    public static boolean matchRom(String codes) {
        if (codes == null) {
            return false;
        }
        String build = ((Build.DISPLAY == null ? "" : Build.DISPLAY) + " "
                + (Build.FINGERPRINT == null ? "" : Build.FINGERPRINT)).toLowerCase(Locale.US);
        for (String code : codes.split(",")) {
            String c = code.trim().toLowerCase(Locale.US);
            if (c.length() > 0 && build.contains(c)) {
                return true;
            }
        }
        return false;
    }
}
