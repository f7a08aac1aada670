/*
 * Gathers content URIs and helpers for reading and writing SMS and MMS rows through Android
 * content providers, with every database call routed through SmsMmsDbManager along with a
 * subscription id. Sms turns a received SMS intent into SmsMessage objects. It also inserts
 * message rows and moves rows between numeric type folders, retrying once after a 100 ms pause
 * when the first update throws. Threads resolves a conversation thread id for a recipient set by
 * querying the threadID provider URI, with a reflective call into the platform's Telephony.Threads
 * class as fallback. Mms supplies the address parsing that the thread lookup uses to reduce "Name
 * <address>" recipients to the bare address.
 */
package com.nordelor.android.telephony;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteAbortException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import android.util.Patterns;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smspopup.SmsPopupHelper;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.MessageAddressUtil;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"ConstantConditions"})
public final class Telephony {


    // Marker interface that adds no columns beyond BaseColumns; Threads implements it.
    public interface ThreadColumns extends BaseColumns {
    }

    // Marker interface that adds no columns beyond BaseColumns; Mms and its folder classes
    // implement it.
    public interface TelephonyColumns extends BaseColumns {
    }

    // SMS URIs plus helpers that write the provider's "type", "read", "status", "thread_id" and
    // subscription columns, using type codes 1 to 6 as labelled in moveMessageToFolder.
    public final static class Sms implements BaseColumns, SmsFlags {
        public final static Uri CONTENT_URI = Uri.parse("content://sms");
        /** The status of a queued row that asks for a delivery report, as insertMessage writes it. */
        public static final int TYPE_OUTBOX = FLAG_MODERN;
        /** Status values at or above these mean pending (32) and failed (64). */
        public static final int pendingThreshold = 32;
        public static final int failedThreshold = 64;

        /** Whether the flags carry one of the SMS flag bits. */
        public static boolean hasFlag(int flags) {
            // On SDK 10 and later the mask is 0x20 | 0x40 = 0x60, so flags 0x24 gives true and
            // 0x80 gives false; below SDK 10 the mask is 0x40 | 0x80 = 0xC0.
            return (flags & (FLAG_MODERN | FLAG_LEGACY)) != 0;
        }

        public final static class Inbox implements BaseColumns, SmsFlags {
            public final static Uri CONTENT_URI = Uri.parse("content://sms/inbox");
        }

        public final static class Sent implements BaseColumns, SmsFlags {
            public final static Uri CONTENT_URI = Uri.parse("content://sms/sent");
        }

        public final static class Outbox implements BaseColumns, SmsFlags {
            public final static Uri CONTENT_URI = Uri.parse("content://sms/outbox");
        }

        public final static class Conversations implements BaseColumns, SmsFlags {
            public final static Uri CONTENT_URI = Uri.parse("content://sms/conversations");
        }

        public static final class PduParser {
            /**
             * Get an array of SmsMessage objects from the Intent.
             *
             * @return an array of SmsMessage objects.
             */
            public static final SmsMessage[] getMessagesFromIntent(
                    Intent intent) {
                // The intent must carry a "pdus" extra holding an Object[] whose elements are
                // byte[]; each element is cast to byte[] below.
                Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
                byte[][] pduObjs = new byte[messages.length][];

                for (int i = 0; i < messages.length; i++) {
                    pduObjs[i] = (byte[]) messages[i];
                }
                // Index i of the returned array is the message parsed from element i of the extra,
                // so the order of the received PDUs is kept.
                byte[][] pdus = new byte[pduObjs.length][];
                int pduCount = pdus.length;
                SmsMessage[] msgs = new SmsMessage[pduCount];
                for (int i = 0; i < pduCount; i++) {
                    pdus[i] = pduObjs[i];
                    msgs[i] = SmsMessage.createFromPdu(pdus[i]);
                }
                return msgs;
            }
        }

