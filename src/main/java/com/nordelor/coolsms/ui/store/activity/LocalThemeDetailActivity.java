/*
 * Shows one locally installed theme: a swipeable gallery of preview images with dot indicators,
 * its title, a delete action and an apply button. onCreate gets two theme managers, finds the
 * views and then fills them from the "themeName" intent extra. The built-in "Default" theme gets a
 * single bundled preview, while other themes read three previews from the local store and their
 * title from the theme's own package file. Applying starts an ad load, and only when the loader
 * calls back is the theme applied, a success dialog shown and, 1.5 seconds later, the
 * recommendation screen opened in place of this one.
 */
package com.nordelor.coolsms.ui.store.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicActivity;
import com.nordelor.coolsms.modules.resource.ApkResourceLoader;
import com.nordelor.coolsms.ui.adcontrol.AdLoader;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.imageload.ImageStorage;
import com.nordelor.coolsms.ui.store.adaptar.ThemeGalleryAdapter;
import com.nordelor.coolsms.ui.store.material.widget.ProgressView;
import com.nordelor.coolsms.ui.store.view.TwoWayAdapterView;
import com.nordelor.coolsms.ui.store.view.TwoWayGallery;
import com.nordelor.coolsms.util.FileUtils2;

import java.util.ArrayList;

public class LocalThemeDetailActivity extends BasicActivity {

