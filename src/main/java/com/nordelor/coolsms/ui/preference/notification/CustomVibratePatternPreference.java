/*
 * A vibration-pattern list preference that replaces the standard dialog with a CustomAlertDialog
 * holding a single-choice list. Tapping an entry previews its pattern on the vibrator. OK stores
 * the entry value under this preference's key, copies that stored value to the matching pattern
 * key for received, sent or private-box messages, and updates the summary. Any close cancels the
 * preview vibration. getVibratePatternPreference turns a comma-separated string into the long
 * array the vibrator takes, falling back to the default pattern resource when a part is not a
 * number.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.lang.manager.LangManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;

public class CustomVibratePatternPreference extends ListPreference {
    private Context context = null;
    private SharedPreferences prefs = null;
    private String key = null;
    private Vibrator vibrator;

    /**
     * Index into entries and entryValues of the row picked in the dialog; -1 when the current
     * value matches no entry.
     */
    public int mClickedDialogEntryIndex = 0;
    private CharSequence dialogMessageText;
    private CharSequence dialogTitleText;
    protected CustomAlertDialog dialog;
    protected String savedValue;
    protected CharSequence[] entries;
    protected CharSequence[] entryValues;

    public CustomVibratePatternPreference(Context context) {
        super(context);
        entries = getEntries();
        entryValues = getEntryValues();
        // The initial value is read from the received-message pattern key whatever this
        // preference's own key is; onPrepareDialogBuilder later replaces it with getValue().
        savedValue = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_receive_vibrate_pattern_show",
                        context.getResources().getString(R.string.pref_vibrate_pattern_default));
        mClickedDialogEntryIndex = findSelectedIndex();

        this.context = context;
        dialogMessageText = getDialogMessage();
        dialogTitleText = getDialogTitle();
        init(context);
        if (mClickedDialogEntryIndex != -1)
            setSummary(entries[mClickedDialogEntryIndex]);
    }

    public CustomVibratePatternPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same setup as the one-argument constructor, except LangManager is first applied to this
        // preference and its attributes when an instance exists.
        if (LangManager.getInstance(getContext()) != null) {
            LangManager.getInstance(getContext()).apply(this, attrs);
        }
        entries = getEntries();
        entryValues = getEntryValues();
        savedValue = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_receive_vibrate_pattern_show",
                        context.getResources().getString(R.string.pref_vibrate_pattern_default));
        mClickedDialogEntryIndex = findSelectedIndex();
        this.context = context;
        dialogMessageText = getDialogMessage();
        dialogTitleText = getDialogTitle();
        init(context);
        if (mClickedDialogEntryIndex != -1)
            setSummary(entries[mClickedDialogEntryIndex]);
    }

    private void init(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.key = getKey();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Passing false keeps ListPreference from saving its own clicked index. The value is saved
        // here from mClickedDialogEntryIndex instead, and callChangeListener may veto it.
        super.onDialogClosed(false);

        if (positiveResult && mClickedDialogEntryIndex >= 0 && entryValues != null) {
            String value = entryValues[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }

        if(positiveResult) {

            // setValue has just persisted the entry under key, so this reads the new value back.
            // It reads the old value if the change was vetoed, or the default resource if nothing
            // is stored.
            String pattern = getStoredPattern();
            // Each "_show" key maps to the same name without "_show"; any other key saves nothing
            // here.
            if (key. equals("pref_key_receive_vibrate_pattern_show")) {
                savePattern("pref_key_receive_vibrate_pattern",pattern);
            }else if (key. equals("pref_key_send_vibrate_pattern_show")) {
                savePattern("pref_key_send_vibrate_pattern",pattern);
            }else if (key. equals("pref_key_private_box_vibrate_pattern_show")) {
                savePattern("pref_key_private_box_vibrate_pattern",pattern);    
            }
            if (mClickedDialogEntryIndex != -1) {
                setSummary(entries[mClickedDialogEntryIndex]);
            }
        }

        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private String getStoredPattern() {

        // Falls back to the default pattern string when nothing is stored under key.
        return prefs.getString(key, context.getString(R.string.pref_vibrate_pattern_default));
    }

    private boolean savePattern(String key, String savedValue ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, savedValue);
        return editor.commit();
    }

    /**
     * Example: "0,500,200,500" gives {0, 500, 200, 500}. A part that is not a number, as with "",
     * which splits to one empty string, makes parseLong throw, and the default pattern resource is
     * parsed instead. A null context or string gives null.
     */
    public static long[] getVibratePatternPreference(Context context, String patternString) {
        if (context != null && patternString != null) {
            String[] patternStringList = patternString.split(",");
            long[] pattern;
            try {
                pattern = parsePattern(patternStringList);

            } catch (Exception e) {
                pattern = parsePattern(context.getString(R.string.pref_vibrate_pattern_default).split(","));

            }
            return pattern;
        }
        return null;
    }

    private static long[] parsePattern(String[] patternStringList) {
        // A zero-length array, which "," splits to, gives null rather than an empty pattern.
        if (patternStringList != null && patternStringList.length > 0) {
            long[] pattern = new long[patternStringList.length];
            for (int i = 0; i < patternStringList.length; i++) {
                pattern[i] = Long.parseLong(patternStringList[i]);
            }
            return pattern;
        }
        return null;
    }


    private int findSelectedIndex() {
        final String value = savedValue;
        // findIndexOfValue returns -1 when savedValue is not among entryValues.
        return this.findIndexOfValue(value);
    }

    @Override
    protected void showDialog(Bundle state) {

        // The builder argument is ignored; this call only refreshes entries, the current value,
        // the selected index and the dialog texts.
        onPrepareDialogBuilder(null);
        mClickedDialogEntryIndex = findSelectedIndex();
        dialog = new CustomAlertDialog(context);
        dialog.setTitle(dialogTitleText);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            dialog.setCustomView(contentView);
        } else {
            dialog.setMessage(dialogMessageText);
        }

        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }

        dialog.setOnDismissListener(this);
        // Both buttons go through DialogPreference.onClick, which records the button. On
        // dismissal, the listener set above reports to onDialogClosed whether positive was the
        // recorded button.
        dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CustomVibratePatternPreference.this.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        dialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CustomVibratePatternPreference.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        });

        dialog.show();

        // Set after show; back records the negative button and returns false, so the key event is
        // not consumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    CustomVibratePatternPreference.this.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                }
                return false;
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        entries = getEntries();
        entryValues = getEntryValues();
        savedValue = getValue();
        mClickedDialogEntryIndex = findSelectedIndex();

        dialogMessageText = getDialogMessage();
        dialogTitleText = getDialogTitle();
    }

    @Override
    protected View onCreateDialogView() {
        ListView listView = (ListView) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_list_view, null);
        ListAdapter adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // With no matching value the first row is shown checked, but mClickedDialogEntryIndex
        // stays -1. So OK without a tap sets no value and leaves the summary.
        if (mClickedDialogEntryIndex == -1) {
            listView.setItemChecked(0, true);
            listView.setSelection(0);
        } else {
            listView.setSelection(mClickedDialogEntryIndex);
            listView.setItemChecked(mClickedDialogEntryIndex, true);
        }
        AdapterView.OnItemClickListener clickListener = createItemClickListener();
        listView.setOnItemClickListener(clickListener);
        return listView;
    }

    protected ListAdapter createAdapter() {
        return new ArrayAdapter<CharSequence>(
                context, R.layout.item, entries);
    }

    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                mClickedDialogEntryIndex = position;
                ListView listview = (ListView) dialog.getCustomView();
                if (listview != null) {
                    listview.setSelection(mClickedDialogEntryIndex);
                    listview.setItemChecked(mClickedDialogEntryIndex, true);
                }
                // The vibrator is fetched once, on the first tap; a repeat index of -1 plays the
                // pattern once.
                if (vibrator == null) {
                    vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                }
                String selectValue = entryValues[mClickedDialogEntryIndex].toString();
                long[] pattern = getVibratePatternPreference(context, selectValue);
                vibrator.vibrate(pattern, -1);
            }
        };
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // When restoring, the persisted string is read with savedValue as the fallback; otherwise
        // the declared default is used.
        setValue(restoreValue ? getPersistedString(savedValue) : (String) defaultValue);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
    }

}