        /**
         * Builds one row from the arguments and hands it to SmsMmsDbManager.insert with the
         * caller's flag, returning the Uri that call gives back.
         */
        public static Uri insertMessage(Context context, Uri uri,
                                        String recipientId, String body, String subject, Long timestamp,
                                        boolean read, boolean deliveryReport, long threadId, int subId, int flag) {

            ContentValues values = new ContentValues(8);

            values.put("address", recipientId);
            // A null timestamp leaves "date" out of the values, so no date is written from here.
            if (timestamp != null) {
                values.put("date", timestamp);
            }
            // The provider column takes 1 for read and 0 for unread rather than a boolean.
            values.put("read", read ? Integer.valueOf(1) : Integer.valueOf(0));
            values.put("subject", subject);
            values.put("body", body);
            if (deliveryReport) {
                // Writes FLAG_MODERN as the status, which is 0x20 (32) on SDK 10 and later and
                // 0x40 (64) below.
                values.put("status", FLAG_MODERN);
            }
            // -1 means the caller has no thread, so "thread_id" is omitted instead of being
            // written as -1.
            if (threadId != -1L) {
                values.put("thread_id", threadId);
            }
            // The subscription column is written only when DualSimUtil reports support and also
            // supplies a non-null column name.
            if (DualSimUtil.getSubIdColumn()) {
                if (DualSimUtil.getSimColumn().getSubIdColumn() != null) {
                    values.put(DualSimUtil.getSimColumn().getSubIdColumn(), subId);
                }
            }
            return SmsMmsDbManager.insert(context, uri, values, flag);
        }

        /**
         * Sets the row's "type" to the folder code and adjusts "read" to match, returning true
         * only when exactly one row changed.
         */
        public static boolean moveMessageToFolder(Context context,
                                                  Uri uri, int folder, int error, int subId) {
            if (uri == null) {
                return false;
            }

            boolean markAsUnread = false;
            boolean markAsRead = false;
            // Inbox and draft leave "read" untouched, sent and outbox mark the row read, and
            // failed and queued mark it unread.
            switch (folder) {
                case 1: // inbox
                case 3: // draft
                    break;

                case 4: // outbox
                case 2: // sent
                    markAsRead = true;
                    break;

                case 5: // failed
                case 6: // queued
                    markAsUnread = true;
                    break;
                default:
                    // Any code outside 1 to 6 returns false before any database call.
                    return false;
            }

            ContentValues values = new ContentValues(3);

            values.put("type", folder);
            if (markAsUnread) {
                values.put("read", 0);
            } else if (markAsRead) {
                values.put("read", 1);
            }
            int update = 0;
            // If the first update throws any exception, the code waits 100 ms and tries once more.
            // An InterruptedException or SQLiteAbortException from that second attempt is logged
            // and leaves update at 0, and any other exception from it propagates to the caller.
            try {
                update = SmsMmsDbManager.update(context, uri, values, null, null, subId, true);
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                    update = SmsMmsDbManager.update(context, uri, values, null, null, subId, true);
                } catch (InterruptedException exception) {
                    Loger.e("SmsSingleRecipientSender", "moveMessageToFolder InterruptedException");
                } catch (SQLiteAbortException exception) {
                    Loger.e("SmsSingleRecipientSender", "moveMessageToFolder SQLiteAbortException");
                }
            }

            // A count of 0, or of more than one row when the Uri matches several, is logged as a
            // failure.
            if (1 != update) {
                Loger.e(
                        "SmsSingleRecipientSender",
                        "moveMessageToFolder updateCount: " + update);
            }

            return 1 == update;
        }

        /**
         * Changes "type" only for rows whose current type equals fromType, so a row that has
         * already left that folder is not touched. For example, type 2 with fromType 4 sends the
         * clause "type = 4", and a row now holding type 5 gives a count of 0 and a result of
         * false.
         */
        public static boolean setMessageType(Context context, Uri uri, int type, int fromType,
                                             boolean needSetRead, int err, int subId) {
            if (uri == null) {
                return false;
            }

            // Accepts the same type codes 1 to 6 as moveMessageToFolder, and any other value
            // returns false with no update.
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    break;
                default:
                    return false;
            }

