/*
 * Builds the settings screen for interception from a preference XML resource. It links the
 * black-list, white-list and keyword entries to their editing screens. The white-list entry is
 * shown only while the block-unknown check box is on, both when the screen starts and on each
 * change. Preferences are looked up in onCreate, and onStart wires their intents and listeners, so
 * onStart depends on initPreferences having run.
 */
package com.nordelor.coolsms.ui.intercept;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicPreferenceActivity;
import com.nordelor.coolsms.modules.lang.widget.LangPreferenceCategory;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.security.KeywordNumberPreActivity;

public class SmsInterceptSettingActivity extends BasicPreferenceActivity {
    LangPreferenceCategory category;
    private Preference blackListPref;
    private Preference whiteListPref;
    private Preference keywordListPref;
    private CheckBoxPreference blockUnknownPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.intercept_setting);
        // The preferences are added before the custom layout is set, and the title and theme are
        // then applied to views from that layout.
        setContentView(R.layout.custom_preference_screen);
        applyListStyle();
        setupTitle();
        applyTheme();
        initPreferences();
    }
    
    private void setupTitle() {
        CommonTopPanel panel = (CommonTopPanel) findViewById(R.id.title_bar);
        panel.setTitle(getString(R.string.intercept_setting).toString());
    }

    private void initPreferences() {
        category = (LangPreferenceCategory) findPreference("blocker_settings");
        blackListPref = findPreference("pref_key_edit_black_list");
        whiteListPref = findPreference("pref_key_edit_white_list");
        Intent it = new Intent(this, InterceptContactListActivity.class);
        // Both lists open InterceptContactListActivity. The "type" extra tells them apart: 1 here
        // for the white list, 0 in bindPreferenceListeners for the black list.
        it.putExtra("type", 1);
        whiteListPref.setIntent(it);
        keywordListPref = findPreference("pref_key_edit_keyword_list");
        blockUnknownPref = (CheckBoxPreference) findPreference("pref_key_my_mode_block_unknow_number");

    }

    private void bindPreferenceListeners() {
        Intent i = new Intent(this, InterceptContactListActivity.class);
        i.putExtra("type", 0);
        blackListPref.setIntent(i);
        Intent i2 = new Intent(this, KeywordNumberPreActivity.class);
        keywordListPref.setIntent(i2);
        // On entry the white-list entry is shown or hidden to match the saved state of the check
        // box.
        if (blockUnknownPref.isChecked()) {
            category.addPreference(whiteListPref);
        } else if (whiteListPref != null) {
            category.removePreference(whiteListPref);
        }
        // Returning false lets the check box toggle as usual.
        blockUnknownPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        blockUnknownPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isChecked = (Boolean) newValue;
                if (isChecked) {
                    category.addPreference(whiteListPref);
                } else {
                    category.removePreference(whiteListPref);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindPreferenceListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
