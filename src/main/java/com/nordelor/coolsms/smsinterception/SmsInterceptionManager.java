/*
 * Holds the SMS interception rules and the store of intercepted messages, backed by
 * SmsInterceptionDbHelper. A process-wide instance loads keywords and whitelisted numbers with
 * their names into memory lists at construction. The add and remove methods keep those lists in
 * step with their tables and notify the registered listener. shouldIntercept decides for each
 * incoming message from the whitelist, a preference for blocking unknown senders, keywords and the
 * privacy blacklist, and fills an InterceptMatch with the reason. saveInterceptedSms then stores
 * the message and may post a notification, and restoreMessages moves intercepted messages back
 * into the system SMS provider on a background thread. Most methods swallow database exceptions
 * and report failure as false, 0 or a null cursor.
 */
package com.nordelor.coolsms.smsinterception;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.data.SmsMmsDbManager;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.smspopup.MessageItem;
import com.nordelor.coolsms.ui.InterceptedSmsItem;
import com.nordelor.coolsms.ui.intercept.SmsInterceptActivity;
import com.nordelor.coolsms.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SmsInterceptionManager
{
    /**
     * Singleton slot. initialize replaces it unconditionally, which reloads the lists from the
     * database.
     */
    private static SmsInterceptionManager self = null;

    private SmsInterceptionDbHelper smsInterceptionDb;

    private Context context;
    private ArrayList interceptedSms = new ArrayList();
    /**
     * In-memory copy of the keyword table, scanned on every shouldIntercept call so that matching
     * needs no query.
     */
    private ArrayList keywords = new ArrayList();
    /**
     * whitelistNumbers and whiteListNames are parallel lists in which index i of each belongs to
     * the same row. removeWhitelistNumber relies on this when it removes the name at the number's
     * position.
     */
    private ArrayList whitelistNumbers = new ArrayList();
    private List whiteListNames = new ArrayList();
    /**
     * Reloaded from shared preferences on every shouldIntercept call, so the field only holds the
     * last value read.
     */
    private boolean blockUnknownNumbers = false;
    
    private KeywordListener keywordListener;
    private WhitelistListener whitelistListener;

    /**
     * volatile because cancelRestore sets it from another thread while the restore worker polls it
     * between messages.
     */
    private volatile boolean cancelled;
    
    private SmsInterceptionManager(Context context)
    {
        // Keeping the application context stops the singleton from holding on to an Activity after
        // that Activity ends.
        this.context = context.getApplicationContext();
        smsInterceptionDb = new SmsInterceptionDbHelper(this.context);

        // Runs on the constructing thread, so the first getInstance call performs database reads
        // there.
        loadFromDatabase();
    }

    public static void initialize(Context context)
    {
        self = new SmsInterceptionManager(context);
    }

    public static SmsInterceptionManager getInstance()
    {
        // Falls back to the application object when initialize was never called.
        if (self == null)
            initialize(MmsApp.getApplication().getApplicationContext());
        return self;
    }

    public void setKeywordListener(KeywordListener listener)
    {
        keywordListener = listener;
    }

    public void clearKeywordListener()
    {
        keywordListener = null;
    }

    public void setWhitelistListener(WhitelistListener listener)
    {
        whitelistListener = listener;
    }

    public void clearWhitelistListener()
    {
        whitelistListener = null;
    }

    private void loadFromDatabase()
    {
        SQLiteDatabase db;
        try
        {
            // A failure here leaves both lists empty instead of aborting construction.
            db = smsInterceptionDb.getReadableDatabase();
            loadKeywords(db);
            loadWhitelist(db);
        } catch (Exception ex)
        {
        }
    }

    private void loadKeywords(SQLiteDatabase db)
    {
        Cursor cursor = null;
        try
        {
            cursor = DatabaseUtil.query(db, SmsInterceptionDbHelper.KEYWORD,
                new String[] { "keyword" }, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                String keyword = cursor.getString(0);
                keywords.add(keyword);
            }
        } catch (Exception ex)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadWhitelist(SQLiteDatabase db)
    {
        Cursor cursor = null;
        try
        {
            // Names are rebuilt alongside the numbers, so each row adds one entry to both lists at
            // the same index.
            whiteListNames = new ArrayList<String>();
            cursor = DatabaseUtil.query(db, SmsInterceptionDbHelper.WHITELIST, new String[] {
                "number", "data1" }, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                String number = cursor.getString(0);
                String name = cursor.getString(1);
                // A row whose data1 is null or empty gets the placeholder Num, the same default
                // that the table and addWhitelistNumber use.
                if (TextUtils.isEmpty(name)) {
                    name = "Num";
                }
                whitelistNumbers.add(number);
                whiteListNames.add(name);
            }
        } catch (Exception ex)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * This getter and the ones below return the live internal list, not a copy, so callers see
     * later changes and any edit they make alters matching.
     */
    public List getInterceptedSms()
    {
        return interceptedSms;
    }

    public List getKeywords()
    {
        return keywords;
    }

    public List getWhitelistNumbers()
    {
        return whitelistNumbers;
    }
    
    public List getWhitelistNames()
    {
        return whiteListNames;
    }

    public int getUnreadCount()
    {
        Cursor cursor = null;
        int count = 0;
        try
        {
            String where = "read = ?";
            // Selects rows whose read flag is 0 and uses only the cursor's row count, so a single
            // column is projected. Any error yields 0.
            cursor = DatabaseUtil.query(smsInterceptionDb.getReadableDatabase(),
                SmsInterceptionDbHelper.INTERCEPTED_SMS,
                new String[] { "read" }, where, new String[] { String.valueOf(0) }, null, null,
                null);
            count = cursor.getCount();
            return count;
        } catch (Exception ex)
        {
            return 0;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    public void setRead(long id, boolean read)
    {
        SQLiteDatabase db;
        try
        {
            db = smsInterceptionDb.getWritableDatabase();
            ContentValues values = new ContentValues(1);

            // Stored as 1 or 0 to match the read = 0 filter in getUnreadCount.
            values.put("read", (read) ? 1 : 0);

            DatabaseUtil.update(db, SmsInterceptionDbHelper.INTERCEPTED_SMS, values, "_id = ?",
                new String[] { String.valueOf(id) });

        } catch (Exception ex)
        {
        }
    }

    public boolean addKeyword(String keyword)
    {
        // The duplicate check is exact and case-sensitive, so "Win" and "win" can both be stored
        // even though matching ignores case.
        for (int i = 0; i < keywords.size(); ++i)
        {
            if (((String) keywords.get(i)).equals(keyword))
            {
                return false;
            }
        }

        SQLiteDatabase db;
        boolean success = false;
        try
        {
            db = smsInterceptionDb.getWritableDatabase();
            ContentValues values = new ContentValues(1);

            values.put("keyword", keyword);

            long rowId = DatabaseUtil.insert(db, SmsInterceptionDbHelper.KEYWORD,
                "keyword", values);

            // The list and the listener are touched only when the returned row id is not -1, so a
            // failed insert leaves memory unchanged.
            if (rowId != -1)
            {
                keywords.add(keyword);
                if (keywordListener != null)
                    keywordListener.onKeywordChanged(1);
                success = true;
            }
        } catch (Exception ex)
        {
        }

        return success;
    }

    public boolean removeKeyword(String keyword)
    {
        int place = -1;
        for (int i = 0; i < keywords.size(); ++i)
        {
            if (((String) keywords.get(i)).equals(keyword))
            {
                place = i;
                break;
            }
        }

        SQLiteDatabase db;
        boolean success = false;
        try
        {
            // Only a keyword already in memory is deleted. Otherwise false is returned without
            // touching the database.
            if (place != -1)
            {
                db = smsInterceptionDb.getWritableDatabase();
                long rowCount = DatabaseUtil.delete(db, SmsInterceptionDbHelper.KEYWORD, "keyword = ?",
                    new String[] { keyword });

                if (rowCount != 0)
                {
                    // remove(Object) drops the first equal entry, which is the only one because
                    // addKeyword rejects duplicates.
                    keywords.remove(keyword);
                    if (keywordListener != null)
                        keywordListener.onKeywordChanged(1);
                    success = true;
                }
            }
        } catch (Exception ex)
        {
        }

        return success;
    }

    public boolean isWhitelisted(String number)
    {
        // Plain string equality, unlike the phone-number-aware isInWhitelist that shouldIntercept
        // uses. Here "+15551234" and "5551234" count as different numbers.
        for (String whitelistedNumber : (ArrayList<String>) whitelistNumbers)
        {
            if (whitelistedNumber.equals(number))
            {
                return true;
            }
        }

        return false;
    }

    public boolean addWhitelistNumber(String number, String name)
    {
        for (int i = 0; i < whitelistNumbers.size(); ++i)
        {
            if (((String) whitelistNumbers.get(i)).equals(number))
            {
                return false;
            }
        }

        SQLiteDatabase db;
        boolean success = false;
        try
        {
            db = smsInterceptionDb.getWritableDatabase();
            ContentValues values = new ContentValues(1);

            // An empty or null name becomes Num, so this path never adds an empty entry to the
            // names list.
            if (TextUtils.isEmpty(name)) {
                name = "Num";
            }
            values.put("number", number);
            values.put("data1", name);

            long rowId = DatabaseUtil.insert(db, SmsInterceptionDbHelper.WHITELIST,
                "number", values);

            if (rowId != -1)
            {
                whitelistNumbers.add(number);
                whiteListNames.add(name);

                if (whitelistListener != null)
                    whitelistListener.onWhitelistChanged();
                success = true;
            }
        } catch (Exception ex)
        {
        }

        return success;
    }

    public boolean removeWhitelistNumber(String number)
    {
        int place = -1;
        for (int i = 0; i < whitelistNumbers.size(); ++i)
        {
            if (((String) whitelistNumbers.get(i)).equals(number))
            {
                place = i;
                break;
            }
        }

        SQLiteDatabase db;
        boolean success = false;
        try
        {
            if (place != -1)
            {
                db = smsInterceptionDb.getWritableDatabase();
                long rowCount = DatabaseUtil.delete(db, SmsInterceptionDbHelper.WHITELIST,
                    "number = ?", new String[] { number });

                if (rowCount != 0)
                {
                    whitelistNumbers.remove(number);
                    // Removes the name at the number's index. The bounds check keeps a names list
                    // shorter than the numbers list from throwing.
                    if(whiteListNames.size() > 0 && place < whiteListNames.size()) {
                        whiteListNames.remove(place);
                    }

                    if (whitelistListener != null)
                        whitelistListener.onWhitelistChanged();
                    success = true;
                }
            }
        } catch (Exception ex)
        {
        }

        return success;
    }

    public Cursor queryInterceptedSms()
    {
        Cursor cursor = null;
        try
        {
            // Returns the newest rows first by date, or null when the query throws. The caller
            // must close a non-null cursor.
            cursor = DatabaseUtil.query(
                smsInterceptionDb.getReadableDatabase(),
                SmsInterceptionDbHelper.INTERCEPTED_SMS, new String[] { "_id",
                    "address", "body", "date",
                    "read", "type", "sim_id" }, null, null,
                null, null, "date desc");
        } catch (Exception ex)
        {
        }
        return cursor;
    }

    public void removeInterceptedSms(long id)
    {
        try
        {
            SQLiteDatabase db = smsInterceptionDb.getWritableDatabase();
            DatabaseUtil.delete(db, SmsInterceptionDbHelper.INTERCEPTED_SMS,
                "_id = ?", new String[] { String.valueOf(id) });
        } catch (Exception ex)
        {
        }
    }
    
    public void deleteAllInterceptedSms()
    {
        try
        {
            SQLiteDatabase db = smsInterceptionDb.getWritableDatabase();
            // A null where clause and null arguments delete every row of the table.
            DatabaseUtil.delete(db, SmsInterceptionDbHelper.INTERCEPTED_SMS,
                (String) null, (String[]) null);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Filled in by the matchers. type is "keyword" or "blacklist", and value is the matched
     * keyword or the sender address with any @ suffix removed.
     */
    public static class InterceptMatch
    {
        public String type;
        public String value;
    }

    public boolean shouldIntercept(long threadId, String address, String body, InterceptMatch match) //in/out param
    {
        boolean shouldIntercept = false;
        
        if (context == null)
            context = MmsApp.getApplication().getApplicationContext();
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read on each call, so a change to the setting takes effect on the next message.
        blockUnknownNumbers = sharedPrefs.getBoolean("pref_key_my_mode_block_unknow_number", false);
        // A whitelisted sender skips every check below, including the blacklist.
        boolean formContacts = isInWhitelist(address);

        // shouldIntercept is still false at this point, so only the whitelist result decides
        // whether the checks run.
        if (!formContacts && !shouldIntercept)
        {
        	// An address equal to the localized unknown-sender string skips the contact lookup and
        	// goes straight to the keyword check, and the block-unknown preference is not applied
        	// to it.
        	boolean phoneIsUnknow = address != null && address.equalsIgnoreCase(context.getString(R.string.unknown_sender));
        	Recipient recipient = null;
        	if (!phoneIsUnknow) {
	        	if (address!= null) {
	        		recipient = Recipient.getOrCreate(address, true);
	        	}
	        	// A sender that cannot be resolved to a recipient counts as unknown
	        	phoneIsUnknow = recipient == null || recipient.isUnknown();
	        	if (blockUnknownNumbers && phoneIsUnknow) {
	        		return true;
	        	}
        	}
        	// Keywords are only checked for senders that are not known contacts
        	if (phoneIsUnknow) {
	            if (!matchThreadSms(threadId, address, match))
	            {
	                shouldIntercept = checkKeywords(body, match);
	            } else {
	                shouldIntercept = checkKeywords(body, match);
	            }
        	}

            // The blacklist is consulted only when no keyword matched, so a blacklisted sender
            // whose text contains a keyword is reported with type keyword.
            if (!shouldIntercept && matchBlacklist(address, match))
            {
                shouldIntercept = true;
            }
        }
        
        return shouldIntercept;
    }

    private boolean isInWhitelist(String address)
    {
        if(address != null) {
            if (!TextUtils.isEmpty(address) && address.contains("@")) {
                // Everything from the @ on is dropped, so an e-mail style sender such as
                // 12345@host is compared as 12345.
                address = address.substring(0, address.indexOf("@"));
            }
            for (String number : (ArrayList<String>) whitelistNumbers)
            {
                // A number matches either by PhoneNumberUtils.compare, a loose phone-number
                // comparison, or by prefix. A stored 1069 therefore whitelists the sender
                // 10690001.
                if (PhoneNumberUtils.compare(number, address))
                {
                    return true;
                } else if (address.startsWith(number)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean checkKeywords(String body, InterceptMatch match)
    {
        // A null body never matches a keyword.
        return (body == null) ? false : matchKeywords(body, match);
    }

    private boolean matchKeywords(String body, InterceptMatch match) //in/out param
    {
        // Keywords are tried in list order, and the first one that matches is reported in match.
        for (String keyword : (ArrayList<String>) keywords)
        {
            // The keyword is quoted, so regex metacharacters in it match literally. (?i) makes the
            // match case-insensitive, and [\s\S]* lets it span line breaks. For example, keyword
            // "win" matches "You WIN\nnow".
            String regex = "[\\s\\S]*(?i)" + Pattern.quote(keyword) + "[\\s\\S]*";
            if (body.matches(regex))
            {
                if (match != null)
                {
                    match.type = "keyword";
                    match.value = keyword;
                }
                return true;
            }
        }
        return false;
    }

    private boolean matchBlacklist(String address, InterceptMatch match) //in/out param
    {
        if(address != null) {
            // ISecurityAndPrivacy decides whether a sender is blocked. This method only strips the
            // @ suffix and records the match.
            ISecurityAndPrivacy privacy = ISecurityAndPrivacy.getInstance();
            if (!TextUtils.isEmpty(address) && address.contains("@")) {
                address = address.substring(0, address.indexOf("@"));
            }

            if (privacy.isBlocked(address)) {
                if (match != null) {
                    match.type = "blacklist";
                    match.value = address;
                }
                return true;
            }
        }
        return false;
    }

    // True when the thread already contains messages sent to this address
    private boolean matchThreadSms(long threadId, String address, InterceptMatch match) //in/out param
    {
        if (TextUtils.isEmpty(address))
        {
            return false;
        }
        if (context == null)
            context = MmsApp.getApplication().getApplicationContext();

        Cursor cursor = null;
        try
        {
            // -500 means the caller has no thread id, so one is looked up from the address.
            if (threadId == -500)
            {
                threadId = Conversation.getThreadId(context, address, 0);
            }
            // Only a positive thread id is queried. If any row comes back the result is true, and
            // the count itself does not matter.
            if (threadId > 0) {
	            cursor = SmsMmsDbManager.query(context, Uri.parse("content://sms"), null, "type = ? and thread_id = ?", new String[]{"2", threadId + ""}, null, 0);
	            if (cursor != null && cursor.getCount() > 0)
	            {
                    return true;
	            }
            }
        } catch (Exception e)
        {
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }
    
    public void saveInterceptedSms(String address, String body, int simId, InterceptMatch match)
    {
        // Uses the current time, an empty subject and unread, unseen flags, and always asks for a
        // notification.
        insertInterceptedSms(address, "", body, System.currentTimeMillis(), 0, "sms", simId, "", false,
            false, false, (match != null) ? match.type : "", (match != null) ? match.value : "", true);
    }
    
    public void saveInterceptedSms(MessageItem messageItem, InterceptMatch match)
    {
        // Keeps the message's own timestamp and sim id instead of the current time.
        insertInterceptedSms(messageItem.getAddress(), "", messageItem.getBody(), messageItem.getTimestamp(),
            0, "sms", messageItem.getSimId(), "", false, false, false, 
            (match != null) ? match.type : "", (match != null) ? match.value : "", true);
    }

    public void insertInterceptedSms(String address, String subject, String body, long date, int protocolId,
        String type, int simId, String serviceCenter, boolean replyPathPresent, boolean read,
        boolean seen, String reason, String reasonValue, boolean notify)
    {
        SQLiteDatabase db;
        try
        {
            db = smsInterceptionDb.getReadableDatabase();
            ContentValues values = new ContentValues(13);

            values.put("address", address);
            values.put("subject", subject);
            values.put("body", body);
            values.put("date", date);
            values.put("protocol", protocolId);
            values.put("type", type);
            values.put("sim_id", simId);
            values.put("service_center", serviceCenter);
            // ContentValues stores these booleans as 1 or 0 in the INTEGER columns, matching the
            // values setRead writes.
            values.put("reply_path_present", replyPathPresent);
            values.put("read", read);
            values.put("seen", seen);
            values.put("reason", reason);
            values.put("reason_value", reasonValue);

            DatabaseUtil.insert(db, SmsInterceptionDbHelper.INTERCEPTED_SMS, "body", values);
        } catch (Exception ex)
        {
        }
        // This check runs even when the insert threw, and the preference is on unless set
        // otherwise.
        if (notify && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_notify_intercept", true))
        {
            showInterceptNotification();
        }
    }
    
    private void showInterceptNotification() {
        
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        final long when = System.currentTimeMillis();
        // The title embeds the current unread count, so it includes the row just inserted when
        // that insert succeeded.
        String tickerText = context.getString(R.string.intercepted_some_sms, getUnreadCount());
        
        Intent mainActivityIntent = new Intent(context, SmsInterceptActivity.class);
        mainActivityIntent.putExtra("from_inside", false);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with no flags lets later notifications reuse an existing matching
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);
        
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);

        b.setSmallIcon(R.drawable.intercepted_some_sms)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentTitle(tickerText)
                .setContentText("")
                .setContentIntent(pendingIntent);
        
        Notification n = b.build();

        // Auto-cancel dismisses the notification when the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The string resource id also serves as the notification id, so each new notification
        // replaces the previous one and cancelInterceptNotification removes it.
        mNotificationManager.notify(R.string.intercepted_some_sms, n);
    }
    
    /** Stores a message of a blocked sender in the intercepted list (see insertInterceptedSms). */
    public void addBlacklist(String address, long date, int status, String type, int protocolId, int simId,
        String body, String serviceCenter, boolean replyPathPresent, boolean read, boolean seen, String reason,
        String reasonValue, boolean notify)
    {
        insertInterceptedSms(address, "", body, date, protocolId, type, simId, serviceCenter, replyPathPresent,
            read, seen, reason, reasonValue, notify);
    }

    /** Whether the sender is on the blacklist (local part only for e-mail addresses). */
    public boolean isInBlackList(String address)
    {
        return matchBlacklist(address, null);
    }

    public boolean addToWhiteList(String number, String name)
    {
        return addWhitelistNumber(number, name);
    }

    public void deleteMessage(long id)
    {
        removeInterceptedSms(id);
    }

    public void markAsRead(long id, boolean read)
    {
        setRead(id, read);
    }

    public void cancelInterceptNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(R.string.intercepted_some_sms);
    }
    
    public void restoreMessages(final ArrayList list, final Handler handler, final Context context) {
        if (list != null && list.size() > 0) {
            // Reset before starting so that a cancel from an earlier restore does not stop this
            // one.
            cancelled = false;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // Each message is inserted into the provider before its intercepted row is
                    // deleted, so a failure between the two steps leaves a copy in both places
                    // instead of losing it. Cancellation is checked between items.
                    for (int i = 0; i < list.size() && !cancelled; i++) {
                        restoreMessage(context, (InterceptedSmsItem)list.get(i));
                        removeInterceptedSms(((InterceptedSmsItem)list.get(i)).id);
                    }
                    // Runs even after cancellation, with the first item's address.
                    insertTempMessage(context, ((InterceptedSmsItem)list.get(0)).address);
                    // what 14 tells the caller's handler that the restore has finished.
                    handler.obtainMessage(14).sendToTarget();
                }
            };

            new Thread(run).start();
        }
    }
    
    public void cancelRestore() {
        cancelled = true;
    }
    
    public void restoreMessage(Context context, InterceptedSmsItem item) {
        String recipient = item.address;

        // Finds or creates the conversation thread for the sender so the restored row joins it.
        // thread_id is set only when the returned id is not -1.
        long threadId = Conversation.getOrCreateThreadId(context.getApplicationContext(), recipient, 0);
        ContentValues values = new ContentValues();
        values.put("address", item.address);
        values.put("date", item.date);
        values.put("read", 1);
        values.put("body", item.body);
        values.put("status", -1);
        // type 1 stores the message as received in the inbox, already marked read.
        values.put("type", 1);
        values.put("locked", false);
        if (threadId != -1L) {
            values.put("thread_id", threadId);
        }
        
        // The sim id is written only when dual SIM is enabled, a subscription column is known and
        // the item's sim id is not -1.
        if (DualSimUtil.isDualSimEnabled() && DualSimUtil.getInstance().getSubIdColumn() != null 
                && item.simId != -1) {
            values.put(DualSimUtil.getInstance().getSubIdColumn(), item.simId);
        }

        SmsMmsDbManager.insert(context.getApplicationContext(), Telephony.Sms.CONTENT_URI, values, 0);
    }

    public void insertTempMessage(Context context, String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", "1");
        values.put("read", "1");
        values.put("body", "Smsbackup Temp Message, delete it please");
        values.put("date", System.currentTimeMillis());
        Uri uri = SmsMmsDbManager.insert(context, Uri.parse("content://sms"), values, 0);
        // The row is deleted right after insertion, through the uri the insert returned.
        SmsMmsDbManager.delete(context, uri, null, null, 0);
    }

    public interface KeywordListener
    {
        /**
         * Called when keywords get added/removed
         */
        public void onKeywordChanged(int change);
    }

    public interface WhitelistListener
    {
        /**
         * Called when the whitelist changes
         */
        public void onWhitelistChanged();
    }
}