            ContentValues values = new ContentValues(3);

            values.put("type", type);
            // needSetRead writes read = 0, which leaves the row unread.
            if (needSetRead) {
                values.put("read", 0);
            }
            int update = 0;
            try {
                // Uses the six-argument update, unlike moveMessageToFolder, which passes an extra
                // true; the retry after an exception follows the same pattern as there.
                update = SmsMmsDbManager.update(context, uri, values, "type = " + fromType, null, subId);
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                    update = SmsMmsDbManager.update(context, uri, values, "type = " + fromType, null, subId);
                } catch (InterruptedException exception) {
                    Loger.e("SmsSingleRecipientSender", "InterruptedException");
                } catch (SQLiteAbortException exception) {
                    Loger.e("SmsSingleRecipientSender", "SQLiteAbortException");
                }
            }
            return 1 == update;
        }

        /**
         * True for outbox 4, sent 2, queued 6 and failed 5, and false for inbox 1, draft 3 and any
         * other value.
         */
        public static boolean isOutgoingType(int type) {
            switch (type) {
                case 4: // outbox
                case 2: // sent
                case 6: // queued
                case 5: // failed
                    return true;
            }
            return false;
        }
    }

    public interface SmsFlags {
        /**
         * On SDK 10 and later FLAG_MODERN is 0x20 (32) and FLAG_LEGACY is 0x40 (64), matching
         * pendingThreshold and failedThreshold. Below SDK 10 they are 0x40 and 0x80.
         */
        public static final int FLAG_MODERN = Build.VERSION.SDK_INT >= 10 ? 0x20 : 0x40;
        public static final int FLAG_LEGACY = Build.VERSION.SDK_INT < 10 ? 0x80 : 0x40;
    }

    // Conversation URIs and thread-id resolution for one or more recipients.
    public static final class Threads implements ThreadColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                MmsSms.CONTENT_URI, "conversations");

        private static final Uri THREAD_ID_URI = Uri
                .parse("content://mms-sms/threadID");

        public static final Uri SMS_CONVERSATIONS_URI = Uri.withAppendedPath(
                Sms.CONTENT_URI, "conversations");

        public static final Uri MMS_CONVERSATIONS_URI = Uri.withAppendedPath(
                Mms.CONTENT_URI, "conversations");

        public static final Uri OBSOLETE_URI = Uri.withAppendedPath(
                CONTENT_URI, "obsolete");

        /**
         * Wraps the single recipient in a new set, so the number rewriting in queryThreadId
         * changes only this local set.
         */
        public static long getOrCreateThreadId(Context context,
                                               String recipient, int subId) {
            HashSet<String> recipients = new HashSet<String>();

            recipients.add(recipient);
            return getOrCreateThreadId(context, recipients, subId);
        }

        /**
         * Calls android.provider.Telephony.Threads.getOrCreateThreadId(Context, Set) by reflection
         * and returns 0 if the class or method is missing or the call throws; subId is not passed
         * on.
         */
        private static long getOrCreateThreadIdLegacy(Context context,
                                                      HashSet recipients, int subId) {
            long threadId = 0L;
            try {
                Class<?> clz = Class.forName("android.provider.Telephony$Threads");
                Method method = clz.getMethod("getOrCreateThreadId",
                        new Class[]{Context.class, Set.class});
                threadId = (Long) method.invoke(null, context, recipients);
            } catch (Exception e) {
            }
            return threadId;
        }


        /**
         * Same reflective pattern for a method named getOrCreateThreadIdV2, again returning 0 on
         * any failure.
         */
        public static long getOrCreateThreadIdV2(Context context,
                                                 HashSet recipients) {
            long threadId = 0L;
            try {
                Class<?> clz = Class.forName("android.provider.Telephony$Threads");
                Method method = clz.getMethod("getOrCreateThreadIdV2",
                        new Class[]{Context.class, Set.class});
                threadId = (Long) method.invoke(null, context, recipients);
            } catch (Exception e) {
            }
            return threadId;

        }

        /**
         * Tries the provider query first. If it throws, including the IllegalArgumentException
         * raised when no row comes back, the reflective fallback runs only for subId 0, and any
         * other subId returns 0.
         */
        public static long getOrCreateThreadId(Context context,
                                               HashSet recipients, int subId) {
            long threadId = 0L;
            try {
                threadId = queryThreadId(context, (Set<String>) recipients, subId);
            } catch (Exception e) {
                if (subId == 0)
                    threadId = getOrCreateThreadIdLegacy(context, recipients, subId);
            }
            if (Loger.isD())
                Loger.d("Telephony", "getOrCreateThreadId recipients=" + recipients + " threadId=" + threadId);
            return threadId;
        }

        /**
         * Builds a threadID query URI with one "recipient" parameter per address and returns the
         * _id from the first row, throwing IllegalArgumentException when no id can be read.
         */
        private static long queryThreadId(Context mContext,
                                                Set<String> recipients, int subId) {
            // Number rewriting applies only to a single recipient, only when the device country
            // code is "cn" and only when the number has a China prefix.
            if (recipients.size() == 1) {
                Iterator<String> it = recipients.iterator();
                if (it != null && it.hasNext()) {
                    String recipient = it.next();
                    if (recipient != null && "cn".equals(DeviceUtils.getCountryCode()) && MessageAddressUtil.hasChinaPrefix(recipient)) {
                        // look up an existing thread for the number first
                        long tId = SmsPopupHelper.getThreadId(mContext, recipient, subId);
                        // A positive id found this way is returned at once, and the provider query
                        // is skipped.
                        if (tId > 0)
                            return tId;
                        String unformatedNumer = MessageAddressUtil.removePrefix(recipient);
                        // When the prefix-free number is 11 characters long, the set's entry is
                        // replaced by "+86" plus those characters, 14 characters in all. This
                        // changes the caller's set, and the new entry is what goes into the query.
                        if (unformatedNumer.length() == 11) {
                            recipients.remove(recipient);
                            recipients.add("+86" + unformatedNumer);
                        }
                    }
                }
            }

            Uri.Builder uriBuilder = THREAD_ID_URI.buildUpon();
            for (String recipient : recipients) {
                if (Mms.isEmailAddress(recipient)) {
                    recipient = Mms.extractAddress(recipient);
                }
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
            Uri uri = uriBuilder.build();
            if (Loger.isD()) {
                Loger.v("Telephony", "getOrCreateThreadId uri: " + uri);
            }
            Cursor cursor = SmsMmsDbManager.query(mContext, uri, ID_PROJECTION,
                    null, null, null, subId);

            // A null cursor gets one retry after 100 ms, and the retry sits in finally so it runs
            // even when the sleep is interrupted.
            if (cursor == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {

                } finally {
                    cursor = SmsMmsDbManager.query(mContext, uri, ID_PROJECTION,
                            null, null, null, subId);
                }
            }
            if (cursor != null) {
                if (Loger.isD()) {
                    Loger.v("Telephony", "getOrCreateThreadId cursor cnt: " + cursor.getCount());
                }
                try {
                    // Column 0 is _id, the only column in ID_PROJECTION; an empty cursor is logged
                    // and falls through to the throw.
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    } else {
                        Loger.e("Telephony",
                                "getOrCreateThreadId returned no rows!");
                    }

                } finally {
                    // The cursor is closed on both paths, including after the early return of the
                    // id.
                    cursor.close();
                }
            }

            Loger.e("Telephony",
                    "getOrCreateThreadId failed with uri " + uri.toString());
            // Reached when both queries return null or the cursor has no rows.
            throw new IllegalArgumentException(
                    "Unable to find or allocate a thread ID.");
        }


        private static final String[] ID_PROJECTION = {BaseColumns._ID};
    }

    // MMS folder and report URIs, plus address helpers that Threads uses to normalise recipients.
    public final static class Mms implements TelephonyColumns {
        public final static class Inbox implements TelephonyColumns {
            public final static Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }

        public final static class Sent implements TelephonyColumns {
            public final static Uri CONTENT_URI = Uri.parse("content://mms/sent");
        }

        public final static class Drafts implements TelephonyColumns {
            public final static Uri CONTENT_URI = Uri.parse("content://mms/drafts");
        }

        public final static class Outbox implements TelephonyColumns {
            public final static Uri CONTENT_URI = Uri.parse("content://mms/outbox");
        }

        public final static class Rate {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "rate");
        }

        public final static class ScrapSpace {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/scrapSpace");
            /**
             * Computed once when ScrapSpace is first loaded, from the external storage directory
             * at that moment.
             */
            public static final String SCRAP_FILE_PATH =
                    Environment.getExternalStorageDirectory().getPath() +
                            "/mms/scrapSpace/.temp.jpg";
        }

        public static final Uri CONTENT_URI = Uri.parse("content://mms");
        public static final Uri REPORT_REQUEST_URI = Uri.withAppendedPath(
                CONTENT_URI, "report-request");
        public static final Uri REPORT_STATUS_URI = Uri.withAppendedPath(
                CONTENT_URI, "report-status");

        /**
         * Matches an optional display name, either quoted or free of <, > and quotes, followed by
         * an address in angle brackets; group 2 is the text between the brackets.
         */
        public static final Pattern NAME_ADDR_EMAIL_PATTERN =
                Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
        /**
         * Captures the text between a pair of double quotes, allowing surrounding whitespace.
         */
        public static final Pattern QUOTED_STRING_PATTERN =
                Pattern.compile("\\s*\"([^\"]*)\"\\s*");


        public static String extractAddress(String address) {
            Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

            return match.matches() ? match.group(2) : address;
        }

        /**
         * Null or empty input gives false. Otherwise any display name is removed first, and the
         * remaining address must fully match Patterns.EMAIL_ADDRESS.
         */
        public static boolean isEmailAddress(String address) {
            if (TextUtils.isEmpty(address)) {
                return false;
            }

            String s = extractAddress(address);
            Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
            return match.matches();
        }

        /**
         * Null or empty input gives false. Otherwise the whole string must match Patterns.PHONE,
         * with no display-name stripping.
         */
        public static boolean isPhoneNumber(String number) {
            if (TextUtils.isEmpty(number)) {
                return false;
            }

            Matcher match = Patterns.PHONE.matcher(number);
            return match.matches();
        }
    }

    // Combined SMS and MMS provider URIs; CONTENT_URI also serves as the base for the Threads and
    // PendingMessages URIs.
    public static final class MmsSms implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/");

        public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");


        public static final Uri MESSAGES_BY_PHONE_URI = Uri.parse("content://mms-sms/messages/byphone");

        public static final Uri UNDELIVERED_URI = Uri.parse("content://mms-sms/undelivered");

        public static final Uri DRAFT_URI = Uri.parse("content://mms-sms/draft");

        public static final Uri LOCKED_URI = Uri.parse("content://mms-sms/locked");

        public static final Uri COMPLETE_CONVERSATIONS_URI =
                Uri.parse("content://mms-sms/complete-conversations");

        public static final Uri SEARCH_URI =
                Uri.parse("content://mms-sms/search");

        public static final class PendingMessages implements BaseColumns {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(
                    MmsSms.CONTENT_URI, "pending");
        }
    }

    public static final class Carriers implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse("content://telephony/carriers");
        /**
         * Refers to the same Uri object as CONTENT_URI.
         */
        public static final Uri DEFAULT_URI = CONTENT_URI;
    }

}
