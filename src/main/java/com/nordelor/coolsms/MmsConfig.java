/*
 * Holds the messaging limits as fixed defaults and reads the user's switches from the default
 * shared preferences on each call. init must run first. It stores the application context that
 * prefs falls back to when given null, and that getMmsSizeForType and setPrivateBoxEntry always
 * use. It also loads the private-box entry flag and the receipts switch into static fields.
 * Setters write with commit, so the value is on disk before they return.
 */
package com.nordelor.coolsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import java.io.File;
import java.util.Locale;

/**
 * Messaging limits and switches. The constants are the app's defaults; the switches the user can
 * change are read from the default shared preferences under the keys the settings screens use.
 */
public class MmsConfig {

    public static final boolean DEBUG_MODE = false;
    public static boolean debugLogging = false;
    public static boolean enableLogging = false;

    /** SIM ids handed to the vendor send calls: the default one and the one for unicode text. */
    public static final int DEFAULT_SIM_ID = 0;
    public static final int UNICODE_SIM_ID = 1;
    public static int defaultSimId = 0;
    public static int dualSimId = 1;

    /** Encoding passed to calculateLength: one of SmsMessage.ENCODING_*. */
    public static int encodingMode = SmsMessage.ENCODING_UNKNOWN;

    public static boolean autoRetrieve = true;
    public static boolean notifyOnReceive = true;
    public static boolean receiptsEnabled = false;
    public static boolean hasPrivacyLock = false;
    public static int pollInterval = 60 * 1000;

    /** A file whose presence marks a test user; see MmsApp.getUserType. */
    public static String configFilePath = android.os.Environment.getExternalStorageDirectory()
            + File.separator + "CoolSms" + File.separator + "config.ini";

    /**
     * The getters below return these fixed values for every device and caller; none of them comes
     * from preferences.
     */
    private static final String DEFAULT_USER_AGENT = "Android-Mms/2.0";
    private static final String DEFAULT_UA_PROF_HEADER = "x-wap-profile";
    private static final String DEFAULT_MMS_SIZE = "300";
    private static final int MAX_SUBJECT_LENGTH = 40;
    private static final int MAX_RECIPIENTS = 100;
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 480;

    /**
     * The settings screens use these same keys; renaming one loses the value stored under it.
     */
    private static final String KEY_GROUP_MESSAGE = "pref_key_enable_group_message";
    private static final String KEY_PRIVACY_LOCK = "pref_key_privacy_lock_new";
    private static final String KEY_PRIVATE_BOX_LOCK_TYPE = "pref_key_private_box_lock_type";
    private static final String KEY_PRIVATE_BOX_ENTRY = "pref_key_private_box_entry";
    private static final String KEY_SPLIT_MESSAGE = "pref_key_split_message";
    private static final String KEY_UNICODE = "pref_key_unicode_charset";
    private static final String KEY_FOREGROUND = "pref_key_foreground_services";
    private static final String KEY_MMS_SIZE = "pref_key_mms_size2";
    private static final String KEY_GROUP_TIPS = "pref_key_group_tips_shown";
    private static final String KEY_LANGUAGE_TIP = "pref_key_language_tip_shown";
    private static final String KEY_COUNTER = "pref_key_message_counter";
    private static final String KEY_DUAL_SIM_PREFERRED = "pref_key_dual_sim_preferred";
    private static final String KEY_RETRY_SWITCH = "pref_key_retry_switch";
    private static final String KEY_SMS_SPLIT = "pref_key_sms_split_allowed";
    private static final String KEY_RECEIVING_REPORTS = "pref_key_sms_receiving_reports";

    private static Context sContext;
    /**
     * Cached copy of the private-box entry preference; it stays true until init reads the stored
     * value.
     */
    private static boolean sPrivateBoxEntry = true;
    private static boolean sProEnabled = true;

    public static void init(Context context) {
        // The application context outlives any activity passed in, and prefs falls back to it.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences sp = prefs(sContext);
        sPrivateBoxEntry = sp.getBoolean(KEY_PRIVATE_BOX_ENTRY, true);
        // Only these two values are cached; every other switch is read fresh from preferences on
        // each call.
        receiptsEnabled = sp.getBoolean(KEY_RECEIVING_REPORTS, false);
    }

    private static SharedPreferences prefs(Context context) {
        // A null context is replaced by the one from init; before init that one is null too.
        return PreferenceManager.getDefaultSharedPreferences(context != null ? context : sContext);
    }

    public static String getUserAgent() {
        return DEFAULT_USER_AGENT;
    }

    public static String getUaProfHeader() {
        return DEFAULT_UA_PROF_HEADER;
    }

    /**
     * No UA profile URL, custom profile or line-1 template is configured, so callers get null.
     */
    public static String getUaProfUrl() {
        return null;
    }

    public static String getCustomUaProfile() {
        return null;
    }

    public static String getLine1Template() {
        return null;
    }

    public static String getLine1Placeholder() {
        return "##LINE1##";
    }

    public static boolean isDeliveryReportsSupported() {
        return true;
    }

    /** Maximum length of an MMS subject. */
    public static int getCacheEntries() {
        return MAX_SUBJECT_LENGTH;
    }

    public static int getMaxRecipients() {
        return MAX_RECIPIENTS;
    }

    /**
     * The context is not consulted; every caller gets the same fixed limit.
     */
    public static int getMaxImageWidth(Context context) {
        return MAX_IMAGE_WIDTH;
    }

    public static int getMaxImageHeight(Context context) {
        return MAX_IMAGE_HEIGHT;
    }

    /** Default MMS size limit in KB, as the string the size preference stores. */
    public static String getDefaultMmsSize() {
        return DEFAULT_MMS_SIZE;
    }

