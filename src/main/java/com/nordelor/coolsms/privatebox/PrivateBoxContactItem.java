/*
 * A list row for a private box contact: once inflation finishes it finds its name and phone text
 * views, and bindData fills them in.
 */
package com.nordelor.coolsms.privatebox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.tag.CheckedLayout;

public class PrivateBoxContactItem extends CheckedLayout {
	private TextView nameView = null;
	private TextView phoneView = null;

	public PrivateBoxContactItem(Context context) {
		super(context);
	}

	public PrivateBoxContactItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nameView = (TextView) findViewById(R.id.name);
		phoneView = (TextView) findViewById(R.id.phone);
	}
	
	/**
	 * This only works after onFinishInflate has run; before that both view fields are still null.
	 */
	public void bindData(String name, String phone) {
		nameView.setText(name);
		phoneView.setText(phone);
	}
}
