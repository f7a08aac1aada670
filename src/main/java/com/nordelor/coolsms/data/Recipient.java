/*
 * Resolves a message address to contact details from the Contacts provider and keeps one Recipient
 * per normalised address in a process-wide cache. The factories look up or create the cached
 * instance and load it either on the caller's thread or on a single background loader thread. Load
 * requests that arrive while a load is running are folded into one follow-up load. A content
 * observer set up by init marks every cached recipient stale when contacts change, reloads it and
 * tells the change listeners. Contact listeners hear of each finished load on the main thread, and
 * photos are decoded lazily and kept until the photo URI changes.
 */
package com.nordelor.coolsms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.nordelor.coolsms.app.AppBaseApplication;
import com.nordelor.coolsms.util.Loger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One address (phone number or e-mail) of a message with the contact it belongs to: name, contact
 * id, lookup key and photo, read from the Contacts provider. Instances are cached per address.
 * The boolean of the factory methods says whether the contact is loaded at once (true) or on a
 * background thread (false); listeners hear of each update and of every change of the contacts.
 */
public class Recipient {

    private static final String TAG = "Recipient";

    /** Told when a recipient's contact data was (re)loaded. */
    public interface ContactListener {
        void onUpdate(Recipient recipient);
    }

    /** Told when the contacts changed, so that lists built from them are stale. */
    public interface ConversationChangeListener {
        default void onChanged() {
        }

        default void onConversationChanged() {
        }
    }

    /**
     * Keyed by key(address), so formatting variants of one number, or of the case of one e-mail,
     * share a single instance; guarded by its own monitor.
     */
    private static final HashMap<String, Recipient> sCache = new HashMap<String, Recipient>();
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is iterating
     * them.
     */
    private static final List<ContactListener> sContactListeners = new CopyOnWriteArrayList<ContactListener>();
    private static final List<ConversationChangeListener> sChangeListeners =
            new CopyOnWriteArrayList<ConversationChangeListener>();
    /**
     * Set by init; while it is null, context() falls back to the application instance.
     */
    private static Context sContext;
    private static Handler sWorker;
    private static Handler sMain;
    private static ContentObserver sObserver;

    private final String address;
    private String name;
    private String label;
    private long personId = -1;
    private long recipientId = -1;
    private String lookupKey;
    private String photoUri;
    private Drawable avatar;
    private String pinyin;
    /**
     * Volatile because the factories read it without a lock; it becomes true only when a load
     * finishes with no reload pending.
     */
    private volatile boolean loaded;
    /**
     * loading marks a load in progress, and reloadPending records that another load was asked for
     * meanwhile; both are guarded by this instance's monitor.
     */
    private boolean loading;
    private boolean reloadPending;

    private Recipient(String address) {
        // Keeps the address as given rather than the cache key, so getAddress returns the original
        // text; a null address becomes empty.
        this.address = address == null ? "" : address;
    }

    // ---- set-up and listeners ----

