/*
 * Presents one pending ad and then closes itself. onCreate() takes the ad objects from the shared
 * MessageInterstitialAd. Only if that holder is enabled does it show a loaded AdMob interstitial
 * or a loaded native ad in a full-screen dialog, and it disables the holder afterwards. While the
 * activity is resumed, a weakly referenced handler replays an animation on the OK highlight.
 * onDestroy() dismisses the dialog and releases the holder.
 */
package com.nordelor.coolsms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.util.Loger;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IntersitialAdActivity extends Activity {
    private String          tag = "ComposeMessageInterstitialAd";
	public static final int START_BTN_ANIMATION1 = 0;
	private InterstitialAd interstitialAd;
	private MessageInterstitialAd  messageAd;
	private NativeAd        nativeAd;
	private Dialog          adDialog;
	private AdChoicesView adChoicesView;
	private View okLight;
	private Animation okAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		messageAd = MessageInterstitialAd.getInstance(MmsApp.getApplication());
		interstitialAd = messageAd.getInterstitialAd();
		nativeAd = messageAd.getNativeAd();
		StatisticsUploader.logEvent("compose_message_adactivity_onCreate", "6");
		if(messageAd.isEnabled()){
			showInterstitialAd();
			messageAd.setEnabled(false);
		}else{
			finish();
		}
		okAnimation = AnimationUtils.loadAnimation(this, R.anim.fb_full_ad_ok_anim);
		handler=new CustomeHandler(new WeakReference<IntersitialAdActivity>(this));
	}
	
	/**
	 * Prefers the AdMob interstitial, which shows in its own window, so this activity finishes
	 * right away. Otherwise a loaded native ad is shown in a dialog, and the activity stays until
	 * that dialog is dismissed. If neither ad is loaded, the method finishes and returns false.
	 */
	public boolean showInterstitialAd(){
		if(interstitialAd !=null && interstitialAd.isLoaded()){
			interstitialAd.show();
            if (Loger.isD()) {
                Loger.i(tag, "show admob interstitialAd");
            }
			messageAd.recordShown();
			finish();
			return true;
		}else if(nativeAd !=null&& nativeAd.isAdLoaded()){
			showNativeAd();
	        if (Loger.isD()) {
	            Loger.w(tag, "展示fb伪全屏广告");
	        }
			return true;
		}else{
			finish();
			return false;
		} 
	}
	/**
	 * Any Throwable while inflating or binding the dialog is printed and closes the activity.
	 * recordShown() runs only after the dialog is showing.
	 */
	private void showNativeAd(){
		try{
			if(adDialog!=null && adDialog.isShowing()){
				adDialog.dismiss();
			}
			adDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View adView = inflater.inflate(R.layout.composs_message_ad, null, false);
			okLight=adView.findViewById(R.id.ok_light);
			View clickView = adView.findViewById(R.id.conv_fbnative_layout);
			View coverView = adView.findViewById(R.id.conv_fbnative_image);
			LinearLayout adChoiceLayout = (LinearLayout) adView.findViewById(R.id.ad_choice_layout);
			KPNetworkImageView adImage = (KPNetworkImageView) adView.findViewById(R.id.conv_fbnative_image);
			KPNetworkImageView adIcon = (KPNetworkImageView) adView.findViewById(R.id.conv_fbnative_icon);
			TextView adTitle = (TextView) adView.findViewById(R.id.conv_fbnative_title);
			TextView adContent = (TextView) adView.findViewById(R.id.conv_fbnative_content);
			TextView adCallToAction = (TextView) adView
					.findViewById(R.id.conv_fbnative_callbtn);
			ImageView closeBtn = (ImageView) adView.findViewById(R.id.conv_fbnative_close);
			
			closeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (adDialog != null) {
						adDialog.dismiss();
						finish();
					}
				}
			});

			if (nativeAd != null) {
				// The AdChoices view is created once per activity and reused. The three-argument
				// constructor is used when the ad supplies its own AdChoices icon.
				if (adChoicesView == null) {
					if (nativeAd.getAdChoicesIcon() != null) {
						adChoicesView = new AdChoicesView(this, nativeAd, true);
					} else {
						adChoicesView = new AdChoicesView(this, nativeAd);
					}
					adChoiceLayout.addView(adChoicesView);
				}
				
				adImage.setImageUrl(null);
				adImage.setImageUrl(nativeAd.getAdCoverImage().getUrl());
				adIcon.setImageUrl(null);
				adIcon.setDefaultImageResId(R.drawable.fb_ad_default);
				adIcon.setImageUrl(nativeAd.getAdIcon().getUrl());
				adTitle.setText(nativeAd.getAdTitle());
				adContent.setText(nativeAd.getAdBody());
				adCallToAction.setText(nativeAd.getAdCallToAction());

				// The cover image, the whole layout and the call-to-action button all count as
				// clicks on the ad.
				List<View> clickViewLists = new ArrayList<View>();
				clickViewLists.add(coverView);
				clickViewLists.add(clickView);
				clickViewLists.add(adCallToAction);
				nativeAd.registerViewForInteraction(clickView, clickViewLists);
			}
			adDialog.setContentView(adView);
			// Any dismissal, whether from the close button or from cancelling the dialog, finishes
			// the activity.
			adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			adDialog.show();
			messageAd.recordShown();
		}catch (Throwable e) {
			e.printStackTrace();
			finish();
		}		
	}
	
	private CustomeHandler handler;
	@Override
	protected void onResume() {
		super.onResume();
		// The first flash comes 200 ms after resume; the handler then reschedules itself every
		// 1500 ms.
		handler.sendEmptyMessageDelayed(START_BTN_ANIMATION1,200);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing all messages breaks the self-rescheduling loop, and the highlight stays hidden
		// until the next resume.
		handler.removeCallbacksAndMessages(null);
		hideOkLight();
	}
	
	/**
	 * Static, with a weak reference, so queued delayed messages do not hold the activity.
	 * Rescheduling stops once the activity is gone or finishing.
	 */
	static class CustomeHandler extends Handler{
		private WeakReference refer;
		public CustomeHandler(WeakReference reference){
			this.refer=reference;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case START_BTN_ANIMATION1:
				IntersitialAdActivity activity=(IntersitialAdActivity) refer.get();
				if(null!=activity&&!activity.isFinishing()){
					activity.showOkLight();
					sendEmptyMessageDelayed(START_BTN_ANIMATION1, 1500);					
				}
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (adDialog != null && adDialog.isShowing()) {
			adDialog.dismiss();
		}
		super.onDestroy();
		// messageAd is nulled after release, so no ad method may run after this point.
		messageAd.release();
		messageAd = null;
	}
	private void hideOkLight(){
		if(okLight !=null){
			okLight.clearAnimation();
			okLight.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Makes the highlight visible on its first flash and restarts the animation on every call.
	 */
	private void showOkLight(){
		if(okLight !=null){
			if(okLight .getVisibility() !=View.VISIBLE){
				okLight.setVisibility(View.VISIBLE);
			}
			okLight.startAnimation(okAnimation);
		}
	}
	
}
