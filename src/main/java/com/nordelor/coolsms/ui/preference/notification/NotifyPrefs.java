/*
 * Lets a settings screen edit notification preferences for one contact group by reusing the app's
 * global SharedPreferences, and answers per-contact lookups for other code. setContacts snapshots
 * the current global values into defaults, then writes the contact's stored values into the global
 * preferences. save(true) reads the edited global values back into the store; either save call
 * then writes the snapshot back and drops the edit state. Separately, setCurrentPhone loads one
 * phone's stored values into cachedProps, which getBoolean and getString consult before the
 * snapshot or the global preferences. One lazily created instance holds this state, and all its
 * public instance methods except getCached lock on it.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class NotifyPrefs {
    private static NotifyPrefs instance = null;
    /**
     * Snapshot of the global values taken by setContacts; it is set together with phones only
     * while a contact edit is in progress.
     */
    Properties defaults = null;
    Context context = null;
    Callback callback = null;
    String currentPhone = null;
    /**
     * Stored values for currentPhone, loaded by setCurrentPhone and checked first by the lookup
     * methods.
     */
    Properties cachedProps = null;
    /**
     * Parallel lists for the contact being edited; phones.get(0) identifies the contact in the
     * store.
     */
    ArrayList names = null;
    ArrayList phones = null;
    NotifyDbStore store = new NotifyDbStore();

    /**
     * Takes the application context, which lives as long as the process, so the singleton holds no
     * shorter-lived context.
     */
    private NotifyPrefs() {
        this.context = MmsApp.getApplication().getApplicationContext();
    }



    public static synchronized NotifyPrefs getInstance() {
        if (instance == null) {
            instance = new NotifyPrefs();
        }

        return instance;
    }

    /**
     * The snapshot must be taken before applyToPrefs overwrites the global values, or save would
     * restore contact values instead. If nothing is stored for the phone, props stays empty and
     * the contact starts from the global values. With a null or empty phones list, the lists are
     * kept but no snapshot is made.
     */
    public synchronized void setContacts(ArrayList names, ArrayList phones) {
        this.names = names;
        this.phones = phones;
        if (this.phones != null && this.phones.size() > 0) {
            if (this.defaults == null) {
                this.defaults = new Properties();
            }

            // Snapshot the global preferences, then apply the contact's stored settings on top
            this.defaults.clear();
            this.loadDefaults();
            Properties props = new Properties();
            this.store.loadData(props, (String) this.phones.get(0));
            this.applyToPrefs(props);
        }

    }

    /**
     * With saveToDb false the edits are discarded; in both cases the global values come back from
     * the snapshot. The callback fires whenever saving to the store is attempted, whatever
     * store.save returns. All edit state and the lookup cache are then cleared, so lookups read
     * global preferences until setCurrentPhone is called again.
     */
    public synchronized void save(boolean saveToDb) {
        if (this.phones != null && this.phones.size() > 0) {
            if (saveToDb) {
                Properties props = new Properties();
                this.fillDefaults(props);
                this.store.save(props, this.names, this.phones);
                if (this.callback != null) {
                    this.callback.onSaved();
                }
            }

            // Restore the global preferences from the snapshot
            this.applyToPrefs(this.defaults);
        }

        this.phones = null;
        this.names = null;
        if (this.defaults != null) {
            this.defaults.clear();
            this.defaults = null;
        }

        this.clearCache();
    }

    /**
     * Writes one stored string back with the type its key has in SharedPreferences. The first key
     * group and pref_key_popupwindow_showcontent become booleans (default true); the second group
     * stays strings; the LED colour and music-picker keys become ints (default 0). Any other key
     * is ignored. For example, "abc" under pref_led_color_key is stored as 0. Each write commits
     * synchronously.
     */
    private void putPref(SharedPreferences sp, String key, String value) {
        if (key != null && value != null) {
            if (!key.equals("pref_key_state_bar") && !key.equals("pref_key_msg_keyguardoff") && !key.equals("pref_key_state_bar_unread_count") && !key.equals("pref_key_vibrate_yesornot") && !key.equals("pref_flashled_key") && !key.equals("pref_key_callon_sound") && !key.equals("pref_key_callon_vibrate")) {
                if (!key.equals("pref_key_state_bar_icon_v2") && !key.equals("pref_key_receive_msg_ringtone") && !key.equals("key_pref_ringtone_save_name") && !key.equals("pref_key_receive_msg_vibrate_mode") && !key.equals("pref_led_pattern_key") && !key.equals("pref_flashled_pattern_key") && !key.equals("pref_key_receive_vibrate_pattern") && !key.equals("pref_key_receive_vibrate_pattern_show")) {
                    if (!key.equals("pref_led_color_key") && !key.equals("pref_key_musicpicker_select_POSITION") && !key.equals("pref_key_musicpicker_select_tab")) {
                        if (key.equals("pref_key_popupwindow_showcontent")) {
                            Editor editor = sp.edit();
                            editor.putBoolean(key, this.parseBool(value, true));
                            editor.commit();
                        }
                    } else {
                        Editor editor = sp.edit();
                        editor.putInt(key, this.parseInt(value, 0));
                        editor.commit();
                    }
                } else {
                    Editor editor = sp.edit();
                    editor.putString(key, value);
                    editor.commit();
                }
            } else {
                Editor editor = sp.edit();
                editor.putBoolean(key, this.parseBool(value, true));
                editor.commit();
            }

        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so "yes" gives false; only a
     * null source keeps the default.
     */
    private boolean parseBool(String source, boolean defaultValue) {
        try {
            if (source != null) {
                defaultValue = Boolean.parseBoolean(source);
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    /**
     * A null or non-numeric source throws and is caught, so "12x" returns the default.
     */
    private int parseInt(String source, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(source);
        } catch (Exception e) {
        }

        return defaultValue;
    }

    /**
     * Writes every key, including keys from the Properties' defaults chain, through putPref with
     * one commit per key.
     */
    private void applyToPrefs(Properties props) {
        if (props != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            Enumeration names = props.propertyNames();

            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                String value = props.getProperty(key);
                this.putPref(sp, key, value);
            }
        }

    }

    /**
     * Reads the current global value of each listed key as text, using the shown fallback when the
     * key was never set. Booleans become "true" or "false", and ints become their decimal text,
     * which putPref parses back.
     */
    private void fillDefaults(Properties prop) {
        if (prop != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
            prop.put("pref_key_state_bar", "" + sp.getBoolean("pref_key_state_bar", true));
            prop.put("pref_key_msg_keyguardoff", "" + sp.getBoolean("pref_key_msg_keyguardoff", false));
            prop.put("pref_key_state_bar_icon_v2", sp.getString("pref_key_state_bar_icon_v2", "default"));
            prop.put("pref_key_state_bar_unread_count", "" + sp.getBoolean("pref_key_state_bar_unread_count", true));
            prop.put("pref_key_receive_msg_ringtone", sp.getString("pref_key_receive_msg_ringtone", "content://settings/system/notification_sound"));
            prop.put("key_pref_ringtone_save_name", sp.getString("key_pref_ringtone_save_name", ""));
            prop.put("pref_key_vibrate_yesornot", "" + sp.getBoolean("pref_key_vibrate_yesornot", true));
            prop.put("pref_key_receive_msg_vibrate_mode", sp.getString("pref_key_receive_msg_vibrate_mode", "always"));
            prop.put("pref_key_receive_vibrate_pattern", sp.getString("pref_key_receive_vibrate_pattern", this.context.getString(R.string.pref_vibrate_pattern_default)));
            prop.put("pref_key_receive_vibrate_pattern_show", sp.getString("pref_key_receive_vibrate_pattern_show", this.context.getString(R.string.pref_vibrate_pattern_default)));
            prop.put("pref_flashled_key", "" + sp.getBoolean("pref_flashled_key", true));
            prop.put("pref_led_pattern_key", sp.getString("pref_led_pattern_key", "1000,1000"));
            prop.put("pref_flashled_pattern_key", sp.getString("pref_flashled_pattern_key", this.context.getString(R.string.pref_flashled_pattern_default)));
            prop.put("pref_key_callon_sound", "" + sp.getBoolean("pref_key_callon_sound", Boolean.parseBoolean(this.context.getString(R.string.pref_key_callon_sound_default))));
            prop.put("pref_key_callon_vibrate", "" + sp.getBoolean("pref_key_callon_vibrate", Boolean.parseBoolean(this.context.getString(R.string.pref_key_callon_vibrate_default))));
            int position = sp.getInt("pref_key_musicpicker_select_POSITION", 0);
            int tab = sp.getInt("pref_key_musicpicker_select_tab", 0);
            prop.put("pref_key_musicpicker_select_POSITION", "" + position);
            prop.put("pref_key_musicpicker_select_tab", "" + tab);
        }

    }

    /**
     * Expects defaults to be non-null; fillDefaults ignores a null target.
     */
    private synchronized void loadDefaults() {
        this.fillDefaults(this.defaults);
    }

    /**
     * The store is queried only when the phone differs from the last one, so repeated calls with
     * the same number skip the database. A null phone drops the cache. If nothing is stored,
     * cachedProps stays empty and lookups fall through.
     */
    public synchronized void setCurrentPhone(String phone) {
        if (phone == null) {
            this.clearCache();
        } else {
            if (!TextUtils.isEmpty(phone)) {
            }

            if (this.currentPhone == null || !this.currentPhone.equals(phone)) {
                this.cachedProps = new Properties();
                this.store.loadData(this.cachedProps, phone);
            }
        }

        this.currentPhone = phone;
    }

    public synchronized void reset() {
        this.clearCache();
    }

    private void clearCache() {
        this.currentPhone = null;
        if (this.cachedProps != null) {
            this.cachedProps.clear();
            this.cachedProps = null;
        }

    }

    // Per-contact settings first, then the snapshot while editing, then the global preferences
    public synchronized boolean getBoolean(String key, boolean defValue) {
        if (key != null) {
            if (this.cachedProps != null && this.cachedProps.size() > 0 && this.cachedProps.containsKey(key)) {
                defValue = this.parseBool(this.cachedProps.getProperty(key), defValue);
            } else if (this.phones != null && this.defaults != null) {
                // While an edit is in progress, the snapshot returns the global values instead of
                // the contact values temporarily written into SharedPreferences. A key missing
                // from the snapshot keeps defValue.
                defValue = this.parseBool(this.defaults.getProperty(key), defValue);
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
                defValue = sp.getBoolean(key, defValue);
            }
        }

        return defValue;
    }

    /**
     * Uses the same order as getBoolean; a null from getCached means the key has no per-contact
     * value.
     */
    public synchronized String getString(String key, String defValue) {
        if (key != null) {
            String val = this.getCached(key);
            if (val != null) {
                defValue = val;
            } else if (this.phones != null && this.defaults != null) {
                defValue = this.defaults.getProperty(key, defValue);
            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
                defValue = sp.getString(key, defValue);
            }
        }

        return defValue;
    }

    /**
     * Returns null when nothing is cached or the key is absent. Unlike the other public methods,
     * it takes no lock.
     */
    public String getCached(String key) {
        return this.cachedProps != null && this.cachedProps.size() > 0 && this.cachedProps.containsKey(key) ? this.cachedProps.getProperty(key) : null;
    }

    /**
     * True only when the last loaded phone had at least one stored value.
     */
    public synchronized boolean hasCache() {
        return this.cachedProps != null && this.cachedProps.size() > 0;
    }

    /**
     * Notified after save(true) has asked the store to persist the edited values.
     */
    public interface Callback {
        void onSaved();
    }
}
