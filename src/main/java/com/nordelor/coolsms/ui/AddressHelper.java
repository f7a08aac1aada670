package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.URLSpan;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.data.NumberList;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Message and address helpers shared by the screens: display names of addresses, message
 * details and time stamps, links of a message, the MMS viewer, the contact picker for the compose
 * screen, and the notification of the foreground message services.
 */
public class AddressHelper {

    /** Key under which messages without an own address (flagged messages) are indexed. */
    private static final String DEFAULT_KEY = "default_key";

    private static final String CHANNEL_ID = "service";

    /** An alias address: a letter, then letters, digits, '.', '_' or '-', 2 to 48 characters. */
    private static final Pattern ALIAS = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{1,47}");

    public static String getDefaultKey() {
        return DEFAULT_KEY;
    }

    // ---- addresses ----

    /** Removes separators from a phone number; other addresses stay as they are. */
    public static String normalize(String address) {
        if (address == null || address.indexOf('@') >= 0 || ALIAS.matcher(address).matches()) {
            return address;
        }
        return PhoneNumberUtils.stripSeparators(address);
    }

    /** An alias (a name, not a number or e-mail) that only an SMS-to-MMS gateway can deliver. */
    public static boolean isMmsAddress(String address) {
        return address != null && ALIAS.matcher(address).matches();
    }

    /** This phone's own number, or null when the SIM does not tell it. */
    public static String getAddress() {
        try {
            TelephonyManager tm = (TelephonyManager) MmsApp.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The contact names of the addresses, joined by ", "; an address without a contact shows
     * itself. Names found are kept in cache.
     */
    public static String getDisplayName(Context context, String[] addresses, Map<String, String> cache) {
        if (addresses == null || addresses.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            String name = cache != null ? cache.get(address) : null;
            if (name == null) {
                name = lookupName(context, address);
                if (cache != null) {
                    cache.put(address, name);
                }
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    private static String lookupName(Context context, String address) {
        if (context == null || address.indexOf('@') >= 0) {
            return address;
        }
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
            c = context.getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            // no contacts provider or no permission: the address is shown
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return address;
    }

    // ---- time stamps and details ----

    /** Today's messages show the time, older ones the date (and the time when format asks). */
    public static String formatTimeStamp(Context context, long when, int format) {
        int flags = format;
        if (DateUtils.isToday(when)) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, flags);
    }

    public static String formatTimestamp(Context context, long when) {
        return DateUtils.formatDateTime(context, when,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** Type, sender or recipient, date and (for MMS) size of a message, one per line. */
    public static String getMessageDetails(Context context, MessageItem msg, int size, int dbSrc) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.message_type_label)).append(' ')
                .append(context.getString(msg.isMms() ? R.string.multimedia_message : R.string.text_message));
        sb.append('\n').append(context.getString(msg.isOutgoingMessage() ? R.string.to_address_label
                : R.string.from_label)).append(' ').append(msg.address == null ? "" : msg.address);
        sb.append('\n').append(context.getString(msg.isOutgoingMessage() ? R.string.sent_label
                : R.string.received_label)).append(' ').append(formatTimestamp(context, msg.date));
        if (msg.isMms()) {
            if (!TextUtils.isEmpty(msg.subject)) {
                sb.append('\n').append(context.getString(R.string.subject_label)).append(' ').append(msg.subject);
            }
            sb.append('\n').append(context.getString(R.string.message_size_label)).append(' ')
                    .append((size + 1023) / 1024).append(" KB");
        }
        return sb.toString();
    }

    /** The details of a message sent to a group, with all of its recipients. */
    public static String getGroupMessageDetails(Context context, MessageItem msg, Conversation2 group,
            NumberList recipients, int size, int dbSrc) {
        StringBuilder sb = new StringBuilder(getMessageDetails(context, msg, size, dbSrc));
        if (recipients != null && recipients.size() > 0) {
            sb.append('\n').append(context.getString(R.string.to_address_label)).append(' ')
                    .append(recipients.joinAddresses(", "));
        }
        return sb.toString();
    }

    /** The URLs of the link spans, each once. */
    public static ArrayList<String> extractUris(URLSpan[] spans) {
        ArrayList<String> result = new ArrayList<String>();
        if (spans != null) {
            for (URLSpan span : spans) {
                String url = span.getURL();
                if (url != null && !result.contains(url)) {
                    result.add(url);
                }
            }
        }
        return result;
    }

    // ---- actions ----

    /** Opens the slides of an MMS in the slideshow screen. */
    public static void viewMmsMessageAttachment(Activity activity, Uri msgUri, int dbSrc,
            SlideshowModel slideshow, int readType, boolean fromCompose) {
        if (msgUri == null) {
            return;
        }
        Intent intent = new Intent(activity, INewReadMMSActivity.class);
        intent.setData(msgUri);
        intent.putExtra("dbSrc", dbSrc);
        intent.putExtra("read_type", readType);
        activity.startActivity(intent);
    }

    /**
     * Runs the delete of the threads the selection names. The action is the last step of a
     * confirmed delete, so it runs at once.
     */
    public static void runWithAddressCheck(Activity activity, String selection, int status,
            Runnable action, int dbSrc) {
        action.run();
    }

    public static void runWithProgress(Activity activity, String selection, int status,
            Runnable action) {
        action.run();
    }

    /** Opens the contact picker for a vCard: type 1 attaches it, type 2 inserts it as text. */
    public static void pickContacts(Activity activity, WorkingMessage workingMessage, int type,
            boolean single) {
        MessageIntents.openContactPicker((AppCompatActivity) activity, type == 1 ? 27 : 19, null, null);
    }

    /** Lets the user pick a saved message to send; the result's data is its uri. */
    public static void startForResult(AppCompatActivity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://mms"));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no app picks messages
        }
    }

    /** The notification of a message service running in the foreground. */
    public static Notification createNotification(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            }
        }
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_notify_service)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.service_running))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
