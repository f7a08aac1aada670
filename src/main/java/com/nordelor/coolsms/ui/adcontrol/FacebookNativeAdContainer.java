/*
 * Binds a Facebook native ad into child views of this layout that it finds by id, and sizes the
 * cover image from the ad. initAD stores the statistics inputs and attaches a listener, whose
 * onAdLoaded calls bindAd. bindAd fills the title, body and button, adds an AdChoices view, shows
 * the icon and media view, hides the preset cover and registers the view for clicks. onMeasure
 * then sets the cover height from the stored image size, less scalePercent. An optional
 * LayoutMeasurer is told about each measure and layout pass.
 */
package com.nordelor.coolsms.ui.adcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

public class FacebookNativeAdContainer extends LinearLayout {
    private static boolean sInitialized = false;
    private String placement;
    public FacebookNativeAdContainer(Context context) {
        super(context);
    }

    private SdkAdSourceAdWrapper adWrapper;
    private BaseModuleDataItemBean moduleBean;

    public FacebookNativeAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Clears imageRatio and records the statistics inputs. A null ad records them only, with no
     * listener and no bind.
     */
    public void initAD(NativeAd ad, BaseModuleDataItemBean moduleBean, SdkAdSourceAdWrapper adWrapper, String placement) {
        this.moduleBean = moduleBean;
        this.adWrapper = adWrapper;
        this.placement = placement;
        imageRatio = -1;
        if (ad != null) {
            AdListener listener = createAdListener();
            ad.setAdListener(listener);
            if (ad.isAdLoaded()) {
                // Calls the listener directly so that an ad that finished loading before the
                // listener was attached is still bound.
                listener.onAdLoaded(ad);
            }
        }
    }

    private LayoutMeasurer layoutMeasurer;

    public void setLayoutMeasurer(LayoutMeasurer m) {
        layoutMeasurer = m;
    }

    AdListener createAdListener() {
        return new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // An error only sets AdConfig.testMode and leaves the views as they are.
                AdConfig.testMode = true;
                findViewById(R.id.facebook_native_ad);
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (moduleBean != null && adWrapper != null) {
                    AdSdkApi.sdkAdClickStatistic(MmsApp.getApplication(), moduleBean,
                            adWrapper, placement);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AdConfig.testMode = true;
                if (ad instanceof NativeAd) {
                    NativeAd nad = (NativeAd) ad;
                    // Drops any previous registration before binding, so the same ad can be bound
                    // again.
                    nad.unregisterView();
                    View adView = findViewById(R.id.facebook_native_ad);
                    bindAd(nad, adView, MmsApp.getApplication());
                }
            }

        };
    }

    /**
     * Hides with GONE on null or empty text and makes the view visible again when text is set, so
     * a hidden field is shown on a later bind.
     */
    void setTextOrHide(View view, int resId, String string) {
        TextView v = (TextView) view.findViewById(resId);
        if (string != null && string.length() > 0) {
            v.setText(string);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    void bindAd(NativeAd nad, View view, Context context) {
        view.setVisibility(View.VISIBLE);

        LinearLayout choicesLayout = (LinearLayout) findViewById(R.id.ad_choice_layout);

        setTextOrHide(view, R.id.title, nad.getAdTitle());
        setTextOrHide(view, R.id.detail, nad.getAdBody());
        setTextOrHide(view, R.id.btn, nad.getAdCallToAction());

        // Created only once per container, so later binds keep the AdChoices view that was built
        // for the first ad.
        if (adChoicesView == null) {
            if (nad.getAdChoicesIcon() != null) {
                adChoicesView = new AdChoicesView(context, nad, true);
            } else {
                adChoicesView = new AdChoicesView(context, nad);
            }
            choicesLayout.addView(adChoicesView);
        }

        ImageView nativeAdIcon = (ImageView) view.findViewById(R.id.icon_image);
        NativeAd.downloadAndDisplayImage(nad.getAdIcon(), nativeAdIcon);

        NativeAd.Image coverImage = nad.getAdCoverImage();
        // These values drive onMeasure. Without a cover the earlier values stay, which are 1 and 1
        // (a square) if no cover was ever seen.
        if (coverImage != null) {
            imageWidth = coverImage.getWidth();
            coverHeight = coverImage.getHeight();
        }

        MediaView mediaView = (MediaView) view.findViewById(R.id.banner_image);
        mediaView.setNativeAd(nad);
        mediaView.setVisibility(View.VISIBLE);

        // The placeholder cover is hidden once the media view is shown.
        View presetCover = findViewById(R.id.presetCover);
        presetCover.setVisibility(View.GONE);

        nad.registerViewForInteraction(view);
    }

    private com.facebook.ads.AdChoicesView adChoicesView;
    /**
     * Starting at 1 gives a square cover until bindAd stores real sizes, and it keeps the division
     * in onMeasure away from zero.
     */
    int imageWidth = 1;
    int coverHeight = 1;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View adView = findViewById(R.id.facebook_native_ad);
        if (adView != null) {
            if (adView.getVisibility() != View.GONE) {
                if (imageWidth > 0) {
                    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                    MeasureSpec.getSize(heightMeasureSpec);
                    // Falls back to the preset cover when the media view is not shown
                    View coverView = adView.findViewById(R.id.banner_image);
                    if (coverView.getVisibility() != View.VISIBLE) {
                        coverView = adView.findViewById(R.id.presetCover);
                        if (scalePercent > 0) {
                            ImageView coverImageView = (ImageView) coverView;
                            coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                    // For example a width of 1080 and a 1200x628 cover give 1080*628/1200 = 565;
                    // with scalePercent 10 the height becomes 565 - 5650/100 = 509.
                    int virtualHeight = (int) ((float) (coverHeight * widthSize) / imageWidth);
                    int height = virtualHeight - scalePercent * virtualHeight / 100;
                    // Layout is requested only when the height actually changes, so equal heights
                    // cause no further layout passes.
                    if (coverView.getLayoutParams().height != height) {
                        coverView.getLayoutParams().height = height;
                        coverView.requestLayout();
                    }
                }
            }
        }


        if (layoutMeasurer != null) {
            // This runs before super.onMeasure, so the measurer gets the size from the previous
            // pass, which is zero on the first one.
            layoutMeasurer.onMeasured(getMeasuredWidth(), getMeasuredHeight(), this);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The percentage cut from the computed cover height. Any value above 0 also makes the preset
     * cover use CENTER_CROP.
     */
    int scalePercent = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutMeasurer != null) {
            layoutMeasurer.onLaidOut(getWidth(), getHeight(), this);
        }

    }

    int imageRatio = -1;

    /**
     * Lets an outside object watch this container's size: onMeasured is called from every
     * onMeasure and onLaidOut after every layout.
     */
    public interface LayoutMeasurer {
        void onMeasured(int width, int height, ViewGroup layout);

        void onLaidOut(int width, int height, ViewGroup layout);
    }

}
