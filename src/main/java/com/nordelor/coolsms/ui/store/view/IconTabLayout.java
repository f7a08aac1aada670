/*
 * A two-tab bar, theme and sticker, whose icons and label colours show which tab is selected.
 * setView inflates the child layout into this view and stores its four children. themeSelected and
 * stickerSelected use those stored children, so setView must run first. Selection changes only
 * icons and text colours; no click handling is set up here.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.customcontrols.CustomizedTextView;

public class IconTabLayout extends LinearLayout{

    private ImageView themeIcon;

    private CustomizedTextView themeText;

    private ImageView stickerIcon;

    private CustomizedTextView stickerText;

    public IconTabLayout(Context context) {
        super(context);
    }

    public IconTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setView(Context context) {
        // Passing true attaches the inflated views as children of this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.icon_tab_layout, this, true);

        themeIcon = (ImageView)findViewById(R.id.theme_icon);
        themeText = (CustomizedTextView) findViewById(R.id.theme_text);
        stickerIcon = (ImageView)findViewById(R.id.sticker_icon);
        stickerText = (CustomizedTextView) findViewById(R.id.sticker_text);

        // The starting state matches themeSelected, plus the label texts, which are set only here.
        setBackgroundResource(R.color.white);
        setGravity(Gravity.CENTER);
        themeIcon.setImageResource(R.drawable.buttom_tab_theme_selected);
        themeText.setText(R.string.cooltheme_theme_name);
        // Colours are read from the application's resources rather than from this view's context.
        themeText.setTextColor(MmsApp.getApplication().getResources().getColor(R.color.store_tab_buttom_color_selected));

        stickerIcon.setImageResource(R.drawable.buttom_tab_sticker_unselect);
        stickerText.setText(R.string.coolsticker_sticker_name);
        stickerText.setTextColor(MmsApp.getApplication().getResources().getColor(R.color.store_tab_buttom_color_unselect));
    }

    public void themeSelected() {
        themeIcon.setImageResource(R.drawable.buttom_tab_theme_selected);
        themeText.setTextColor(MmsApp.getApplication().getResources().getColor(R.color.store_tab_buttom_color_selected));

        stickerIcon.setImageResource(R.drawable.buttom_tab_sticker_unselect);
        stickerText.setTextColor(MmsApp.getApplication().getResources().getColor(R.color.store_tab_buttom_color_unselect));
    }

    /**
     * Mirror of themeSelected: the sticker tab takes the selected icon and colour, the theme tab
     * the unselected ones.
     */
    public void stickerSelected() {
        themeIcon.setImageResource(R.drawable.buttom_tab_theme_unselect);
        themeText.setTextColor(MmsApp.getApplication().getResources().getColor(R.color.store_tab_buttom_color_unselect));

        stickerIcon.setImageResource(R.drawable.buttom_tab_sticker_selected);
        stickerText.setTextColor(MmsApp.getApplication().getResources().getColor(R.color.store_tab_buttom_color_selected));
    }
}
