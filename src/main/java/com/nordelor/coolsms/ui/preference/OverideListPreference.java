/*
 * A ListPreference that replaces the framework dialog with a CustomAlertDialog holding a
 * single-choice ListView built from its entries. showDialog refreshes the cached entries, values,
 * current value and title, builds the list view, and shows the dialog with only a cancel button;
 * tapping a row records its index, reports a positive click and dismisses. On close the chosen
 * index is mapped to entryValues and, if change listeners accept it, stored with setValue. Cancel
 * and the back key report a negative click.
 */
package com.nordelor.coolsms.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.lang.manager.LangManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;

public class OverideListPreference  extends ListPreference{

	protected CustomAlertDialog dialog;
	protected CharSequence[] entryValues;
	protected CharSequence[] entries;
	protected String value;
	/**
	 * Index into entries of the row to check; -1 when the current value matches no entry, which is
	 * what findIndexOfValue returns.
	 */
	public int mClickedDialogEntryIndex = 0;
	
	private Context context;
	
	private CharSequence dialogMessage;

	private CharSequence dialogTitle;
	
	public OverideListPreference(Context context) {
		super(context, null);
		
		entries = this.getEntries();
		entryValues = this.getEntryValues();
		value = this.getValue();
		
		// With no attributes the cached fields start empty; onPrepareDialogBuilder rereads them
		// when the dialog opens.
		mClickedDialogEntryIndex = findSelectedIndex();

		this.context = context;
		
		this.dialogMessage = getDialogMessage();
		this.dialogTitle = getDialogTitle();
	}

	public OverideListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);   
		
		// The LangManager call runs before entries and titles are cached below, so whatever it
		// applies to this preference is what gets cached.
		if(LangManager.getInstance(getContext()) != null){
			LangManager.getInstance(getContext()).applyToPreference(this, attrs);
		}
		
		entries = this.getEntries();
		entryValues = this.getEntryValues();
		value = this.getValue();
		
		mClickedDialogEntryIndex = findSelectedIndex();

		this.context = context;
		
		this.dialogMessage = getDialogMessage();
		this.dialogTitle = getDialogTitle();
	}
	
	private int findSelectedIndex() {
        return findIndexOfValue(value);
    }
	
	/**
	 * Builds and shows the dialog itself instead of the DialogPreference path;
	 * onPrepareDialogBuilder is called with null only to refresh the cached fields.
	 */
	protected void showDialog(Bundle state) {
		onPrepareDialogBuilder(null);
		// A negative click is reported before showing, so a dismissal without any row click is
		// treated as negative.
		onClick(null, DialogInterface.BUTTON_NEGATIVE);
		mClickedDialogEntryIndex = findSelectedIndex();
		dialog = new CustomAlertDialog(context);
        dialog.setTitle(dialogTitle);
        
        // onCreateDialogView here always returns a list view, so the message branch is only
        // reached by a subclass returning null.
        View contentView = onCreateDialogView();
        if (contentView != null) {
        	onBindDialogView(contentView);
        	dialog.setCustomView(contentView);
        } else {
        	dialog.setMessage(dialogMessage);
        }
        
        if (state != null) {
        	dialog.onRestoreInstanceState(state);
        }
        
        // Passing this as dismiss listener routes dismissal to DialogPreference.onDismiss, which
        // then calls onDialogClosed.
        dialog.setOnDismissListener(this);
        dialog.setNegativeButton(
				        		context.getResources().getString(R.string.cancel), 
				        		new DialogInterface.OnClickListener() {  
									@Override  
									public void onClick(DialogInterface dialog, int which) {
										OverideListPreference.this.onClick(null, DialogInterface.BUTTON_NEGATIVE);
									}  
				        		}
        						); 

        dialog.show(); 
        // The key listener is set after show and returns false, so the back key still closes the
        // dialog normally; it fires for key down and key up alike, each re-reporting a negative
        // click first.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					OverideListPreference.this.onClick(null, DialogInterface.BUTTON_NEGATIVE);
				}
				return false;
			}
		});
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		entries = this.getEntries();
		entryValues = this.getEntryValues();
		value = this.getValue();
		
		mClickedDialogEntryIndex = findSelectedIndex();

		this.dialogMessage = getDialogMessage();
		this.dialogTitle = getDialogTitle();
	}
	
	@Override
    protected View onCreateDialogView() {
        ListView listView = (ListView) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_list_view, null);
        listView.setAdapter(createAdapter());
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        
        // Example: value "b" with entryValues {"a","b"} gives index 1, which is checked and
        // scrolled to; an unmatched value gives -1 and row 0 is only shown checked, without
        // changing the stored value.
        if (mClickedDialogEntryIndex == -1) {
        	//未选择任何项时选中第一
        	listView.setItemChecked(0, true);
        	listView.setSelection(0);
        } else {
        	listView.setSelection(mClickedDialogEntryIndex);
            listView.setItemChecked(mClickedDialogEntryIndex, true);
        }
        listView.setOnItemClickListener(createItemClickListener());
        return listView;
    }

    /**
     * Rows show entries, not entryValues, using the entries array cached at prepare time.
     */
    protected ListAdapter createAdapter() {
        return new ArrayAdapter<CharSequence>(context,
                R.layout.item, entries);
    }
    
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position indexes entries, and onDialogClosed matches it to entryValues by
                // the same position.
                mClickedDialogEntryIndex = position;
                OverideListPreference.this.onClick(null, 
                		DialogInterface.BUTTON_POSITIVE);
                // Dismissing after the positive click makes onDialogClosed receive true.
                dialog.dismiss();
            }
        };
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The parent is told false so it does not apply its own selection; this override applies
        // the value itself below.
        super.onDialogClosed(false);
        // Guards against -1, a missing values array, or an index past its end; for example index 3
        // with three values is ignored.
        if (positiveResult && mClickedDialogEntryIndex >= 0
                && entryValues != null && mClickedDialogEntryIndex < 
                entryValues.length) {
            String value = entryValues[mClickedDialogEntryIndex].toString();
            // setValue runs only if callChangeListener accepts the new value string.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
    
    @Override
	protected void onSetInitialValue(boolean restorePersistedValue, 
    										Object defaultValue) {
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		// Runs after the parent's own handling: restores the persisted string with the cached
		// value as fallback, or uses the default value cast to String when not restoring.
		setValue(restorePersistedValue ? this.getPersistedString(value) 
													: (String) defaultValue);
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
