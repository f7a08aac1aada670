/*
 * Adds only constructors that pass through to JellyBeanSpanFixCustomizedTextView. It is the type
 * that TelLinkMovementMethod casts to when it sets the span-touch flags and opens the number
 * dialog.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

public class JellyBeanSpanFixRobotoLightCustomizedTextView extends JellyBeanSpanFixCustomizedTextView {

  public JellyBeanSpanFixRobotoLightCustomizedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public JellyBeanSpanFixRobotoLightCustomizedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JellyBeanSpanFixRobotoLightCustomizedTextView(Context context) {
    super(context);
  }

}