    /** Keeps the context and watches the Contacts provider. */
    public static synchronized void init(Context context) {
        // Prefers the application context, so the static field does not hold on to a shorter-lived
        // context.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The observer is registered only once, even if init runs again.
        if (sObserver == null) {
            // onChange runs on the main looper, so invalidateAll and the change listeners are
            // called on the main thread.
            sObserver = new ContentObserver(main()) {
                @Override
                public void onChange(boolean selfChange) {
                    invalidateAll();
                }
            };
            try {
                // notifyForDescendants true makes a change to any URI below the Contacts URI
                // count.
                sContext.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, sObserver);
            } catch (Exception e) {
                // If registration fails, cached recipients are refreshed only by explicit loads or
                // by direct calls to invalidateAll.
                Loger.w(TAG, "cannot observe contacts", e);
            }
        }
    }

    private static Context context() {
        return sContext != null ? sContext : AppBaseApplication.getInstance();
    }

    private static synchronized Handler main() {
        if (sMain == null) {
            sMain = new Handler(Looper.getMainLooper());
        }
        return sMain;
    }

    /**
     * Every background load runs on this one thread, one after another.
     */
    private static synchronized Handler worker() {
        if (sWorker == null) {
            HandlerThread t = new HandlerThread("RecipientLoader");
            t.start();
            sWorker = new Handler(t.getLooper());
        }
        return sWorker;
    }

    /** The contacts changed: every cached recipient reloads, and the change listeners hear of it. */
    public static void invalidateAll() {
        List<Recipient> all;
        // Copies the cache under its lock, so the loads and listener calls that follow run without
        // holding it.
        synchronized (sCache) {
            all = new ArrayList<Recipient>(sCache.values());
        }
        for (Recipient r : all) {
            // Clearing loaded first makes a factory call during the reload request a load instead
            // of returning the old data as loaded.
            r.loaded = false;
            r.loadAsync();
        }
        // Every change listener gets both callbacks, on the thread that called invalidateAll.
        for (ConversationChangeListener l : sChangeListeners) {
            l.onChanged();
            l.onConversationChanged();
        }
    }

    public static void addListener(ContactListener l) {
        // Null and already registered listeners are ignored, so a listener added twice is called
        // once per event.
        if (l != null && !sContactListeners.contains(l)) {
            sContactListeners.add(l);
        }
    }

    public static void removeListener(ContactListener l) {
        sContactListeners.remove(l);
    }

    public static void registerListener(ContactListener l) {
        addListener(l);
    }

    public static void unregisterListener(ContactListener l) {
        removeListener(l);
    }

    public static void register(ContactListener l) {
        addListener(l);
    }

    public static void unregister(ContactListener l) {
        removeListener(l);
    }

    public static void addListener(ConversationChangeListener l) {
        if (l != null && !sChangeListeners.contains(l)) {
            sChangeListeners.add(l);
        }
    }

    public static void removeListener(ConversationChangeListener l) {
        sChangeListeners.remove(l);
    }

    public static void registerListener(ConversationChangeListener l) {
        addListener(l);
    }

    public static void unregisterListener(ConversationChangeListener l) {
        removeListener(l);
    }

    public static void addConversationChangeListener(ConversationChangeListener l) {
        addListener(l);
    }

    public static void removeConversationChangeListener(ConversationChangeListener l) {
        removeListener(l);
    }

    public static void addConversationListener(ConversationChangeListener l) {
        addListener(l);
    }

    public static void removeConversationListener(ConversationChangeListener l) {
        removeListener(l);
    }

    // ---- factories ----

    private static String key(String address) {
        // A null address shares the empty key with an empty address.
        if (address == null) {
            return "";
        }
        String a = address.trim();
        // Addresses with an '@' are matched case-insensitively, and numbers lose their separators,
        // so " 555-0100 " and "5550100" both give "5550100".
        return a.contains("@") ? a.toLowerCase() : PhoneNumberUtils.stripSeparators(a);
    }

    /**
     * The cached recipient of the address, made if missing. With load true the contact is read
     * now; otherwise it is read on a background thread and the listeners hear of it.
     */
    public static Recipient of(String address, boolean load) {
        // The instance is created under the cache lock but loaded outside it, so a slow contact
        // query does not block other lookups; an already loaded recipient is returned without a
        // query.
        String k = key(address);
        Recipient r;
        synchronized (sCache) {
            r = sCache.get(k);
            if (r == null) {
                r = new Recipient(address);
                sCache.put(k, r);
            }
        }
        if (!r.loaded) {
            if (load) {
                // A synchronous load queries the Contacts provider on the caller's thread.
                r.loadNow();
            } else {
                r.loadAsync();
            }
        }
        return r;
    }

    public static Recipient get(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient getOrCreate(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient forAddress(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient create(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient from(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient fromNumber(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient getByNumber(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient getRecipient(String address, boolean load) {
        return of(address, load);
    }

    public static Recipient lookup(String address, boolean load) {
        return of(address, load);
    }

    // ---- loading ----

    private void loadAsync() {
        // If a load is running, only the flag is set; loadNow sees it when it finishes and starts
        // one more load, so many requests during one query cost a single extra query.
        synchronized (this) {
            if (loading) {
                reloadPending = true;
                return;
            }
            loading = true;
        }
        worker().post(new Runnable() {
            @Override
            public void run() {
                loadNow();
            }
        });
    }

    private void loadNow() {
        synchronized (this) {
            // loading is set here too, so async requests that arrive during a direct synchronous
            // load are deferred as well.
            loading = true;
        }
        boolean again;
        try {
            queryContact();
        } finally {
            synchronized (this) {
                loading = false;
                again = reloadPending;
                reloadPending = false;
                // loaded stays false when a reload was asked for during the query, because the
                // data just read may already be stale. For example, if contacts change mid-query,
                // invalidateAll sets reloadPending, so this load ends unloaded, notifies, and
                // queues a second load.
                loaded = !again;
            }
        }
        // Listeners are told even when the query failed or found no contact.
        notifyUpdate();
        if (again) {
            loadAsync();
        }
    }

    private void notifyUpdate() {
        // No runnable is posted when nobody is listening; listeners added later only hear of later
        // loads.
        if (sContactListeners.isEmpty()) {
            return;
        }
        final Recipient self = this;
        main().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, using the listener list as it stands at that moment.
                for (ContactListener l : sContactListeners) {
                    l.onUpdate(self);
                }
            }
        });
    }

    private void queryContact() {
        Context ctx = context();
        // Without a context or an address, the fields keep their current values.
        if (ctx == null || TextUtils.isEmpty(address)) {
            return;
        }
        Cursor c = null;
        try {
            String[] proj;
            Uri uri;
            // E-mail addresses go through the e-mail data lookup and numbers through the phone
            // lookup. Both projections put contact id, name, lookup key and photo URI at columns 0
            // to 3, so one reader serves both.
            if (isEmail()) {
                uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                        Uri.encode(address));
                proj = new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.PHOTO_THUMBNAIL_URI };
            } else {
                uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
                proj = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                        ContactsContract.PhoneLookup.LABEL };
            }
            c = ctx.getContentResolver().query(uri, proj, null, null, null);
            synchronized (this) {
                // Only the first matching row is used, and the fields are written under this
                // monitor so the synchronized getters never see a half-finished update.
                if (c != null && c.moveToFirst()) {
                    personId = c.getLong(0);
                    name = c.getString(1);
                    lookupKey = c.getString(2);
                    String photo = c.getString(3);
                    // A changed photo URI drops the cached drawable, so getPhotoDrawable decodes
                    // the new photo.
                    if (!TextUtils.equals(photo, photoUri)) {
                        avatar = null;
                    }
                    photoUri = photo;
                    // Only the five-column phone projection has a label.
                    label = proj.length > 4 ? c.getString(4) : null;
                } else {
                    // No match clears everything, so a contact that no longer matches turns the
                    // recipient back into an unknown address.
                    personId = -1;
                    name = null;
                    lookupKey = null;
                    photoUri = null;
                    avatar = null;
                    label = null;
                }
            }
        } catch (Exception e) {
            // On an exception, the previous values stay as they were.
            Loger.w(TAG, "contact query failed for an address", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Reads the contact again, now (load true) or in the background. */
    public void loadContact(boolean load) {
        // Clearing loaded forces a fresh query even when the recipient is already loaded.
        loaded = false;
        if (load) {
            loadNow();
        } else {
            loadAsync();
        }
    }

    public void reload() {
        loadContact(true);
    }

    public void reloadContact() {
        loadContact(true);
    }

    // ---- data ----

    private boolean isEmail() {
        // Any '@' marks an e-mail address, here and in key.
        return address.contains("@");
    }

    public String getAddress() {
        return address;
    }

    public String getNumber() {
        return address;
    }

    public String getPhoneNumber() {
        return address;
    }

    public String getOriginalNumber() {
        return address;
    }

    /** The number as it is dialled: separators removed. */
    public String getDialNumber() {
        return isEmail() ? address : PhoneNumberUtils.stripSeparators(address);
    }

    /** The number in E.164 form when it can be formatted, else with separators removed. */
    public String getNormalizedAddress() {
        if (isEmail()) {
            return address;
        }
        // formatNumberToE164 expects an upper-case ISO country code and returns null when it
        // cannot format the number; in that case the separator-free form is returned.
        String e164 = PhoneNumberUtils.formatNumberToE164(address,
                com.nordelor.coolsms.util.DeviceUtils.getCountryCode().toUpperCase());
        return e164 != null ? e164 : PhoneNumberUtils.stripSeparators(address);
    }

    /** The contact's name, or the address when no contact has it. */
    public synchronized String getName() {
        // An empty name counts as none, so a recipient with no contact shows its address.
        return TextUtils.isEmpty(name) ? address : name;
    }

    public String getDisplayName() {
        return getName();
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized String getLabel() {
        return label;
    }

    public synchronized long getContactId() {
        return personId;
    }

    /** Id of the address in the provider's canonical address table (threads.recipient_ids). */
    public synchronized long getRecipientId() {
        // Loading never sets this value; it stays -1 until setRecipientId is called.
        return recipientId;
    }

    public synchronized void setRecipientId(long id) {
        recipientId = id;
    }

    /** Content URI of the contact, or null for an address no contact has. */
    public synchronized Uri getUri() {
        // A contact id of 0 or below means no contact, and gives no URI.
        return personId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId) : null;
    }

    public synchronized Uri getLookupUri() {
        if (personId <= 0) {
            return null;
        }
        // Without a lookup key, this falls back to the plain contact URI.
        return lookupKey == null ? getUri() : ContactsContract.Contacts.getLookupUri(personId, lookupKey);
    }

    /** A saved contact has this address. */
    public synchronized boolean isValid() {
        return personId > 0;
    }

    /** No contact has this address. */
    public synchronized boolean isUnknown() {
        return personId <= 0;
    }

    public boolean isPlaceholder() {
        return isUnknown();
    }

    /** The sender withheld the number. */
    public boolean isHidden() {
        // An empty address, or one starting with '-', counts as withheld.
        return TextUtils.isEmpty(address) || address.startsWith("-");
    }

    public synchronized String getPinyin() {
        // Falls back to getName, and so to the address when there is no name.
        return pinyin != null ? pinyin : getName();
    }

    public synchronized void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /** The name still has to be spelled in pinyin. */
    public synchronized boolean needsPinyin() {
        // Only a contact name needs spelling; when the address stands in as the name, no pinyin is
        // requested.
        return pinyin == null && !TextUtils.isEmpty(name);
    }

    // ---- photo ----

    /** The contact's photo, or null. */
    public Drawable getPhotoDrawable() {
        String photo;
        // The cached drawable is read under the lock, but the stream is opened and decoded outside
        // it, so the lock is not held during I/O.
        synchronized (this) {
            if (avatar != null) {
                return avatar;
            }
            photo = photoUri;
        }
        Context ctx = context();
        if (photo == null || ctx == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(Uri.parse(photo));
            Bitmap b = BitmapFactory.decodeStream(in);
            // An undecodable stream leaves avatar null, so the next call tries again.
            if (b != null) {
                Drawable d = new BitmapDrawable(ctx.getResources(), b);
                synchronized (this) {
                    avatar = d;
                }
                return d;
            }
        } catch (Exception e) {
            Loger.w(TAG, "photo", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return null;
    }

    /** The contact's photo, or defaultValue. */
    public Drawable getAvatar(Context context, Drawable defaultValue) {
        Drawable d = getPhotoDrawable();
        return d != null ? d : defaultValue;
    }

    public Drawable getAvatarDrawable(Context context, Drawable defaultValue) {
        return getAvatar(context, defaultValue);
    }

    public Drawable loadAvatar(Context context, Drawable defaultValue) {
        return getAvatar(context, defaultValue);
    }

    // ---- identity ----

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Recipient)) {
            return false;
        }
        Recipient other = (Recipient) o;
        // Two recipients are equal when their keys match or, for a number, when
        // PhoneNumberUtils.compare treats both addresses as the same number even though they are
        // written differently.
        return key(address).equals(key(other.address))
                || (!isEmail() && PhoneNumberUtils.compare(address, other.address));
    }

    @Override
    public int hashCode() {
        String k = key(address);
        // Numbers that compare equal share their last digits.
        return k.length() > 7 ? k.substring(k.length() - 7).hashCode() : k.hashCode();
    }

    @Override
    public String toString() {
        // Shows the contact name, or the address when there is none.
        return getName();
    }
}
