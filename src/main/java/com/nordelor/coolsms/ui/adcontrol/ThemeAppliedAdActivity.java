/*
 * Shows the theme_applied_ad layout and gives behavior to three image buttons. One opens the theme
 * launcher and closes this screen, and the other two open store pages through MarketLinks. The
 * AdMob and Facebook ad views are only looked up here and are filled nowhere in this class.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.MarketLinks;
import com.nordelor.coolsms.ui.coollaucher.ThemeLauncher;
import com.nordelor.coolsms.util.PackageUtil;

public class ThemeAppliedAdActivity extends Activity {
    private String tag = ThemeAppliedAdActivity.class.getSimpleName();


    private View admobContentLayout;
    private View admobAppLayout;

    private View fbAdLayout;
    private ImageView fbCoverImage;
    private TextView fbTitleView;
    private Button fbDownloadButton;

    private ImageView themeMoreButton;
    private ImageView zcameraButton;

    private ImageView zspeedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_applied_ad);
        // Checks for the Facebook app package; the returned value is not kept.
        PackageUtil.checkPackage(MmsApp.getMmsApp(), "com.facebook.katana");
        admobContentLayout = findViewById(R.id.admob_content_ad_layout);
        admobAppLayout = findViewById(R.id.admob_appad_layout);

        setupFbAd();
    }

    private void setupFbAd() {
        fbAdLayout = findViewById(R.id.fb_ad_layout);
        fbCoverImage = (ImageView) findViewById(R.id.fb_cormImage);
        fbTitleView = (TextView) findViewById(R.id.fb_title);
        fbDownloadButton = (Button) findViewById(R.id.fb_ad_download);


        themeMoreButton = (ImageView) findViewById(R.id.theme_more);
        themeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the launch keeps back navigation from returning to this screen.
                ThemeLauncher.launch(ThemeAppliedAdActivity.this);
                finish();
            }
        });

        zcameraButton = (ImageView) findViewById(R.id.theme_zcamera);
        zcameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A market: scheme URL whose encoded referrer carries utm campaign parameters; the
                // other button passes an https store URL to the same helper.
                String url = "market://details?id=com.jb.zcamera&referrer=utm_source%3Dzsms%26utm_medium%3DHyperlink%26utm_campaign%3Dtraffic";
                MarketLinks.openMarket(url, ThemeAppliedAdActivity.this);
            }
        });

        zspeedButton = (ImageView) findViewById(R.id.theme_zspeed);
        zspeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://play.google.com/store/apps/details?id=com.gto.zero.zboost&referrer=utm_source%3DZeroSMS%26utm_medium%3DHyperlink%26utm_campaign%3DThemepage";
                MarketLinks.openMarket(url, ThemeAppliedAdActivity.this);
            }
        });

    }

}
