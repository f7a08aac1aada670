/*
 * A top bar that inflates its own title layout and takes its background and title colour from
 * ThemeManager. Tapping the title finishes the hosting Activity. The title text comes from the
 * titleText XML attribute or from setTitle.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.theme.ThemeManager;

public class ThemeAppliedTopPanel extends LinearLayout {

  private Context context;
  private ThemeManager theme;
  private TextView titleView;

  public ThemeAppliedTopPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public ThemeAppliedTopPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, -1);
  }

  public ThemeAppliedTopPanel(Context context) {
    super(context);
    init(context, null, -1);
  }

  private void init(Context context, AttributeSet attrs, int defStyle) {
    this.context = context;
    this.theme = ThemeManager.getInstance();
    // With attachToRoot true, the layout's views become children of this panel, and initTitle's
    // findViewById depends on that.
    LayoutInflater.from(context).inflate(R.layout.theme_applied_top_panel, this, true);
    setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_top_panel));
    initTitle(attrs);
  }

  private void initTitle(AttributeSet attrs) {
    this.titleView = (TextView) findViewById(R.id.top_panel_title_name);
    this.titleView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // When the context is not an Activity, the tap does nothing.
        if (context instanceof Activity) {
          ((Activity) context).finish();
        }
      }
    });
    titleView.setTextColor(theme.getColorStateList(R.color.cooltheme_title_text_color));
    if (attrs != null) {
      TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.ThemeTopPanel);
      // titleText is read from the app namespace as a resource reference. A literal string or a
      // missing attribute gives 0 and leaves the inflated default text.
      int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "titleText", 0);
      if (id > 0) {
        this.titleView.setText(id);
      }
      typed.recycle();
    }
  }

  public void setTitle(String text) {
    // Replaces any title set from titleText in XML.
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
}
