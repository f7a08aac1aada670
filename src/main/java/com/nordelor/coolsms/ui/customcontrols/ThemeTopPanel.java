/*
 * A top bar with a title and a back icon, both styled from ThemeManager. Tapping the back icon
 * finishes the hosting Activity. init inflates top_panel_layout into the panel before initTitle
 * and initBackView look up its children, so inflation must run first. Unlike ThemeAppliedTopPanel,
 * the title itself does not respond to taps.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.theme.ThemeManager;

public class ThemeTopPanel extends LinearLayout {

  private Context context;
  private ThemeManager theme;
  private TextView titleView;
  private ImageView backView;

  public ThemeTopPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public ThemeTopPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, -1);
  }

  public ThemeTopPanel(Context context) {
    super(context);
    init(context, null, -1);
  }

  private void init(Context context, AttributeSet attrs, int defStyle) {
    this.context = context;
    this.theme = ThemeManager.getInstance();
    // attachToRoot true makes the inflated views children of this panel, which the later
    // findViewById calls rely on.
    LayoutInflater.from(context).inflate(R.layout.top_panel_layout, this, true);
    setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_top_panel));
    initTitle(attrs);
    initBackView();
  }

  private void initTitle(AttributeSet attrs) {
    this.titleView = (TextView) findViewById(R.id.top_panel_title_name);
    titleView.setTextColor(theme.getColorStateList(R.color.cooltheme_title_text_color));
    if (attrs != null) {
      TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.ThemeTopPanel);
      // Only a resource reference sets the text. A literal string or a missing attribute returns
      // 0, and the layout's default text stays.
      int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "titleText", 0);
      if (id > 0) {
        this.titleView.setText(id);
      }
      typed.recycle();
    }
  }

  private void initBackView() {
    this.backView = (ImageView) findViewById(R.id.top_panel_back_view);
    this.backView.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_top_back_icon));
    // The icon and its pressed-state background both come from the current theme.
    this.backView.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_icon_background_selector));
    this.backView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // When the context is not an Activity, tapping the back icon does nothing.
        if (context instanceof Activity) {
          ((Activity) context).finish();
        }
      }
    });
  }

  /**
   * Overrides any title taken from titleText at construction.
   */
  public void setTitle(String text) {
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

}
