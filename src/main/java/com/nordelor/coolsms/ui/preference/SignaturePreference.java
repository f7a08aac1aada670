/*
 * A dialog preference for editing a single text value, shown in a CustomAlertDialog with an
 * EditText instead of the framework dialog. showDialog refreshes title and message, inflates the
 * signature layout, binds the current text into the field and asks for the keyboard, then adds
 * cancel and OK buttons. OK hides the keyboard and reports a positive click; on close the field's
 * text becomes both the summary and the persisted value through setText. Instance state carries
 * the text only when the preference is not persistent.
 */
package com.nordelor.coolsms.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.util.AppUtil;

public class SignaturePreference extends LangDialogPreference {
	private EditText editText;
	private Context context;
	private String text;
	private boolean checked;
	private CustomAlertDialog dialog;
	private CharSequence dialogTitle;
	private CharSequence dialogMessage;
	

    public SignaturePreference(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	this.context = context;
   } 
    
    /**
     * Stores the text and persists it at once; persistString does nothing when the preference is
     * not persistent.
     */
    public void setText(String text) {
        this.text = text;
        persistString(text);
    }
    
    public String getText() {
        return this.text; 
    }
    
    public boolean getCheck() {
    	return checked;
    }

    @Override  
    protected View onCreateDialogView() {
        LayoutInflater inflater = 
        	(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.signature_preference_view, null); 
        return view;
    }
    
    @Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		this.dialogMessage = getDialogMessage();
		this.dialogTitle = getDialogTitle();
	}
    
    /**
     * Replaces the DialogPreference flow, so the framework's builder and its own buttons are not
     * used; the dismiss listener routes closing back to onDialogClosed.
     */
    protected void showDialog(Bundle state) {
		onPrepareDialogBuilder(null);
		dialog = new CustomAlertDialog(context);
        dialog.setTitle(dialogTitle);
        
        View contentView = onCreateDialogView();
        if (contentView != null) {
        	// onBindDialogView looks up the edit box here, before the dialog is shown, so editText
        	// is set before either button can run.
        	onBindDialogView(contentView);
        	dialog.setCustomView(contentView);
        } else {
        	dialog.setMessage(dialogMessage);
        }
        
        if (state != null) {
        	dialog.onRestoreInstanceState(state);
        }
        
        dialog.setOnDismissListener(this);
        dialog.setNegativeButton(
				        		context.getResources().getString(R.string.cancel), 
				        		new DialogInterface.OnClickListener() {  
									@Override  
									public void onClick(DialogInterface dialog, int which) {
										SignaturePreference.this.onClick(null, DialogInterface.BUTTON_NEGATIVE);
									}  
				        		}
        						); 
        dialog.setPositiveButton(
				        		context.getResources().getString(R.string.ok), 
				        		new DialogInterface.OnClickListener() {  
									@Override  
									public void onClick(DialogInterface dialog, int which) {
										// Hidden here, while the field is still attached; on dismiss
										// it has no window token.
										((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
												.hideSoftInputFromWindow(editText.getWindowToken(), 0);
										// Reporting positive here means a following dismissal is
										// treated as positive and the text is saved.
										SignaturePreference.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
									}  
				        		}
  						);         
        dialog.show();
	}
	
	
    @Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		editText = (EditText)view.findViewById(R.id.editbox);
		// Called before the dialog is shown, so the field is not yet on screen at this point.
		AppUtil.showKeyboardDelayed(context, editText);
		
		// The cursor is placed after the existing text; for null text the field is emptied and no
		// selection is set.
		editText.setText(getText());
		if (getText() != null) {
			editText.setSelection(getText().length());
		}
	}

	
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        // Unlike the list preference, the parent receives the real result; the edited value is
        // then applied only for a positive close.
        super.onDialogClosed(positiveResult);

    	if (positiveResult) {
    		
	        // Example: typing "Regards" sets the summary to "Regards" and persists it via setText.
	        String value = editText.getText().toString();
	        this.setSummary(value);
	        
	        setText(value);
    	}
     
    }
    
    @Override  
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index); 
    }
    
    @Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the persisted string is used with the current text as fallback;
        // otherwise the default is stored and persisted through setText.
        setText(restorePersistedValue ? this.getPersistedString(text) : (String) defaultValue);
    }   
    
    public EditText getEditText() {
		return editText;
	}

	@Override
    protected Parcelable onSaveInstanceState() { 
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.text = getText();
        // Only the single slot of the one-element array carries the flag.
        myState.check[0] = getCheck();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class comparison, so only this SavedState, not a subclass or the plain parent
        // state, takes the custom path.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The parent state is restored first, then the text.
        setText(myState.text);
    }
    
    /**
     * After the parent's state the parcel holds the text string followed by the boolean array; the
     * reading constructor must consume them in the same order writeToParcel writes them, and
     * readBooleanArray needs the stored array to match the one-element length of check.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String text;
        boolean []check = {false};
        
        public SavedState(Parcel source) {
            super(source);
            text = source.readString();
            source.readBooleanArray(check);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
            dest.writeBooleanArray(check);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * CREATOR is the field the Parcelable mechanism uses to rebuild this state from a parcel.
         */
        public static final Parcelable.Creator CREATOR =
                new Parcelable.Creator() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);

            }

            public SavedState[] newArray(int size) {
                return new SavedState[size]; 
            }    
        };
    }
}
