/*
 * Adds only three constructors, which pass through to JellyBeanSpanFixCustomizedTextView. It gets
 * that class's link-span and touch handling, and TelLinkMovementMethod does not cast to this type.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;

public class JellyBeanSpanFixRobotoRegularCustomizedTextView extends JellyBeanSpanFixCustomizedTextView {

  public JellyBeanSpanFixRobotoRegularCustomizedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public JellyBeanSpanFixRobotoRegularCustomizedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JellyBeanSpanFixRobotoRegularCustomizedTextView(Context context) {
    super(context);
  }

}
