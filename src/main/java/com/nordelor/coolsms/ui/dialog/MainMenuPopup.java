/*
 * Shows a popup menu dialog at a given screen position, and every tappable row passes its clicks
 * to the one listener the caller supplies. The constructor inflates the layout, sets the window
 * attributes, looks up the rows and reads the screen size once. showAt then decides which rows
 * appear, places the window and shows it. The width and height stored at construction are what
 * showAt uses for its landscape offset, so they are not read again after a rotation.
 */
package com.nordelor.coolsms.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.MmsConfig;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;

public class MainMenuPopup extends Dialog {

    private Activity activity = null;
    private View coolThemeView = null;
    private View privateBoxView = null;
    private View harassmentInterceptionView = null;
    private View coolDialerView = null;
    private ImageView adImageView = null;
    private TextView adTextView = null;
    private View settingView = null;
    private View noAdSettingView = null;
    /**
     * One listener serves every row, so the caller has to tell the rows apart from the View passed
     * to onClick.
     */
    private View.OnClickListener clickListener = null;
    /**
     * Captured once in the constructor from the default display and read only by showAt.
     */
    private int screenWidth;
    private int screenHeight;
    private View mainAdView;
    private View divider0View;
    private View divider1View;
    private View divider2View;
    private View divider3View;
    private View dividerNoAdsView;

    public MainMenuPopup(Activity activity, View.OnClickListener clickListener) {
        super(activity, R.style.popupmenu);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.mainview_popup_menu, null);
        this.activity = activity;
        this.clickListener = clickListener;
        // Acts only on events that are not ACTION_DOWN, in practice the key release. Menu and Back
        // both close the popup while it is showing and consume the event. Any other key is passed
        // on by returning false.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        if (isShowing()) {
                            dismiss();
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        if (isShowing()) {
                            dismiss();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        // The content view must be set before initView, because findViewById on a dialog searches
        // that content. initView must in turn run before setNoAdVisibility, which uses the row
        // views that initView assigns.
        setContentView(view);
        initProperties();
        initView();
        setNoAdVisibility(AdConfig.isEnabled());
        WindowManager wm = (WindowManager) MmsApp.getApplication().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private void initProperties() {
        // With TOP|LEFT gravity, the x and y set in showAt are offsets from the top-left corner,
        // and WRAP_CONTENT lets the window take the menu's measured size.
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSPARENT;
        params.alpha = 1f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    /**
     * Row visibility is applied again on every call, so a change to the private box setting shows
     * up the next time the menu opens. The theme row is always shown, while the dialer row and its
     * divider are always hidden.
     */
    public void showAt(int left, int top) {
        coolThemeView.setVisibility(View.VISIBLE);
        divider0View.setVisibility(View.VISIBLE);
        if (MmsConfig.isPrivateBoxEntry()) {
            privateBoxView.setVisibility(View.GONE);
            divider1View.setVisibility(View.GONE);
        } else {
            privateBoxView.setVisibility(View.VISIBLE);
            divider1View.setVisibility(View.VISIBLE);
        }
        coolDialerView.setVisibility(View.GONE);
        divider2View.setVisibility(View.GONE);

        // In landscape the x offset is shifted by the difference of the screen sides
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: with 1920 by 1080 captured and left 100, x becomes 840 + 100 = 940.
            // Math.abs gives the same 840 whichever orientation the size was captured in.
            params.x = Math.abs(screenWidth - screenHeight) + left;
        } else {
            params.x = left;
        }
        params.y = top;
        getWindow().setAttributes(params);
        show();
    }

    /**
     * Every tappable row, including the ad row and the no-ad row, gets the same shared listener.
     * The ad image, the ad text and the dividers are only looked up.
     */
    private void initView() {
        coolThemeView = findViewById(R.id.cool_theme);
        coolThemeView.setOnClickListener(clickListener);
        privateBoxView = findViewById(R.id.private_box);
        privateBoxView.setOnClickListener(clickListener);
        harassmentInterceptionView = findViewById(R.id.harassment_interception);
        harassmentInterceptionView.setOnClickListener(clickListener);
        settingView = findViewById(R.id.setting);
        settingView.setOnClickListener(clickListener);
        coolDialerView = findViewById(R.id.cool_dialer);
        coolDialerView.setOnClickListener(clickListener);

        adImageView = (ImageView) findViewById(R.id.main_menu_popup_ad_img);
        adTextView = (TextView) findViewById(R.id.mian_menu_popup_ad);
        mainAdView = findViewById(R.id.main_ad);
        mainAdView.setOnClickListener(clickListener);
        noAdSettingView = findViewById(R.id.noad_setting);
        dividerNoAdsView = findViewById(R.id.divider_noads);
        noAdSettingView.setOnClickListener(clickListener);

        divider0View = findViewById(R.id.divider0);
        divider1View = findViewById(R.id.divider1);
        divider2View = findViewById(R.id.divider2);
        divider3View = findViewById(R.id.divider3);

    }

    public void setNoAdVisibility(boolean visible) {
        noAdSettingView.setVisibility(View.GONE);
        dividerNoAdsView.setVisibility(View.GONE);
    }

    /** Applies the current ad setting to the rows, as the constructor does. */
    public void updateAd(boolean adEnabled) {
        setNoAdVisibility(adEnabled);
    }

}
