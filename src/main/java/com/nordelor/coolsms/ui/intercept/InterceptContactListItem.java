/*
 * Shows one row of the block or allow list and offers a remove button. After inflation the row
 * finds its text views and wires the button. A click asks for confirmation, then reads the row's
 * tag as a BlackListBean and removes that number from the list selected by type. So whoever fills
 * the row must call setType and set the bean as the view's tag, as well as calling bindView.
 */
package com.nordelor.coolsms.ui.intercept;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.privacy.ISecurityAndPrivacy;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;

public class InterceptContactListItem extends RelativeLayout {

	/**
	 * Defaults to BLACK_LIST until setType is called.
	 */
	private int type = InterceptContactListActivity.BLACK_LIST;
	private TextView nameView;
	private TextView numberView;
	private ImageButton removeButton;
	/**
	 * Cast to Activity when the confirmation dialog opens, so the row must be built with an
	 * Activity context.
	 */
	private Context context;

	public InterceptContactListItem(Context context) {
		super(context);
		this.context = context;
	}

	public InterceptContactListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public InterceptContactListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		nameView = (TextView) findViewById(R.id.name);
		numberView = (TextView) findViewById(R.id.number);
		removeButton = (ImageButton) findViewById(R.id.remove);

		setupRemoveButton();
	}

	private void setupRemoveButton() {
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title is chosen at click time from the current type.
				int title = type == InterceptContactListActivity.WHITE_LIST
						? R.string.delete_white_list
						: R.string.delete_black_list;
				DialogUtil.showConfirmDialog((Activity) context, title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bean is read when the user confirms, so it reflects the row's
						// current tag; a missing tag removes nothing.
						ISecurityAndPrivacy.BlackListBean bean = (ISecurityAndPrivacy.BlackListBean) InterceptContactListItem.this.getTag();
						switch (type) {
							case InterceptContactListActivity.BLACK_LIST:
								if (bean != null) {
									ISecurityAndPrivacy.getInstance().removeNumber(bean.getNumber());
								}
								break;
							case InterceptContactListActivity.WHITE_LIST:
								if (bean != null) {
									SmsInterceptionManager.getInstance().removeWhitelistNumber(bean.getNumber());
								}
								break;
						}
					}
				});

			}
		});
	}

	public void setType(int type) {
		this.type = type;
	}

	public void bindView(ISecurityAndPrivacy.BlackListBean bean) {
		// A null bean leaves the previous text in place. The name view shows the bean's type
		// string and the number view shows its label.
		if (bean != null) {
			nameView.setText(bean.getType());
			numberView.setText(bean.getLabel());
		}
	}

}
