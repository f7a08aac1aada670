/*
 * A list row that shows an order label and a keyword, with a remove button. The button asks for
 * confirmation and then removes the shown keyword through SmsInterceptionManager. Child views are
 * looked up in onFinishInflate, so bindView works only on an instance inflated from a layout that
 * contains the order, value and remove ids.
 */
package com.nordelor.coolsms.ui.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;

public class FilterListItem extends LinearLayout {
    private TextView orderView;
    private TextView valueView;
    private ImageButton removeButton;

    /**
     * Kept for the confirmation dialog, which casts it to Activity, so this row must be inflated
     * with an Activity context.
     */
    private Context context;

    public FilterListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        orderView = (TextView) findViewById(R.id.order);
        valueView = (TextView) findViewById(R.id.value);
        removeButton = (ImageButton) findViewById(R.id.remove);

        setupRemoveButton();
    }

    private void setupRemoveButton() {
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showConfirmDialog((Activity) context,
                        R.string.delete_keyword_tip,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The keyword to remove is read from the value text at click time,
                                // so it matches whatever bindView last set on a recycled row.
                                SmsInterceptionManager.getInstance()
                                        .removeKeyword(valueView.getText().toString());
                            }
                        });
            }
        });
    }

    public void bindView(String order, String value) {
        orderView.setText(order);
        valueView.setText(value);
    }
}
