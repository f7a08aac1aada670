/*
 * A preference row that shows the current notification icon, taken from
 * MessagingNotification.getNotificationIcon, in the row's standard icon slot each time the row is
 * bound.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nordelor.coolsms.modules.lang.widget.LangPreference;
import com.nordelor.coolsms.transaction.MessagingNotification;

public class CustomNotifyIconPreference extends LangPreference {
    
    private ImageView iconView;

    public CustomNotifyIconPreference(Context context) {
        super(context);
    }

    public CustomNotifyIconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomNotifyIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // findViewById returns null when the bound layout has no android.R.id.icon view, and
        // setNotifyIcon then does nothing.
        iconView = (ImageView)view.findViewById(android.R.id.icon);
        setNotifyIcon();
    }
    
    private int getNotifyIcon() {
        return MessagingNotification.getNotificationIcon();
    }
    
    /**
     * Can be called again after binding to refresh the shown icon; before the first bind iconView
     * is null and nothing happens.
     */
    public void setNotifyIcon() {
        int notifyIconResid = getNotifyIcon();
        if (iconView != null) {
            iconView.setImageResource(notifyIconResid);
            iconView.setVisibility(View.VISIBLE);
        }
        
    }

}
