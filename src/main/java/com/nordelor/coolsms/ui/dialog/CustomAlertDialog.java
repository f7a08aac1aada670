/*
 * Provides an app-styled alert dialog built from one layout with a title, a message panel, a slot
 * for custom views and a positive/negative button row. The message and custom panels stay hidden
 * until setMessage or setCustomView fills them. Each button runs its listener and then closes the
 * dialog unless that button's dismiss flag was turned off. show() hides the button row when no
 * button was set and swallows any failure from the window.
 */
package com.nordelor.coolsms.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;

public class CustomAlertDialog extends Dialog {

	private View topPanel;
	private View contentPanel;
	private View customPanel;
	private View buttonPanel;
	private Button positiveButton;
	private Button negativeButton;
	private View dialogRoot;
	private Context context;
	private View customView;
	
	/**
	 * When true, a tap on that button closes the dialog after its listener runs; the setDismissOn*
	 * methods change them.
	 */
	private boolean dismissOnPositive = true;
	private boolean dismissOnNegative = true;
	private boolean dismissOnCancelFlag = true;
	
	public CustomAlertDialog(Context context) {
		super(context, R.style.CustomDialog);

		setContentView(R.layout.custom_dialog);

		dialogRoot = findViewById(R.id.custom_dialog);
		this.context = context;
		Window win = getWindow();
		WindowManager.LayoutParams attributes = win.getAttributes();
		attributes.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		attributes.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		win.setAttributes(attributes);

		topPanel = dialogRoot.findViewById(R.id.topPanel);
		contentPanel = dialogRoot.findViewById(R.id.contentPanel);
		buttonPanel = dialogRoot.findViewById(R.id.buttonPanel);
		customPanel = dialogRoot.findViewById(R.id.customPanel);

		// These stay hidden until setMessage or setCustomView makes them visible.
		contentPanel.setVisibility(View.GONE);

		customPanel.setVisibility(View.GONE);

	}

	@Override
	public void setTitle(CharSequence str) {
		((TextView) topPanel.findViewById(R.id.title)).setText(str);
	}

	@Override
	public void setTitle(int str) {
		((TextView) topPanel.findViewById(R.id.title)).setText(str);
	}

	/**
	 * Reads the title TextView, so it returns what setTitle put there.
	 */
	public CharSequence getTitle() {
		return ((TextView) topPanel.findViewById(R.id.title)).getText();
	}

	public void hideTitle() {
		topPanel.setVisibility(View.GONE);

	}

	public void showTitle() {
		topPanel.setVisibility(View.VISIBLE);
	}

	public void setMessage(CharSequence str) {
		contentPanel.setVisibility(View.VISIBLE);
		((TextView) contentPanel.findViewById(R.id.content)).setText(str);
	}

	/**
	 * Each call adds another view to the frame, so repeated calls stack views; getCustomView
	 * returns only the most recently added one.
	 */
	public void setCustomView(View v) {
		customPanel.setVisibility(View.VISIBLE);
		((FrameLayout) customPanel.findViewById(R.id.custom)).addView(v);
		customView = v;
	}

	public void removeCustomView(View v) {
		((FrameLayout) customPanel.findViewById(R.id.custom)).removeView(v);
		// The tracked view is cleared only when it is the one removed.
		if (customView == v) {
			customView = null;
		}
	}

	public View getCustomView() {
		return customView;
	}

	public void setCustomView(int id) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setCustomView(inflater.inflate(id, null, false));

	}

	/**
	 * Listeners receive this dialog and BUTTON_POSITIVE; a null listener still gets the
	 * close-on-tap behaviour.
	 */
	public void setPositiveButton(String text, final OnClickListener listener) {
		positiveButton = (Button) buttonPanel.findViewById(R.id.button_positive);
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(text);

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
				if (dismissOnPositive) {
					dismiss();
				}
			}
		});
	}

	public void setNegativeButton(String text, final OnClickListener listener) {
		negativeButton = (Button) buttonPanel.findViewById(R.id.button_negative);
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(text);

		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(CustomAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);

				if (dismissOnNegative) {
					dismiss();
				}
			}
		});
	}

	@Override
	public void show() {
		// The button row is hidden only if neither setPositiveButton nor setNegativeButton ran
		// before show.
		if ((positiveButton == null && negativeButton == null)) {
			buttonPanel.setVisibility(View.GONE);
		}
		// Any Throwable from showing the window is caught, so a failed show returns quietly and
		// leaves the dialog unshown.
		try {
			super.show();
		} catch (Throwable e) {

		}

	}

	public void setDismissOnPositive(boolean dismissOnPositive) {
		this.dismissOnPositive = dismissOnPositive;
	}

	public void setDismissOnNegative(boolean dismissOnNegative) {
		this.dismissOnNegative = dismissOnNegative;
	}

	public Button getPositiveButton() {
		return positiveButton;
	}

	public void enableLinkMovement() {
		// Makes links in the message text clickable; setMessage should supply text with link
		// spans.
		if (contentPanel!=null) {
			TextView contentText = (TextView) contentPanel.findViewById(R.id.content);
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