    private ImageView deleteIcon;
    private Button downloadButton;
    private TwoWayGallery previewGallery;
    private LinearLayout indicatorContainer;
    private ThemeGalleryAdapter previewAdapter;
    private ThemeManager themeManager;
    private ArrayList previewImages = new ArrayList();
    /**
     * The store-side theme manager has the same simple name as the imported ThemeManager, so it is
     * written fully qualified; it supplies the preview drawables and deletes theme files.
     */
    private com.nordelor.coolsms.ui.store.ThemeManager localThemeStore;
    private CommonTopPanel topPanel;
    /**
     * Starts as the intent extra, which is a file name for non-default themes, and is cut to the
     * part before the last dot in setupViews; that shortened form is what gets compared with the
     * active theme and passed to applyTheme.
     */
    private String themeName;
    /**
     * Assigned only in the Default branch and when the theme file exists.
     */
    private String themeTitle;
    private ProgressView progressView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_theme_detail_activity);
        localThemeStore = com.nordelor.coolsms.ui.store.ThemeManager.getInstance();
        themeManager = ThemeManager.getInstance();
        initViews();
        setupViews();
    }

    private void initViews() {
        previewGallery = (TwoWayGallery) findViewById(R.id.theme_detail_preview);
        downloadButton = (Button) findViewById(R.id.theme_details_download);
        indicatorContainer = (LinearLayout) findViewById(R.id.bottom_indicator);
        topPanel = (CommonTopPanel) findViewById(R.id.local_detail_top);
        progressView = (ProgressView) findViewById(R.id.ad_loading_progress);
    }

    private void setupViews() {
        themeName = getIntent().getStringExtra("themeName");

        // The delete icon is inflated from its own layout and appended to the top panel, centred
        // vertically, instead of being part of this screen's layout.
        View view = getLayoutInflater().inflate(R.layout.local_detail_delete_imagine, null);
        deleteIcon = (ImageView) view.findViewById(R.id.delete_theme);
        deleteIcon.setImageResource(R.drawable.local_theme_delete);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);
        topPanel.addView(view);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        // The built-in theme has one bundled preview and cannot be deleted, so the delete icon and
        // the dot row are hidden.
        if (themeName.equals("Default")) {
            Drawable themeIcon = getResources().getDrawable(R.drawable.local_theme_default);
            previewImages.add(themeIcon);
            themeTitle = themeName;
            deleteIcon.setVisibility(View.GONE);
            indicatorContainer.setVisibility(View.GONE);
        } else {
            // Preview indices 1 to 3 are requested, giving three gallery pages for a downloaded
            // theme.
            for (int i = 1; i < 4; i++) {
                previewImages.add(localThemeStore.getPreviewDrawable(themeName, i));
            }

            // The path is built from the full file name, before the extension is stripped on the
            // next line.
            String themePath = ImageStorage.getThemeDirPath() + themeName;
            // The name must contain a dot; for example "sample.theme.apk" becomes "sample.theme",
            // which is then used as the package to look resources up in.
            themeName = themeName.substring(0, themeName.lastIndexOf("."));

            if (FileUtils2.exists(themePath)) {
                // The theme file is loaded as an APK so that its own string resources can be read.
                Resources themeResource = ApkResourceLoader.loadApkResources(
                        MmsApp.getApplication(), themePath);

                // getIdentifier returns 0 when that package has no such string, and then this
                // app's own cooltheme_theme_name string is used as the title.
                int id = themeResource.getIdentifier(
                        "cooltheme_theme_name", "string", themeName);

                if (id != 0) {
                    themeTitle = themeResource.getString(id);
                } else {
                    themeTitle = getResources().getString(R.string.cooltheme_theme_name);
                }
            }
        }
        // Records a detail-view event, using a different event name for names that start with the
        // free prefix.
        if (themeName.startsWith("cool.sms.theme.free")) {
            StatisticsUploader.recordEvent(themeName,"c000_gs",3,0,-1,null,"-1 ; -1;-1");
        } else {
            StatisticsUploader.recordEvent(themeName,"c000_gs_pa",3,0,-1,null,"-1 ; -1;-1");
        }
        previewAdapter = new ThemeGalleryAdapter(this, previewImages);
        previewGallery.setAdapter(previewAdapter);
        previewGallery.setSelection(0);
        // The gallery spacing is converted from 10 dp, so DisplayUtils must be initialised first.
        DisplayUtils.initDisplay(this);
        previewGallery.setSpacing(DisplayUtils.dpToPx(10.0F));

        // One dot is added per preview image, and only the first is highlighted, matching
        // setSelection(0) above.
        for (int i = 0; i < previewImages.size(); i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            View bottomPoint = LayoutInflater.from(this).inflate(
                    R.layout.theme_detail_bottom_point, null);
            bottomPoint.setLayoutParams(layoutParams);
            if (i == 0) {
                ImageView pointImage = (ImageView) bottomPoint
                        .findViewById(R.id.point_imageview);
                pointImage.setBackgroundResource(R.drawable.indicator_shape);
            }
            indicatorContainer.addView(bottomPoint);
        }

        // On each page change every dot is reset: the one at the selected position gets the
        // highlighted shape and all the others get the unselected one. Each dot view is cast to a
        // LinearLayout that holds the point image.
        previewGallery.setOnItemSelectedListener(new TwoWayAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TwoWayAdapterView parent, View view, int position, long id) {
                if (indicatorContainer != null) {
                    for (int i = 0; i < previewImages.size(); i++) {
                        LinearLayout ll = (LinearLayout) indicatorContainer
                                .getChildAt(i);
                        ImageView pointImage = (ImageView) ll
                                .findViewById(R.id.point_imageview);
                        if (i == position) {
                            pointImage
                                    .setBackgroundResource(R.drawable.indicator_shape);
                        } else {
                            pointImage
                                    .setBackgroundResource(R.drawable.indicator_shape_unselected);

                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(TwoWayAdapterView parent) {
            }

        });
        topPanel.setTitle(themeTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the button reflects a theme change made while this screen was in
        // the background.
        refreshApplyButton();
    }

    private void refreshApplyButton() {
        String activeThemeName = themeManager.getThemeName();

        // When this theme is already active, the button becomes a non-clickable label and the
        // delete icon is hidden, so the active theme cannot be deleted from here.
        if (activeThemeName.equals(themeName)) { // show
            // "Applied"
            downloadButton.setText(R.string.mine_resource_theme_detail_applyed_btn);
            downloadButton.setBackgroundResource(R.color.theme_detail_button_applyed_bg);
            downloadButton.setClickable(false);
            deleteIcon.setVisibility(View.GONE);
        } else {
            downloadButton.setText(R.string.mine_resource_theme_detail_apply_btn);
            downloadButton.setBackgroundResource(R.color.theme_detail_button_bg);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (themeName.startsWith("com.nordelor.sms.theme.pay")) {
                        StatisticsUploader.recordEvent(themeName,"i000_gs_pa",3,0,-1,null,"-1;-1");
                    } else {
                        StatisticsUploader.recordEvent(themeName,"i000_gs",3,0,-1,null,"-1;-1");
                    }
                    // Set before the ad load so that applyThemeAfterAd acts only for a callback
                    // that follows a click.
                    applyRequested = true;
                    showAdThenApply();
                }
            });
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(themeTitle);
        alertDialog.setMessage(R.string.mine_resource_delete_theme_content);
        alertDialog.setNegativeButton(R.string.mine_resource_delete_theme_cancel, null);
        alertDialog.setPositiveButton(R.string.progress_dialog_btn_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the original intent extra rather than themeName, because themeName
                        // has already lost its file extension.
                        localThemeStore.deleteTheme(getIntent().getStringExtra("themeName"));
                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references to the preview drawables once the screen is destroyed.
        previewImages.clear();
    }

    /**
     * Set by an apply click and cleared by applyThemeAfterAd, so one click applies the theme at
     * most once even if the loader reports back more than once.
     */
    boolean applyRequested;
    Dialog successDialog;
    Dialog adDialog;

    void showAdThenApply() {
        // the theme is applied once the ad loader reports back
        AdLoader adLoader = new AdLoader(this, 2686);
        AdLoader.LoadCallback loadCallback = new AdLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                applyThemeAfterAd();
            }
        };
        adLoader.load(loadCallback, null);
    }

    /**
     * Closes any ad dialog still showing, then shows the success dialog before switching the
     * theme; the Default theme is applied by passing the messaging app's own package name.
     */
    void applyThemeAfterAd() {
        if (applyRequested) {
            applyRequested = false;
            if (adDialog != null && adDialog.isShowing()) {
                adDialog.dismiss();
                adDialog = null;
            }

            showSuccessDialog();
            if (themeName.equals("Default")) {
                ThemeManager.getInstance().applyTheme(MmsApp.MESSAGING_PACKAGE_NAME);
            } else {
                ThemeManager.getInstance().applyTheme(themeName);
            }
        }
    }

    /**
     * Hides the progress view and builds a non-cancelable confirmation dialog, but shows it only
     * if the activity is not already finishing.
     */
    void showSuccessDialog() {
        dismissProgress();
        Dialog dialog = new Dialog(this, R.style.continue_to_ad_dialog);
        dialog.setContentView(R.layout.set_active_theme_success);
        dialog.setCancelable(false);
        TextView textView = (TextView) dialog.findViewById(R.id.set_activie_theme_success_text);
        if (!isFinishing()) {
            dialog.show();
            successDialog = dialog;
            // Runs 1500 ms later on the dialog's view: it dismisses the dialog, starts
            // RecommendThemeActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities
            // above an existing instance, and finishes this screen with the bottom_in and
            // bottom_out animations. Any exception in this step is caught and ignored.
            dialog.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (successDialog != null) {
                            successDialog.dismiss();
                            successDialog = null;
                        }
                        Intent intent = new Intent(LocalThemeDetailActivity.this, RecommendThemeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        LocalThemeDetailActivity.this.overridePendingTransition(R.anim.bottom_in,R.anim.bottom_out);
                        LocalThemeDetailActivity.this.finish();
                    } catch (Throwable t) {

                    }
                }
            }, 1500);
        }
    }

    /**
     * Both progress helpers do nothing if the progress view was not found in the layout.
     */
    public void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.start();
        }
    }

    public void dismissProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
            progressView.stop();
        }
    }
}
