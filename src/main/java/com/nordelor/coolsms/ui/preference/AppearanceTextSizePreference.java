/*
 * A list preference for the app's text size that shows the saved choice as its summary and stops
 * the app when the user confirms a different size. Both constructors capture the stored value
 * once, and onDialogClosed compares the newly stored value against that captured one.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.nordelor.coolsms.MmsApp;

public class AppearanceTextSizePreference extends OverideListPreference {

    private PrefsReader prefReader = null;
    private Context context2;
    private String savedTextSize;

    public AppearanceTextSizePreference(Context context) {
        super(context);
        context2 = context;
        prefReader = new PrefsReader(context2);
        // Read once here; onDialogClosed compares against this captured value, not against what
        // the dialog last showed.
        savedTextSize = prefReader.getString("pref_key_appearance_text_size", "default");
        entries = getEntries();
        mClickedDialogEntryIndex = findSelectedIndex();

        // -1 means the stored value matches no entry value, so the summary is left unset.
        if (mClickedDialogEntryIndex != -1) {
            // entries holds the display labels, so the summary shows the label at that index, not
            // the stored value.
            CharSequence[] entryValues = entries;
            setSummary(entryValues[mClickedDialogEntryIndex]);
        }
    }

    public AppearanceTextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        context2 = context;
        prefReader = new PrefsReader(context2);
        savedTextSize = prefReader.getString("pref_key_appearance_text_size", "default");
        entries = getEntries();
        mClickedDialogEntryIndex = findSelectedIndex();

        if (mClickedDialogEntryIndex != -1) {
            CharSequence[] entryValues = entries;
            setSummary(entryValues[mClickedDialogEntryIndex]);
        }
    }

    private int findSelectedIndex() {
        return findIndexOfValue(savedTextSize);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Restart Package if TextSize has changed

            String textSize = prefReader.getString("pref_key_appearance_text_size", "default");
            // The value is re-read from storage after the base handling; confirming the same size
            // as before causes no restart.
            if (!savedTextSize.equals(textSize)) {
                restartPackage();
            }
        }
    }

    public void restartPackage() {
        try {
            // Any failure while stopping the app is swallowed, so the dialog closes normally
            // either way.
            MmsApp.stop(false);
        } catch (Exception e) {
        }
    }
}