    /** The MMS size limit in KB the user chose. */
    public static String getMmsSizeSetting(Context context) {
        // Kept as a string, so callers must parse it; a missing key gives "300".
        return prefs(context).getString(KEY_MMS_SIZE, DEFAULT_MMS_SIZE);
    }

    /** A size of 0 KB means no limit: images keep their resolution. */
    public static boolean isUnlimitedSize(Context context) {
        try {
            // Zero or negative counts as unlimited; a value that is not a number counts as
            // limited.
            return Integer.parseInt(getMmsSizeSetting(context)) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Size limit in bytes for an MMS of the given size type (KB). A type of 0 uses the setting. */
    public static long getMmsSizeForType(int mmsType) {
        int kb = mmsType;
        // Zero or negative types fall back to the stored setting, then to 300 KB if it does not
        // parse. For example, type 0 with setting "300" gives 300 * 1024 = 307200 bytes, and a
        // setting of "0" gives 0.
        if (kb <= 0) {
            try {
                kb = Integer.parseInt(getMmsSizeSetting(sContext));
            } catch (NumberFormatException e) {
                kb = Integer.parseInt(DEFAULT_MMS_SIZE);
            }
        }
        // Multiplying by a long keeps large KB values from overflowing int.
        return kb * 1024L;
    }

    public static boolean isGroupMessageEnabled(Context context) {
        return prefs(context).getBoolean(KEY_GROUP_MESSAGE, false);
    }

    public static boolean isPrivacyLockAllowed(Context context) {
        return prefs(context).getBoolean(KEY_PRIVACY_LOCK, false);
    }

    public static int getPrivateBoxLockType(Context context) {
        return prefs(context).getInt(KEY_PRIVATE_BOX_LOCK_TYPE, 0);
    }

    public static void setPrivateBoxLockType(Context context, int type) {
        prefs(context).edit().putInt(KEY_PRIVATE_BOX_LOCK_TYPE, type).commit();
    }

    public static boolean isPrivateBoxEntry() {
        return sPrivateBoxEntry;
    }

    public static void setPrivateBoxEntry(boolean entry) {
        // The in-memory flag changes at once; it is written to preferences only when init has
        // supplied a context.
        sPrivateBoxEntry = entry;
        if (sContext != null) {
            prefs(sContext).edit().putBoolean(KEY_PRIVATE_BOX_ENTRY, entry).commit();
        }
    }

    public static void setProEnabled(boolean enabled) {
        sProEnabled = enabled;
    }

    public static boolean isSplitMessageEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SPLIT_MESSAGE, false);
    }

    public static boolean isUnicodeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_UNICODE, false);
    }

    public static boolean isForegroundServiceEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FOREGROUND, false);
    }

    public static boolean isCounterEnabled(Context context) {
        // Unlike the other switches, the counter defaults to on.
        return prefs(context).getBoolean(KEY_COUNTER, true);
    }

    public static boolean isDualSimPreferred(Context context) {
        return prefs(context).getBoolean(KEY_DUAL_SIM_PREFERRED, false);
    }

    public static boolean isRetrySwitchEnabled(Context context) {
        return prefs(context).getBoolean(KEY_RETRY_SWITCH, false);
    }

    public static boolean isSmsSplitAllowed(Context context) {
        return prefs(context).getBoolean(KEY_SMS_SPLIT, false);
    }

    public static boolean hasShownGroupTips(Context context) {
        return prefs(context).getBoolean(KEY_GROUP_TIPS, false);
    }

    public static void setGroupTipsShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_GROUP_TIPS, shown).commit();
    }

    /** True once, until the tip about the app's language has been shown. */
    public static boolean shouldShowLanguageTip(Context context) {
        SharedPreferences sp = prefs(context);
        // The flag is checked and set in the same call, so the first call returns true and every
        // later one false, even if the tip was never displayed.
        if (sp.getBoolean(KEY_LANGUAGE_TIP, false)) {
            return false;
        }
        sp.edit().putBoolean(KEY_LANGUAGE_TIP, true).commit();
        return true;
    }

    /** Package name of the language pack for the system language. */
    public static String getSystemDefaultLanguage(Context context) {
        Locale locale = Locale.getDefault();
        // For example, a French system locale gives basePackage + ".language.fr"; lower-casing
        // with Locale.US keeps the result free of the device locale's case rules.
        return AppConstants.basePackage + ".language." + locale.getLanguage().toLowerCase(Locale.US);
    }

    /**
     * Same result layout as SmsMessage.calculateLength: {message count, code units used,
     * code units remaining, code unit size}.
     */
    public static int[] calculateLength(CharSequence text, boolean use7bitOnly, int encoding) {
        // Starts from the platform's own split, which may choose 7-bit when the text allows it.
        int[] ret = SmsMessage.calculateLength(text, use7bitOnly);
        // When the caller asks for 16-bit but the platform chose otherwise, the counts are redone
        // for 16-bit: a single part holds 70 chars, and a multipart message holds 67 per part.
        if (encoding == SmsMessage.ENCODING_16BIT && ret[3] != SmsMessage.ENCODING_16BIT) {
            int len = text.length();
            // (len + 66) / 67 is len / 67 rounded up. 150 chars give 216 / 67 = 3 parts, 201 units
            // and 51 remaining; 71 chars give 2 parts and 63 remaining; 70 chars give 1 part and 0
            // remaining.
            int count = len <= 70 ? 1 : (len + 66) / 67;
            int perPart = count == 1 ? 70 : 67;
            // Index 1 counts UTF-16 chars, so a surrogate pair counts as two.
            ret = new int[] { count, len, count * perPart - len, SmsMessage.ENCODING_16BIT };
        }
        return ret;
    }
}
