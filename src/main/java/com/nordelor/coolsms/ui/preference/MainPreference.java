/*
 * A settings screen that loads the main preference XML, wires each item to its storage, statistics
 * event or target activity, and reshapes the list at runtime. When the launching intent carries
 * contact phones, the screen shrinks to the notification category for those contacts and is titled
 * with their names. readIntent snapshots the notification-bar, ringtone and vibrate values, and
 * onDestroy compares them with what is stored to tell NotifyPrefs whether anything changed. The
 * charge-lock checkbox is shown or hidden from the charge-locker API and the user's SVIP status,
 * and onResume refreshes its state together with the ringtone summary.
 */
package com.nordelor.coolsms.ui.preference;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicPreferenceActivity;
import com.nordelor.coolsms.modules.lang.widget.LangCheckBoxPreference;
import com.nordelor.coolsms.modules.lang.widget.LangPreferenceCategory;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.ui.AboutActivity;
import com.nordelor.coolsms.ui.FeedbackActivity;
import com.nordelor.coolsms.ui.chargelocker.ChargeLockerController;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.preference.notification.CustomVibratePatternPreference;
import com.nordelor.coolsms.ui.preference.notification.NewMusicPickerActivity;
import com.nordelor.coolsms.ui.preference.notification.NotifyPrefs;
import com.nordelor.coolsms.ui.preference.notification.PhoneNumberValidator;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.RegionUtil;
import com.evrotia.commerce.dyload.pl.chargelocker.CLProductType;
import com.evrotia.commerce.dyload.pl.chargelocker.ChargeLockerAPI;

import java.util.ArrayList;
import java.util.List;

public class MainPreference extends BasicPreferenceActivity implements OnPreferenceChangeListener {
    /**
     * stateBar, ringtone and vibrateEnabled are the values read at startup; the matching Saved
     * fields are re-read in onDestroy and compared against them.
     */
    private boolean stateBar;
    private boolean stateBarSaved;
    private String ringtoneSaved;
    private boolean vibrateSaved;
    private CheckBoxPreference vibratePreference;

    private Preference ringtonePreference;
    private String ringtone;
    private boolean vibrateEnabled;

    private static final String PREF_KEY_STATE_BAR = "pref_key_state_bar";
    private static final String PREF_KEY_RECEIVE_MSG_RINGTONE = "pref_key_receive_msg_ringtone";
    private static final String PREF_KEY_VIBRATE_YESORNOT = "pref_key_vibrate_yesornot";
    private static final String PREF_KEY_NOTIFICATION_CATEGORY = "pref_key_notification_category";
    private static final String PREF_KEY_SMS_CATEGORY = "pref_key_sms_category";
    private static final String PREF_KEY_OTHER_CATEGORY = "pref_key_other_category";
    private static final String PREF_KEY_RECEIVE_MSG_VIBRATE_MODE = "pref_key_receive_msg_vibrate_mode";
    private static final String PREF_KEY_RECEIVE_VIBRATE_PATTERN = "pref_key_receive_vibrate_pattern_show";

    /**
     * Contact names and phones from the intent; a non-empty phone list switches the screen into
     * per-contact notification mode.
     */
    ArrayList contactNames = null;
    private ArrayList contactPhones = null;
    private static final String PREF_KEY_ENABLE_GROUP_MESSAGE = "pref_key_enable_group_message";
    private CommonTopPanel titleBar;
    /**
     * Default ringtone handed to the picker; readIntent falls back to this same URI when the
     * intent lacks a ringstone_pref extra.
     */
    private String ringtoneUri = "content://settings/system/notification_sound";
    private static final String INTENT_EXTRA_RINGSTONE_FROM_SAVE = "from_privacy";
    private boolean fromPrivacy = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntent runs first because NotifyPrefs contacts, the title bar and
        // adjustPreferenceLayout all depend on the intent extras.
        readIntent();

        addPreferencesFromResource(R.xml.main_preference);
        setContentView(R.layout.custom_preference_screen);
        
