/*
 * A RelativeLayout with no added behaviour; its three constructors pass straight to
 * RelativeLayout's, so it can be built in code or inflated from XML.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ThemeStyleTopRelativeLayout extends RelativeLayout {

  public ThemeStyleTopRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ThemeStyleTopRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ThemeStyleTopRelativeLayout(Context context) {
    super(context);
  }

}
