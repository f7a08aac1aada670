/*
 * Title bar that inflates top_panel_layout into itself and applies the theme background, title
 * colour and back icon. It takes its title from a titleText attribute and finishes the hosting
 * Activity when the back icon is tapped. Every constructor ends in init, which must inflate before
 * initTitle and initBack look up their child views.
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

public class CommonTopPanel extends LinearLayout {

    private Context context;

    private TextView titleView;

    private ImageView backView;

    public CommonTopPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
         init(context, attrs, defStyle);
    }

    public CommonTopPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public CommonTopPanel(Context context) {
        super(context);
        init(context, null, -1);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // attachToRoot true makes the inflated views children of this panel, and the findViewById
        // calls below rely on that.
        LayoutInflater.from(context).inflate(R.layout.top_panel_layout, this, true);
        setBackgroundResource(R.drawable.cooltheme_top_panel);
        initTitle(attrs);
        initBack();
    }

    private void initTitle(AttributeSet attrs) {
        titleView = (TextView) findViewById(R.id.top_panel_title_name);
        titleView.setTextColor(context.getResources().getColor(R.color.cooltheme_title_text_color));
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeTopPanel);
            // Only a resource reference yields a positive id; a literal string or a missing
            // attribute gives 0 and leaves the layout's own title text.
            int titleRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "titleText", 0);
            if (titleRes > 0) {
                titleView.setText(titleRes);
            }

            a.recycle();
        }
    }

    private void initBack() {

        backView = (ImageView) findViewById(R.id.top_panel_back_view);
        backView.setImageResource(R.drawable.cooltheme_top_back_icon);
        backView.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is not an Activity instance, the tap does nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    /**
     * Replaces any title set from the attribute.
     */
    public void setTitle(String title) {
        if (null != titleView) {
            titleView.setText(title);
        }
    }

}
