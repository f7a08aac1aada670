/*
 * Step view for choosing whether the private box entry icon is hidden. Tapping the icon area flips
 * its checkbox, records the new state and reports it to a PrivateBoxActionListener. The
 * constructor's Bundle decides which callback fires, and checkPurchase lazily places a
 * PurchaseLockView over the panel container.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.background.pro.StatisticsUploader;

public class SetPrivacyEntryView extends LinearLayout {
	public static final String SHOW_PREV = "show_prev";
	public static final String SHOW_NEXT = "show_next";
	public static final String SHOW_CONFIRM = "show_confirm";
	public static final String SHOW_CANCEL = "show_cancel";
	
	private Activity activity;

	private View iconView;
	private boolean hidden;

	private boolean showNext;
	private boolean showConfirm;
	private PrivateBoxActionListener navigationListener;
	private PurchaseLockView purchaseLock;
	
	/**
	 * arg must not be null, because readArguments reads booleans from it directly.
	 */
	public SetPrivacyEntryView(Activity context, Bundle arg) {
		super(context);
		activity = context;
		init(arg);
	}

	private void init(Bundle arg) {
		readArguments(arg);
		inflateViews();
		setTipTexts();
	}

	private void readArguments(Bundle arg) {
		showNext = arg.getBoolean(SHOW_NEXT);
		showConfirm = arg.getBoolean(SHOW_CONFIRM);
	}
	
	private void inflateViews() {
		LayoutInflater.from(activity).inflate(R.layout.set_privacy_entry_view, this, true);
		setOrientation(VERTICAL);
		iconView = findViewById(R.id.icon);
		final CheckBox checkBox = (CheckBox) iconView.findViewById(R.id.btn0);
		iconView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
				// hidden follows the checkbox only after a tap; before any tap it keeps its
				// default of false.
				hidden = checkBox.isChecked();
				notifyNavigation();
				StatisticsUploader.logEvent("pb_left_entry", null);
			}
		});
		checkBox.setChecked(isProEnabled());
	}
	
	/**
	 * Sends the state under the extra key "hiden". When both flags are set only onNext fires; when
	 * neither is set, or no listener is registered, nothing is sent.
	 */
	private void notifyNavigation() {
		if (navigationListener != null) {
			Intent i = new Intent();
			i.putExtra("hiden", hidden);
			if (showNext) {
				navigationListener.onNext(this, i);
			} else if (showConfirm) {
				navigationListener.onConfirm(this, i);
			}
		}
	}

	private boolean isProEnabled() {
		return MmsConfig.isPrivateBoxEntry();
	}
	
	private void setTipTexts() {
		TextView iconText = (TextView) iconView.findViewById(R.id.text0);
		iconText.setText(R.string.private_pro_entry_icon_text);
		TextView text1 = (TextView) findViewById(R.id.step1);
		text1.setText(R.string.private_pro_entry_tip_first);
		TextView text2 = (TextView) findViewById(R.id.step2);
		text2.setText(R.string.private_pro_entry_tip_text);
		TextView text3 = (TextView) findViewById(R.id.step3);
		text3.setText(R.string.private_pro_entry_tip_next);
	}
	
	public void setOnNavigationListener(PrivateBoxActionListener l) {
		navigationListener = l;
	}

	/**
	 * The lock view is built once and reused, so later calls only rerun the purchase check; the
	 * panel view must be a FrameLayout for the cast.
	 */
	public void checkPurchase() {
        if (purchaseLock == null) {
            purchaseLock = new PurchaseLockView(activity, (FrameLayout)findViewById(R.id.panel));
        }
        purchaseLock.checkPurchase();
    }
}
