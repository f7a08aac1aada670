/*
 * Answers questions about this app's package and about others, and starts activities for calls,
 * links and vCard contacts. Version strings are built from this package's PackageInfo, falling
 * back to 0 or "" when it cannot be read. Installed checks ask PackageManager once per package
 * name and keep the answer in sInstalled until recordPackage drops that name or refresh drops all,
 * so package changes should be reported before asking again. Intent launches share start(), which
 * adds a new-task flag for non-Activity contexts and logs rather than throws when nothing handles
 * the intent.
 */
package com.nordelor.coolsms.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.contact.ContactDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Package, version and intent helpers: installed-package checks, version strings for the
 * statistics, calls, clipboard and the contact card screens.
 */
public class PackageUtil {

    private static final String TAG = "PackageUtil";
    private static final String PREF_INSTALL_ID = "pref_key_install_id";
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /** Installed-or-not answers, cleared by refresh(). */
    private static final Map<String, Boolean> sInstalled = new HashMap<String, Boolean>();
    /** The package that was last installed, replaced or removed. */
    private static String sLastChangedPackage;

    private static Context app() {
        return AppBaseApplication.getInstance();
    }

    /**
     * Any failure, not only a missing package, yields null; every caller turns null into 0 or an
     * empty string.
     */
    private static PackageInfo selfInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = selfInfo(app());
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersion() {
        PackageInfo info = selfInfo(app());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** Version name and code, as "name(code)". */
    public static String getVersionInfo() {
        // Example: version name "2.1" and code 45 give "2.1(45)"; without package info it is
        // "(0)".
        return getAppVersion() + "(" + getVersionCode() + ")";
    }

    /** Version tag for the statistics: "v" + version name + "_" + channel. */
    public static String getVersionTag(Context context) {
        return "v" + getAppVersion() + "_" + getChannel(context);
    }

    /** Package name and version code, as "package_code". */
    public static String getPackageInfo(Context context) {
        PackageInfo info = selfInfo(context);
        // The code falls back to 0 when the package info cannot be read, giving "<package>_0".
        return context.getPackageName() + "_" + (info == null ? 0 : info.versionCode);
    }

    /** Product id the statistics name this app by. */
    public static String getPid(Context context) {
        return AppConstants.packageName;
    }

    public static String getChannel(Context context) {
        return ChannelConfig.getInstance().getUid(context);
    }

    public static String getChannelId(Context context) {
        return getChannel(context);
    }

    /** An id made on the first call and kept in the preferences. */
    public static String getInstallId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String id = sp.getString(PREF_INSTALL_ID, null);
        // Only the first call creates an id; commit writes synchronously, so a call right after
        // sees it. Clearing the app's data yields a new id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(PREF_INSTALL_ID, id).commit();
        }
        return id;
    }

    /** The advertising id is not available without the ad services; the device id stands for it. */
    public static String getGoogleAdId(Context context) {
        // A null reading becomes an empty string, so callers can concatenate it.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isChinese() {
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    public static int getContactCount() {
        Cursor c = null;
        try {
            // Counts the rows of the contacts table, fetching only their ids; a null cursor or any
            // exception counts as 0, and the cursor is closed in every case.
            c = app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID }, null, null, null);
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            Loger.w(TAG, "getContactCount", e);
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Null or empty names are never looked up or cached.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // The lock is held only around the map, not around the PackageManager call; two threads
        // that miss together both query and then store the same answer.
        synchronized (sInstalled) {
            Boolean known = sInstalled.get(packageName);
            if (known != null) {
                return known.booleanValue();
            }
        }
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        synchronized (sInstalled) {
            // Negative answers are cached too, so a package installed later reads as absent until
            // recordPackage or refresh clears the entry.
            sInstalled.put(packageName, installed);
        }
        return installed;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static boolean checkPackage(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    /** Whether Google Play is installed. */
    public static boolean isPackageReady(Context context) {
        return isAppInstalled(context, GOOGLE_PLAY_PACKAGE);
    }

    /** A theme that is not unpacked yet may come as an installed package of that name. */
    public static boolean loadThemePackage(Context context, String themeName) {
        return isAppInstalled(context, themeName);
    }

    public static void recordPackage(String packageName) {
        // Dropping just this name makes the next isAppInstalled for it ask PackageManager again,
        // while the other cached answers stay.
        sLastChangedPackage = packageName;
        synchronized (sInstalled) {
            sInstalled.remove(packageName);
        }
    }

    public static String getLastChangedPackage() {
        return sLastChangedPackage;
    }

    /** Forgets the installed-package answers, after themes or packages changed. */
    public static void refresh() {
        synchronized (sInstalled) {
            sInstalled.clear();
        }
    }

    /** Sticker packs come as packages too: forget what is known about them. */
    public static void reloadStickers() {
        refresh();
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        // Without an ActivityManager or a process list, the app is reported as not in the
        // foreground.
        if (list == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : list) {
            // Only the first process whose name equals the package name is judged, so a process
            // named like "<package>:remote" never matches.
            if (info.processName != null && info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** SQL selection "column = 'phone'" with the number quoted. */
    public static String buildPhoneSelection(String column, String phone) {
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so column
        // "address" and phone "1'2" give address = '1''2', and null becomes ''. The column name is
        // inserted as given.
        return column + " = " + DatabaseUtils.sqlEscapeString(phone == null ? "" : phone);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a service or application context requires
        // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the launch in its own task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Loger.w(TAG, "no activity for " + intent, e);
        }
    }

    /** Calls the number; without the call permission the dialer opens with it. */
    public static void callNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // Uri.encode keeps characters such as '#' from being read as a URI fragment, so "*21#"
        // reaches the handler whole.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        try {
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (SecurityException e) {
            dialNumber(context, number);
        } catch (ActivityNotFoundException e) {
            Loger.w(TAG, "callNumber", e);
        }
    }

    public static void dialNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public static void dial(Context context, String number) {
        dialNumber(context, number);
    }

    public static void openUrl(Context context, String url) {
        // Empty URLs are ignored; any other string is parsed as it is, so a URL without a scheme
        // may find no handler and only be logged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Nothing is copied or shown when the clipboard service is missing or text is null; on
        // success the copied text itself is shown as a toast.
        if (cm != null && text != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the card of one contact from a vCard (extras as read by vcard.ui.ContactCard). */
    public static void openContact(Context context, ContactDataItem item, Uri vcardUri, String vcardPath) {
        Intent intent = new Intent();
        // The target class is named by a string, and the extra keys must match what that screen
        // reads.
        intent.setClassName(context, AppConstants.basePackage + ".vcard.ui.ContactCard");
        intent.putExtra("isvcard", true);
        intent.putExtra("vcard_data", item);
        intent.putExtra("vcard_uri", vcardUri);
        intent.putExtra("vcard_path", vcardPath);
        start(context, intent);
    }

    /** Opens the list of the contacts of a vCard (vcard.ui.ContactCardListActivity). */
    public static void openContacts(Context context, List<ContactDataItem> items, Uri vcardUri, String vcardPath) {
        Intent intent = new Intent();
        intent.setClassName(context, AppConstants.basePackage + ".vcard.ui.ContactCardListActivity");
        intent.putExtra("isvcard", true);
        // The list is copied into an ArrayList because putParcelableArrayListExtra accepts only
        // that type; items must not be null.
        intent.putParcelableArrayListExtra("vcard_data_multi", new ArrayList<ContactDataItem>(items));
        intent.putExtra("vcard_uri", vcardUri);
        intent.putExtra("vcard_path", vcardPath);
        start(context, intent);
    }

    /** From the vCard contact list: opens the card of the chosen contact. */
    public static void shareContact(Context context, ContactDataItem item, Uri vcardUri, String vcardPath) {
        // Opens the same single contact card as openContact, with the same extras.
        openContact(context, item, vcardUri, vcardPath);
    }
}
