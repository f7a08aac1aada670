/*
 * An edit-text preference that shows its own CustomAlertDialog in place of the stock dialog,
 * holding a text value that each setText persists and a check flag kept only in memory. showDialog
 * builds the dialog, binds the inflated edit_text view through onBindDialogView and routes OK and
 * Cancel into the inherited button handling; onDialogClosed then copies the edited text back
 * through setText when the change listener accepts it. When the preference is not persistent, text
 * and check survive state saving through the nested SavedState parcel.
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
import android.widget.EditText;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.lang.widget.LangEditTextPreference;
import com.nordelor.coolsms.ui.customcontrols.CustomizedEditText;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.util.AppUtil;

public class GOsmsEditTextPreference extends LangEditTextPreference {
	/**
	 * Current value; setText stores it here and also hands it to persistString.
	 */
	private String text;
	/**
	 * Never persisted; onSetInitialValue resets it to false, and only SavedState carries it across
	 * a restore.
	 */
	private boolean check;
	private CustomAlertDialog dialog;
	private CustomizedEditText editText;
	/**
	 * When true, showDialog refills the field and opens the keyboard once the dialog is visible.
	 */
	private boolean showKeyboard = false;
	/**
	 * Applied to the edit field on every bind; stays 0 until setInputType is called.
	 */
	private int inputType = 0;

	private CharSequence dialogTitle;
	private CharSequence dialogMessage;
	/**
	 * Kept from the constructor because showDialog builds the dialog and reads button strings from
	 * it.
	 */
	private Context context;
	public GOsmsEditTextPreference(Context context) {
		super(context);
		this.context = context;
	}

	public GOsmsEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}

	public void setText(String text) {
		this.text = text;
		persistString(text);
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public String getText() {
		return this.text;
	}

	public boolean getCheck() {
		return this.check;
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater aInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return aInflater.inflate(R.layout.edit_text_dialog, null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Only caches title and message for showDialog; the builder is never touched, which is why
		// showDialog can pass null.
		dialogMessage = getDialogMessage();
		dialogTitle = getDialogTitle();
	}
	
	@Override
	protected void showDialog(Bundle state) {
		onPrepareDialogBuilder(null);
		dialog = new CustomAlertDialog(context);
		dialog.setTitle(dialogTitle);
		// Binding before setCustomView means editText is assigned and filled with the current text
		// before the dialog is shown.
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
        // This preference is the dismiss listener, so closing the dialog reaches the inherited
        // dismiss handling that ends in onDialogClosed.
        dialog.setOnDismissListener((DialogInterface.OnDismissListener)this);
		
        dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // -2 and -1 are the platform's negative and positive button codes, so the
                // inherited onClick records the same choice a stock dialog would report.
                GOsmsEditTextPreference.this.onClick(null, -2);
            }
        });
		
        dialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                GOsmsEditTextPreference.this.onClick(null, -1);
            }
        });
		
        dialog.show();
        
		// After show the text is set again and the cursor moved to its end, e.g. text "abc" gives
		// selection 3; with null text no selection is set.
		if (showKeyboard && editText != null) {
			AppUtil.showKeyboardDelayed(context, editText);
			editText.setText(getText());
			if (getText() != null) {
				editText.setSelection(getText().length());
			}
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The dialog layout must hold a CustomizedEditText with id edit_text for this cast to
		// succeed.
		editText = (CustomizedEditText) view.findViewById(R.id.edit_text);
		editText.setText(getText());
		editText.setInputType(inputType);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Only a positive close reads the field, and the value is stored only if
			// callChangeListener accepts it; the keyboard is hidden either way.
			String value = editText.getText().toString();
			if (callChangeListener(value)) {
				setText(value);
			}
		}
		AppUtil.hideKeyboard(context, editText);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// On restore the persisted string is read with the current text as fallback; otherwise the
		// XML default from onGetDefaultValue is used.
		setText(restoreValue ? getPersistedString(text) : (String) defaultValue);
		setCheck(false);
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * 非持久化时,把文本和是否选中的状态保存到SavedState中.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference keeps its text in storage, so only the superclass state is
		// returned.
		if (isPersistent()) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.text = getText();
		myState.check[0] = getCheck();

		return myState;
	}

	/**
	 * 当有中断恢复的时候,系统会执行该方法.<br/>
	 * 在这个中断方法中我们恢复一些永久性的和临时性的属性
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class match is required, so any other state object, a subclass included, goes
		// straight to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// 如果state不存在或者state中获取不到我们的保存数据(SavedState)
			// 就要将state传递给父类
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;// 转换为我们的自定义的SavedState
		super.onRestoreInstanceState(myState.getSuperState());// 将父类超类保存的数据进行传递
		// 恢复自定义的文本和是否选中的属性
		this.setText(myState.text);
		this.setCheck(myState.check[0]);
	}

	/**
	 * 该Preference中用到的SavedState,用来保存临时性的文本和临时性的是否被选中的属性
	 */
	private static class SavedState extends Preference.BaseSavedState {
		String text;
		/**
		 * One-element array because the flag is parcelled with writeBooleanArray; readBooleanArray
		 * fills this existing array, whose length must match the written one.
		 */
		boolean[] check = { false };

		public SavedState(Parcel source) {
			super(source);
			text = source.readString();
			// Reads follow the write order in writeToParcel: superclass data, then text, then the
			// check array.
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

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}

	public void setShowKeyBoard(boolean show) {
		this.showKeyboard = show;
	}

	public void setInputType(int type) {
		this.inputType = type;
	}

}
