/*
 * URL span whose tap hands the URL and the tapped view's context to PackageUtil.openUrl instead of
 * the default URLSpan handling.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.text.style.URLSpan;
import android.view.View;

import com.nordelor.coolsms.util.PackageUtil;

public class CustomUrlSpan extends URLSpan {

    public CustomUrlSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        PackageUtil.openUrl(widget.getContext(), this.getURL());
    }

}