        applyListStyle();
        updateTitleBar();
        // otherCategory must be set before setupChargeLock, which adds and removes the charge-lock
        // checkbox inside it.
        otherCategory = (LangPreferenceCategory) findPreference(PREF_KEY_OTHER_CATEGORY);
        setupVibrate();
        setupRingtone();
        setupDualSim();
        setupMmsSize();
        setupSignature();
        setupGroupMessage();
        setupReports();
        setupAdvance();
        setupFeedback();
        setupAbout();
        // Runs after setupDualSim and setupGroupMessage, so in contact mode it removes the whole
        // SMS category they may already have trimmed.
        adjustPreferenceLayout();
        setupChargeLock();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The summary shows the saved ringtone name; an empty saved name falls back to the default
        // music label, the same as a missing key.
        String ringtoneUri1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("key_pref_ringtone_save_name", this.getResources().getString(R.string.music_default));
        if (ringtoneUri1 != null && !ringtoneUri1.equals("")) {
            if (ringtonePreference != null)
                ringtonePreference.setSummary(ringtoneUri1);
        } else {
            if (ringtonePreference != null)
                ringtonePreference.setSummary(this.getResources().getString(R.string.music_default));
        }
        
        // Re-read on each resume so the checkbox follows switch changes made outside this screen.
        updateChargeLock();
    }

    private void adjustPreferenceLayout() {
        PreferenceCategory wpc = (PreferenceCategory) findPreference(PREF_KEY_NOTIFICATION_CATEGORY);
        Preference pref_key_sms_category = findPreference(PREF_KEY_SMS_CATEGORY);
        Preference pref_key_other_category = findPreference(PREF_KEY_OTHER_CATEGORY);
        Preference mPopUpCheckBox = findPreference("pref_key_popup_msg");

        // Contact mode only: the SMS and other categories are removed, and the popup item is
        // dropped from the notification category.
        if (contactPhones != null && contactPhones.size() > 0) {

            if (pref_key_sms_category != null)
                this.getPreferenceScreen().removePreference(pref_key_sms_category);

            if (pref_key_other_category != null)
                this.getPreferenceScreen().removePreference(pref_key_other_category);

            PreferenceCategory pc = (PreferenceCategory) findPreference(PREF_KEY_NOTIFICATION_CATEGORY);
            if (pc != null)
                pc.removePreference(mPopUpCheckBox);
            int layoutId = wpc.getLayoutResource();
            // The notification category title is cleared only when the category has a layout
            // resource id above 0.
            if (layoutId > 0) {
                View titleView = LayoutInflater.from(getApplicationContext())
                        .inflate(layoutId, null);
                View title = titleView.findViewById(android.R.id.title);
                title.setVisibility(View.GONE);
                wpc.setTitle(null);
            }
            
        }
    }

    private void readIntent() {
        Intent intent = this.getIntent();
        if (intent != null) {
            contactNames = intent.getStringArrayListExtra("contact_name");
            contactPhones = intent.getStringArrayListExtra("contact_phone");
            // A missing ringstone_pref extra falls back to the system notification sound URI.
            ringtoneUri = intent.getStringExtra("ringstone_pref");
            if(ringtoneUri == null) ringtoneUri = "content://settings/system/notification_sound";
            fromPrivacy = intent.getBooleanExtra(INTENT_EXTRA_RINGSTONE_FROM_SAVE, false);
        }
        
        NotifyPrefs notifyPrefs = NotifyPrefs.getInstance();
        // Called even when there is no intent, in which case both contact lists stay null.
        notifyPrefs.setContacts(contactNames, contactPhones);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // These defaults match the ones read in onDestroy, so a setting that was never stored does
        // not count as changed.
        stateBar = pref.getBoolean(PREF_KEY_STATE_BAR, true);
        ringtone = pref.getString(PREF_KEY_RECEIVE_MSG_RINGTONE, "content://settings/system/notification_sound");
        vibrateEnabled = pref.getBoolean(PREF_KEY_VIBRATE_YESORNOT, true);
    }
    
    private void updateTitleBar() {
        titleBar = (CommonTopPanel) findViewById(R.id.title_bar);
        CharSequence text = getString(R.string.settings);
        // With contact names, the title becomes the notification title plus the contact summary in
        // parentheses, e.g. two names give "title(summary)"; a null summary leaves the bare title.
        if (contactNames != null && contactNames.size() > 0) {
            String centerText = getString(R.string.newsms_notification_title);
            StringBuilder buffer = new StringBuilder();
            buffer.append(centerText);
            String name = PhoneNumberValidator.buildContactSummary(contactNames);
            if (name != null) {
                buffer.append("(").append(name).append(")");
            }
            text = buffer.toString();
        }
        titleBar.setTitle(text.toString());
    }

    private void setupRingtone() {
        ringtonePreference = findPreference(PREF_KEY_RECEIVE_MSG_RINGTONE);
        vibratePreference = (CheckBoxPreference) findPreference(PREF_KEY_VIBRATE_YESORNOT);
        if (ringtonePreference != null) {
            Intent intent = new Intent(this, NewMusicPickerActivity.class);
            // The picker is told which key to write and, through default_ringstone, which ringtone
            // counts as default; the privacy flag travels with it.
            intent.putExtra("key_name", PREF_KEY_RECEIVE_MSG_RINGTONE);

            if (ringtoneUri != null) {
                intent.putExtra("default_ringstone", ringtoneUri);
                intent.putExtra(INTENT_EXTRA_RINGSTONE_FROM_SAVE, fromPrivacy);
            }

            ringtonePreference.setIntent(intent);
            ringtonePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 统计
                    StatisticsUploader.logEvent("notify_ringtone", "");
                    // Returning false lets the preference go on and start the picker intent set
                    // above.
                    return false;
                }
            });
        }

        Preference stateBarPref = findPreference(PREF_KEY_STATE_BAR);
        if (stateBarPref != null) {
            stateBarPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 统计
                    StatisticsUploader.logEvent("notify_newsms", null);
                    // Turning the notification bar on puts the ringtone and vibrate items back
                    // into the category, turning it off removes them; returning true stores the
                    // new value.
                    if (Boolean.valueOf(newValue.toString())) {
                        showNotificationPrefs();
                    } else {
                        hideNotificationPrefs();
                    }
                    return true;
                }
            });
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies a stored off state at creation, since the change listener only reacts to later
        // toggles.
        if (!pref.getBoolean(PREF_KEY_STATE_BAR, true)) {
            hideNotificationPrefs();
        }

    }

    private void showNotificationPrefs() {
        PreferenceCategory wpc = (PreferenceCategory) findPreference(PREF_KEY_NOTIFICATION_CATEGORY);
        if (wpc != null) {
            // Re-adding uses the objects kept in fields, because removed items can no longer be
            // found with findPreference.
            wpc.addPreference(ringtonePreference);
            wpc.addPreference(vibratePreference);
        }
    }

    private void hideNotificationPrefs() {
        PreferenceCategory wpc = (PreferenceCategory) findPreference(PREF_KEY_NOTIFICATION_CATEGORY);
        if (wpc != null) {
            wpc.removePreference(ringtonePreference);
            wpc.removePreference(vibratePreference);
        }
    }
    
    /**
     * Charge-lock checkbox and its switch state; otherCategory is its parent category, assigned in
     * onCreate.
     */
    private boolean chargeLockEnabled;
    private CheckBoxPreference chargeLockPreference;
    private LangPreferenceCategory otherCategory;
    
    private void updateChargeLock() {
        // Reads the switch with the same product type and id that onPreferenceChange writes with.
        chargeLockEnabled = ChargeLockerAPI.getLockerSwitch(MmsApp.getMmsApp(), CLProductType.CoolSms,"1");
        if(chargeLockPreference != null) {
            chargeLockPreference.setChecked(chargeLockEnabled);
            chargeLockPreference.setOnPreferenceChangeListener(this);
        }
    }

    private void setupChargeLock() {
        chargeLockPreference = (CheckBoxPreference) findPreference("pref_title_enable_chargelock");
        if (chargeLockPreference != null) {

        }
        // SVIP users have the checkbox removed here.
        if (isSvipUser()) {
            if (chargeLockPreference != null && otherCategory != null) {
                otherCategory.removePreference(chargeLockPreference);
            }
        }
        // If the controller is not ready, the checkbox is hidden now and its visibility decided
        // again on the UI thread when the init callback fires, skipping SVIP users.
        if(!ChargeLockerController.getInstance(MmsApp.getMmsApp()).isInitialized()) {
            if (chargeLockPreference != null && otherCategory != null) {
                otherCategory.removePreference(chargeLockPreference);
            }
            ChargeLockerController.getInstance(MmsApp.getMmsApp()).setInitCallback(new ChargeLockerController.InitCallback() {
                @Override
                public void onInitialized() {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (!isSvipUser()) {
                                if (ChargeLockerAPI.canShowUserLockerSwitch(MmsApp.getMmsApp())) {
                                    if (chargeLockPreference != null && otherCategory != null) {
                                        otherCategory.addPreference(chargeLockPreference);
                                    }
                                } else {
                                    if (chargeLockPreference != null && otherCategory != null) {
                                        otherCategory.removePreference(chargeLockPreference);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
        // This check runs whatever the branches above did, so at this point the checkbox's
        // presence follows canShowUserLockerSwitch alone.
        if (ChargeLockerAPI.canShowUserLockerSwitch(MmsApp.getMmsApp())) {
            if (chargeLockPreference != null && otherCategory != null) {
                otherCategory.addPreference(chargeLockPreference);
            }
        } else {
            if (chargeLockPreference != null && otherCategory != null) {
                otherCategory.removePreference(chargeLockPreference);
            }
        }
        if(chargeLockPreference != null) {
            chargeLockPreference.setOnPreferenceChangeListener(this);
        }
        
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the charge-lock checkbox is handled here, writing the switch and logging an event;
        // every change returns true so the checkbox keeps its new state.
        if(preference == chargeLockPreference && newValue instanceof Boolean) {
            ChargeLockerAPI.setLockerSwitch(MmsApp.getMmsApp(), CLProductType.CoolSms, "1",
                    (Boolean) newValue);
            StatisticsUploader
            .logEvent("general_chargelock", null);
        }
        return true;
    }


    private boolean isSvipUser() {
        // True for the ads buy channel or for a yearly SVIP purchase.
        return BuyChannelUtil.isAdsChannel() 
                || SvipUtils.querySvip(MmsApp.getMmsApp(), "com.nordelor.sms.svip.yearly");
    }
    

    private void setupVibrate() {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(PREF_KEY_VIBRATE_YESORNOT);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored vibrate mode of "never" forces the checkbox off; any other mode, or none
        // (default "always"), leaves it as stored.
        if ("never".equals(pref.getString(PREF_KEY_RECEIVE_MSG_VIBRATE_MODE, "always"))) {
            checkBoxPreference.setChecked(false);
        }
        checkBoxPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (Boolean.valueOf(newValue.toString())) {
                    // The checkbox is mirrored into the vibrate-mode string, and enabling plays
                    // the current pattern once (repeat index -1) as a preview.
                    pref.edit().putString(PREF_KEY_RECEIVE_MSG_VIBRATE_MODE, "always").commit();

                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    String value = PreferenceManager.getDefaultSharedPreferences(MainPreference.this).getString(
                            PREF_KEY_RECEIVE_VIBRATE_PATTERN, getString(R.string.pref_vibrate_pattern_default));
                    vibrator.vibrate(CustomVibratePatternPreference.getVibratePatternPreference(MainPreference.this, value), -1);
                } else {
                    pref.edit().putString(PREF_KEY_RECEIVE_MSG_VIBRATE_MODE, "never").commit();

                }
                // 统计
                StatisticsUploader.logEvent("notify_privacy", null);
                return true;
            }
        });
    }

    private void setupAdvance() {
        Preference preference = findPreference("pref_key_advance_setting");
        if (preference != null) {
            Intent intent = new Intent(this, AppAdvancePreference.class);
            preference.setIntent(intent);
            preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    StatisticsUploader.logEvent("general_advance", null);
                    return false;
                }
            });
        }
    }

    private void setupMmsSize() {
        final ListPreference listPref = (ListPreference) findPreference("pref_key_mms_size2");
        if (listPref != null) {
            // The value comes from MmsConfig rather than the stored preference, so the shown
            // choice matches the active size setting.
            listPref.setValue(MmsConfig.getMmsSizeSetting(this));
            CharSequence[] entries = listPref.getEntries();
            int index = listPref.findIndexOfValue(listPref.getValue());
            // findIndexOfValue returns -1 when the value is not among the entry values; the
            // summary is then left unchanged.
            if (index != -1) {
                listPref.setSummary(entries[index]);
            }
            listPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    StatisticsUploader.logEvent("general_mms", null);
                    return false;
                }
            });
            
            listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference arg0, Object values) {
                    // The listener calls setValue itself and returns false, so the framework does
                    // not apply the value a second time; the summary is refreshed as at setup.
                    listPref.setValue(values.toString());
                    CharSequence[] entries = listPref.getEntries();
                    int index = listPref.findIndexOfValue(listPref.getValue());
                    if (index != -1) {
                        listPref.setSummary(entries[index]);
                    }
                    return false;
                }
            });
        }
    }

    private void setupSignature() {
        SignaturePreference signature = (SignaturePreference) findPreference("pref_key_setting_sms_signature");
        if (signature != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String summary = preferences.getString("pref_key_setting_sms_signature", "");
            // An empty or missing signature keeps the summary from the XML.
            if (summary != null && !summary.equals("")) {
                signature.setSummary(summary);
            }
        }
        if (signature != null) {
            signature.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return false;
                }
            });
        }

    }

    private void setupGroupMessage() {
        Preference preference = findPreference(PREF_KEY_ENABLE_GROUP_MESSAGE);
        // In the China region the group-message item is removed from the SMS category; elsewhere
        // only a click event is logged.
        if (RegionUtil.isChina()) {
            PreferenceCategory category = (PreferenceCategory) findPreference(PREF_KEY_SMS_CATEGORY);
            if (category != null) {
                category.removePreference(preference);
            }
        } else {
            if (preference != null) {
                preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        StatisticsUploader.logEvent("general_groups", null);
                        return false;
                    }
                });
            }
        }
    }

    private void setupReports() {
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("pref_key_sms_receiving_reports");

        // Shows the static MmsConfig flag, which the listener updates directly; returning true
        // also stores the checkbox value.
        preference.setChecked(MmsConfig.receiptsEnabled);

        preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                MmsConfig.receiptsEnabled = (Boolean) newValue;
                StatisticsUploader.logEvent("general_reports", null);
                return true;
            }
        });
    }

    private void setupDualSim() {
        LangCheckBoxPreference preference = (LangCheckBoxPreference) findPreference("pref_key_enable_dual_sim");
        if (preference != null) {
            preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any toggle asks for a restart; the new value is stored once true is
                    // returned, before the dialog can be dismissed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRestartDialog();
                        }
                    });
                    return true;
                }
            });
            // Devices not recognised as dual-SIM lose the option, although its listener has
            // already been set.
            if (!DualSimUtil.isKnownDualSimDevice(this)) {
                PreferenceCategory category = (PreferenceCategory) findPreference(PREF_KEY_SMS_CATEGORY);
                if (category != null) {
                    category.removePreference(preference);
                }
            }
        }
    }

    private void showRestartDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setTitle(R.string.confirm);
        dialog.setMessage(getString(R.string.setting_restart_package));
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The restart runs on any dismissal of the dialog, not only through the OK button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                restartApp();
            }
        });
        dialog.show();
    }
    
    private void restartApp() {
        try {
            // The freemsg process is killed before MmsApp.stop(false); any exception ends the
            // attempt without further action.
            killFreeMsgProcess();
            MmsApp.stop(false);
        } catch (Exception e) {
        }
    }

    private void killFreeMsgProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        if (appList != null) {
            for (ActivityManager.RunningAppProcessInfo ra : appList) {
                String processName = ra.processName;
                // Matches the exact name packageName + ":freemsg" and kills only the first match.
                if (processName != null && processName.equals(AppConstants.packageName + ":freemsg")) {
                    android.os.Process.killProcess(ra.pid);
                    break;
                }
            }
        }
    }

    private void setupFeedback() {
        Preference preference = findPreference("pref_key_others_feedback");
        if (preference != null) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            preference.setIntent(intent);
            preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    StatisticsUploader.logEvent("pref_key_feedback", null);
                    return false;
                }
            });
        }
    }

    private void setupAbout() {
        Preference preference = findPreference("pref_key_others_about");
        if (preference != null) {
            Intent intent = new Intent(this, AboutActivity.class);
            preference.setIntent(intent);
            preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    StatisticsUploader.logEvent("pref_key_about", null);
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        stateBarSaved = pref.getBoolean(PREF_KEY_STATE_BAR, true);
        ringtoneSaved = pref.getString(PREF_KEY_RECEIVE_MSG_RINGTONE, "content://settings/system/notification_sound");
        vibrateSaved = pref.getBoolean(PREF_KEY_VIBRATE_YESORNOT, true);

        // Any difference in notification bar, ringtone URI or vibrate flag since startup marks the
        // prefs as modified; e.g. bar on at start and off now gives applyNotifyPrefs(true).
        if (stateBar != stateBarSaved
                || !ringtone.equals(ringtoneSaved)
                || vibrateEnabled != vibrateSaved) {
            applyNotifyPrefs(true);
            
        } else {
            applyNotifyPrefs(false);
        }
    }

    private void applyNotifyPrefs(boolean wasModified) {
        NotifyPrefs notifyPrefs = NotifyPrefs.getInstance();
        // NotifyPrefs already holds the contacts set in readIntent; only the modified flag is
        // passed here.
        notifyPrefs.save(wasModified);
    }

}
