/*
 * Builds the advanced settings screen: MMS APN overrides for one or two SIM cards, plus switches
 * for locale support, Unicode, message splitting, Wi-Fi, foreground service and roaming retrieval.
 * onCreate loads the XML and sets up the APN categories first; each switch helper then either
 * wires a change listener or removes its item when the device or language does not support it. The
 * helpers share the category fields, so APN setup must come before the Wi-Fi and roaming helpers,
 * which remove items from apnSim1Category. Four helpers count what they hide, and onCreate drops
 * the whole SMS category when all four are gone.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicPreferenceActivity;
import com.nordelor.coolsms.modules.lang.prefs.AppPreferences;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.transaction.settings.SifSettings;
import com.nordelor.coolsms.transaction.settings.UnicodeCharset;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.util.DeviceUtils;
import com.nordelor.coolsms.util.LocaleTable;
import com.nordelor.coolsms.util.SmsCompat;

import java.util.ArrayList;

public class AppAdvancePreference extends BasicPreferenceActivity {

    /**
     * The three APN fields are kept in these fields even while detached from the screen, so the
     * checkbox listener can add them back.
     */
    private CheckBoxPreference usedSim1Preference;
    private GOsmsEditTextPreference mmscSim1Preference;
    private GOsmsEditTextPreference mmsProxySim1Preference;
    private GOsmsEditTextPreference mmsPortSim1Preference;

    /**
     * The sim 2 fields stay null on single-SIM devices, since only initSim2ApnPreferences looks
     * them up.
     */
    private CheckBoxPreference usedSim2Preference;
    private GOsmsEditTextPreference mmscSim2Preference;
    private GOsmsEditTextPreference mmsProxySim2Preference;
    private GOsmsEditTextPreference mmsPortSim2Preference;

    private PreferenceCategory advanceSmsCategory;
    private PreferenceCategory apnSim1Category;
    private PreferenceCategory apnSim2Category;

    private boolean multiSimEnabled = false;
    /**
     * Incremented only by the locale, Unicode, split-message and foreground helpers, at most once
     * each, so it ranges from 0 to 4; the Wi-Fi and roaming helpers remove items without counting
     * them.
     */
    private int hiddenPreferenceCount = 0;

    /**
     * Intent extra read by the Unicode listener; when it is true, turning Unicode on also records
     * the Unicode tip as shown.
     */
    public static final String EXTRA_KEY_FROM_SEND_ISSUE_TIPS = "from_send_issue_tips";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before any findPreference call below, and the layout must hold
        // the R.id.title_bar view that initTitleBar looks up.
        addPreferencesFromResource(R.xml.app_advance_preference);
        setContentView(R.layout.custom_preference_screen);

        applyListStyle();

        initTitleBar();

        advanceSmsCategory = (PreferenceCategory)findPreference("pref_key_advance_sms_category");
        multiSimEnabled = DualSimUtil.isDualSimDevice();

        // Both branches run initSim1ApnPreferences, which assigns apnSim1Category; the dual-SIM
        // branch reaches it through initSim2ApnPreferences.
        if (!multiSimEnabled) {
            initSim1ApnPreferences();
        } else {
            initSim2ApnPreferences();
        }

        initLocalePreference();
        initUnicodePreference();
        initSplitMessagePreference();

        // The Wi-Fi and roaming helpers remove items from apnSim1Category, so they rely on the APN
        // setup above having run.
        initWifiPreference();
        initForegroundPreference();
        initRoamingPreference();

        // 4 is the number of counting helpers, so the category is dropped only when the locale,
        // Unicode, split and foreground items were all removed.
        if (hiddenPreferenceCount == 4) {
            //all situation are not support, hidden the category.
            getPreferenceScreen().removePreference(advanceSmsCategory);
        }
    }

    private void initTitleBar() {
    	String title = getString(R.string.main_preference_app_advance).toString();
    	CommonTopPanel panel = (CommonTopPanel)findViewById(R.id.title_bar);
    	panel.setTitle(title);
    }

    private void initRoamingPreference() {
        Preference pref_key_mms_retrieval_during_roaming = findPreference("pref_key_mms_retrieval_during_roaming");

        // The roaming item is kept when any one of the three checks holds and removed only when
        // all three fail; it sits in the sim 1 APN category and is not counted.
        if (!SmsCompat.isKitKat() && !SmsCompat.isDefaultSmsDisabled()
                && !MmsConfig.isPrivacyLockAllowed(this)) {
            apnSim1Category.removePreference(pref_key_mms_retrieval_during_roaming);
        } else {
            pref_key_mms_retrieval_during_roaming
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        	// This listener, like the other logging-only ones here, records an
                        	// event and returns true so the preference stores the new value.
                        	StatisticsUploader.logEvent("advance_roaming", null);
                            return true;
                        }
                    });
        }
    }

    private void initForegroundPreference() {
        Preference foregroundPref = findPreference("pref_key_foreground_services");

        // API level 17 and lower lose the foreground-service switch, and the removal counts toward
        // the four hidden items.
        if (Build.VERSION.SDK_INT <= 17) {
            advanceSmsCategory.removePreference(foregroundPref);
            hiddenPreferenceCount++;
        } else {
            if (foregroundPref != null) {
                foregroundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                    	StatisticsUploader.logEvent("advance_foreground", null);
                        return true;
                    }
                });
            }
        }
    }

    private void initLocalePreference() {
        Preference localePref = findPreference("pref_key_enable_locale_support");

        AppPreferences preferences = AppPreferences.getInstance(this);

        String local = preferences.getLanguage();
        // Locale support is offered only when the current language is one of
        // "LocaleTable.localeCodes" (or that list is empty)
        boolean showLocalePref = LocaleTable.localeCodes.length == 0;
        // The scan stops at the first entry equal to the current language; if none matches,
        // showLocalePref stays false and the item is removed below.
        for (int i = 0; i < LocaleTable.localeCodes.length; i++) {
            if (LocaleTable.localeCodes[i].equals(local)) {
                showLocalePref = true;
                break;
            }
        }

        // When the XML has no such item, nothing is wired and nothing is counted.
        if (localePref != null) {
            if (showLocalePref) {
                localePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // If, switched, change user non-latin alphabets (Turkish, Czech etc)
                        // settings
                        boolean enabled = Boolean.valueOf(newValue.toString());
                        // newValue is parsed from its text, so anything other than "true" in any
                        // letter case counts as off; applyLocaleSupport then rewrites all eight
                        // per-language flags from it.
                        applyLocaleSupport(enabled);
                        StatisticsUploader.logEvent("advance_locale", null);
                        return true;
                    }
                });
            } else {
                // Remove the item.
                hiddenPreferenceCount++;
                advanceSmsCategory.removePreference(localePref);
            }
        }
    }

    private void initUnicodePreference() {
        Preference pref_message_unicode = findPreference("pref_key_unicode_charset");
        if (pref_message_unicode != null) {
            // Devices without Unicode support lose the switch, which counts toward the four hidden
            // items.
            if (UnicodeCharset.isSupported()) {
                pref_message_unicode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only turning Unicode on can mark the tip; turning it off leaves the tip
                        // flag unchanged.
                        if ((Boolean)newValue) {
                            Intent intent = getIntent();
                            // getIntent is the Intent that opened this screen, so the tip is
                            // marked only when the opener passed EXTRA_KEY_FROM_SEND_ISSUE_TIPS as
                            // true.
                            if (intent != null
                                    && intent.getBooleanExtra(EXTRA_KEY_FROM_SEND_ISSUE_TIPS,
                                            false)) {
                                SifSettings.setUnicodeTipShown(AppAdvancePreference.this, true);
                            }
                        }
                        StatisticsUploader.logEvent("advance_unicode", null);
                        return true;
                    }
                });
            } else {
                hiddenPreferenceCount++;
                advanceSmsCategory.removePreference(pref_message_unicode);
            }
        }
    }

    private void initSplitMessagePreference() {
        CheckBoxPreference pref_key_split_message = (CheckBoxPreference)findPreference("pref_key_split_message");
        if (pref_key_split_message != null) {
            // The checkbox and its default are set from MmsConfig's current value every time the
            // screen opens, not only from the stored preference.
            boolean enabled = MmsConfig.isSplitMessageEnabled(this);
            pref_key_split_message.setChecked(enabled);
            pref_key_split_message.setDefaultValue(enabled);
            
            // Hidden only when all four checks are false: not dual-SIM, not dual-SIM capable, not
            // multipart capable and splitting currently off. If splitting is on, the switch stays
            // so the user can turn it off.
            if (!DualSimUtil.isDualSimDevice() && !DeviceUtils.isDualSimCapable(this) 
            		&& !DeviceUtils.isMultiPartCapable(this) && !MmsConfig.isSplitMessageEnabled(this)) {
            	hiddenPreferenceCount++;
            	advanceSmsCategory.removePreference(pref_key_split_message);
            	
            } else {
            	pref_key_split_message.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                    	StatisticsUploader.logEvent("advance_split", null);
                        return true;
                    }
                });
            }
        }
    }

    private void initWifiPreference() {
        Preference wifiDeactivationPref = findPreference("pref_key_deactivate_wifi");

        if (wifiDeactivationPref != null) {
            // This removal from the sim 1 APN category is not counted, so it never decides whether
            // the SMS category is dropped.
            if (!DeviceUtils.isWifiDeactivationSupported(this)) {
                apnSim1Category.removePreference(wifiDeactivationPref);
            } else {
                wifiDeactivationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                    	StatisticsUploader.logEvent("advance_wifi", null);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Dual-SIM setup runs the single-SIM setup, which detaches the sim 2 category. It then
     * attaches that category again, puts each SIM's name in both category titles and wires the sim
     * 2 fields the same way as sim 1.
     */
    private void initSim2ApnPreferences() {
        // Set up the sim1 card preferences first.
        initSim1ApnPreferences();

        // Add the new preferences for sim2 card.
        int simname_rID = DualSimUtil.getInstance().getSimResource(776, 1025);
        int simname_rID2 = DualSimUtil.getInstance().getSimResource(776, 1026);
        // Modify name for sim1 and add preference to set sim2 name.
        apnSim1Category.setTitle(getResources().getString(simname_rID) + " "
                + getResources().getString(R.string.pref_title_mms_apn_setting));
        // findPreference searches only what is attached to the screen, so the sim 2 category must
        // be added back before its children are looked up below.
        getPreferenceScreen().addPreference(apnSim2Category);
        apnSim2Category.setTitle(getResources().getString(simname_rID2) + " "
                + getResources().getString(R.string.pref_title_mms_apn_setting));

        usedSim2Preference = (CheckBoxPreference)findPreference("pref_key_used_mms_apn_setting_sim2");
        mmscSim2Preference = (GOsmsEditTextPreference)findPreference("pref_key_mmsc_mms_apn_setting_sim2");
        mmsProxySim2Preference = (GOsmsEditTextPreference)findPreference("pref_key_proxy_mms_apn_setting_sim2");
        mmsPortSim2Preference = (GOsmsEditTextPreference)findPreference("pref_key_port_mms_apn_setting_sim2");

        mmscSim2Preference.setShowKeyBoard(true);
        mmscSim2Preference.setInputType(192);

        mmsProxySim2Preference.setShowKeyBoard(true);
        mmsProxySim2Preference.setInputType(192);

        mmsPortSim2Preference.setShowKeyBoard(true);
        mmsPortSim2Preference.setInputType(InputType.TYPE_CLASS_NUMBER);

        SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isCustomizedSim2Setting = options
                .getBoolean("pref_key_used_mms_apn_setting_sim2", false);
        // Without a custom sim 2 APN, the three fields start detached, and the checkbox listener
        // adds or removes them later.
        if (!isCustomizedSim2Setting) {
            apnSim2Category.removePreference(mmscSim2Preference);
            apnSim2Category.removePreference(mmsProxySim2Preference);
            apnSim2Category.removePreference(mmsPortSim2Preference);
        }

        // Summaries are filled even for detached fields, so they show the stored value once added
        // back; an unset key gives an empty summary.
        String mmsc = options.getString("pref_key_mmsc_mms_apn_setting_sim2", "");
        mmscSim2Preference.setSummary(mmsc);

        String mmsProxy = options.getString("pref_key_proxy_mms_apn_setting_sim2", "");
        mmsProxySim2Preference.setSummary(mmsProxy);

        String mmsPort = options.getString("pref_key_port_mms_apn_setting_sim2", "");
        mmsPortSim2Preference.setSummary(mmsPort);

        usedSim2Preference
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // All three fields are added or removed together, so they are either all
                        // shown or all hidden.
                        boolean enable = (Boolean)newValue;
                        if (enable) {
                            apnSim2Category.addPreference(mmscSim2Preference);
                            apnSim2Category.addPreference(mmsProxySim2Preference);
                            apnSim2Category.addPreference(mmsPortSim2Preference);
                        } else {
                            apnSim2Category.removePreference(mmscSim2Preference);
                            apnSim2Category.removePreference(mmsProxySim2Preference);
                            apnSim2Category.removePreference(mmsPortSim2Preference);
                        }
                        StatisticsUploader.logEvent("advance_apn_setting2", null);
                        return true;
                    }
                });

        mmscSim2Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary mirrors the typed text, and returning true lets that text be stored
                // under the field's key.
                mmscSim2Preference.setSummary((String)newValue);
                return true;
            }
        });

        mmsProxySim2Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mmsProxySim2Preference.setSummary((String)newValue);
                return true;
            }
        });

        mmsPortSim2Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mmsPortSim2Preference.setSummary((String)newValue);
                return true;
            }
        });
    }

    /**
     * Single-SIM setup, also the first step of dual-SIM setup, finds both APN categories, detaches
     * the sim 2 one and wires the sim 1 checkbox and its three fields.
     */
    private void initSim1ApnPreferences() {
        apnSim1Category = (PreferenceCategory)findPreference("pref_key_mms_apn_setting");
        apnSim2Category = (PreferenceCategory)findPreference("pref_key_mms_apn_setting_sim2");
        // Detaching the sim 2 category keeps it off single-SIM screens; initSim2ApnPreferences
        // attaches it again.
        getPreferenceScreen().removePreference(apnSim2Category);

        usedSim1Preference = (CheckBoxPreference)findPreference("pref_key_used_mms_apn_setting");
        mmscSim1Preference = (GOsmsEditTextPreference)findPreference("pref_key_mmsc_mms_apn_setting");
        mmsProxySim1Preference = (GOsmsEditTextPreference)findPreference("pref_key_proxy_mms_apn_setting");
        mmsPortSim1Preference = (GOsmsEditTextPreference)findPreference("pref_key_port_mms_apn_setting");

        mmscSim1Preference.setShowKeyBoard(true);
        mmscSim1Preference.setInputType(192);

        mmsProxySim1Preference.setShowKeyBoard(true);
        mmsProxySim1Preference.setInputType(192);

        mmsPortSim1Preference.setShowKeyBoard(true);
        mmsPortSim1Preference.setInputType(InputType.TYPE_CLASS_NUMBER);

        SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isCustomizedSim1Setting = options.getBoolean("pref_key_used_mms_apn_setting",
                false);
        // The stored flag defaults to false, so the fields stay hidden until the user turns on a
        // custom APN.
        if (!isCustomizedSim1Setting) {
            apnSim1Category.removePreference(mmscSim1Preference);
            apnSim1Category.removePreference(mmsProxySim1Preference);
            apnSim1Category.removePreference(mmsPortSim1Preference);
        }

        // Filled even when the fields are detached, so a re-added field shows its stored value at
        // once.
        String mmsc = options.getString("pref_key_mmsc_mms_apn_setting", "");
        mmscSim1Preference.setSummary(mmsc);

        String mmsProxy = options.getString("pref_key_proxy_mms_apn_setting", "");
        mmsProxySim1Preference.setSummary(mmsProxy);

        String mmsPort = options.getString("pref_key_port_mms_apn_setting", "");
        mmsPortSim1Preference.setSummary(mmsPort);

        usedSim1Preference
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean enable = (Boolean)newValue;
                        if (enable) {
                            apnSim1Category.addPreference(mmscSim1Preference);
                            apnSim1Category.addPreference(mmsProxySim1Preference);
                            apnSim1Category.addPreference(mmsPortSim1Preference);
                        } else {
                            apnSim1Category.removePreference(mmscSim1Preference);
                            apnSim1Category.removePreference(mmsProxySim1Preference);
                            apnSim1Category.removePreference(mmsPortSim1Preference);
                        }
                        StatisticsUploader.logEvent("advance_apn_setting", null);
                        return true;
                    }
                });

        mmscSim1Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Keeps the summary in step with the new text; returning true lets it be stored.
                mmscSim1Preference.setSummary((String)newValue);
                return true;
            }
        });

        mmsProxySim1Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mmsProxySim1Preference.setSummary((String)newValue);
                return true;
            }
        });

        mmsPortSim1Preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mmsPortSim1Preference.setSummary((String)newValue);
                return true;
            }
        });
    }

    /**
     * Rewrites the eight per-language flags so that only positions whose code equals the current
     * language can be on, then rebuilds LocaleTable.enabledLocales from them. Positions 0 to 7 of
     * localeCodes are read by index, so the table needs at least eight entries. Example: enabled
     * true and the language equal to localeCodes[6] sets only pref_key_enable_turkish and leaves
     * enabledLocales holding just LocaleTable.turkishLocale. With enabled false, every flag is
     * false and the array is empty.
     */
    private void applyLocaleSupport(boolean enabled) {
        AppPreferences preferences = AppPreferences.getInstance(this);
        String local = preferences.getLanguage();
        ArrayList<Boolean> enabledLanguages = new ArrayList<Boolean>();
        for (int i = 0; i < LocaleTable.localeCodes.length; i++) {
            if (LocaleTable.localeCodes[i].equals(local) && enabled) {
                enabledLanguages.add(true);
            } else {
                enabledLanguages.add(false);
            }
        }
        SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = options.edit();
        editor.putBoolean("pref_key_enable_greek", enabledLanguages.get(0));
        editor.putBoolean("pref_key_enable_french", enabledLanguages.get(1));
        editor.putBoolean("pref_key_enable_spanish", enabledLanguages.get(2));
        editor.putBoolean("pref_key_enable_portuguese", enabledLanguages.get(3));
        editor.putBoolean("pref_key_enable_polish", enabledLanguages.get(4));
        editor.putBoolean("pref_key_enable_czech", enabledLanguages.get(5));
        editor.putBoolean("pref_key_enable_turkish", enabledLanguages.get(6));
        editor.putBoolean("pref_key_enable_slovak", enabledLanguages.get(7));

        // commit writes synchronously, so the flags are saved before the in-memory locale list is
        // rebuilt.
        editor.commit();
        ArrayList<String> enabledLocales = new ArrayList<String>();

        // These checks follow the same index order as the keys above, so enabledLocales keeps that
        // order.
        if (enabledLanguages.get(0)) {
            enabledLocales.add(LocaleTable.greekLocale);
        }
        if (enabledLanguages.get(1)) {
            enabledLocales.add(LocaleTable.frenchLocale);
        }
        if (enabledLanguages.get(2)) {
            enabledLocales.add(LocaleTable.spanishLocale);
        }
        if (enabledLanguages.get(3)) {
            enabledLocales.add(LocaleTable.portugueseLocale);
        }
        if (enabledLanguages.get(4)) {
            enabledLocales.add(LocaleTable.polishLocale);
        }
        if (enabledLanguages.get(5)) {
            enabledLocales.add(LocaleTable.czechLocale);
        }
        if (enabledLanguages.get(6)) {
            enabledLocales.add(LocaleTable.turkishLocale);
        }
        if (enabledLanguages.get(7)) {
            enabledLocales.add(LocaleTable.slovakLocale);
        }

        int len = enabledLocales.size();
        // The shared static array is replaced by a new one sized to the count, which can be zero.
        LocaleTable.enabledLocales = new String[len];
        for (int j = 0; j < len; j++) {
            LocaleTable.enabledLocales[j] = enabledLocales.get(j);
        }
    }
}
