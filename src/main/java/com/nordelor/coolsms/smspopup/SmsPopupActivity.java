/*
 * Shows incoming SMS and MMS in a popup window, grouped into threads by sender address, which the
 * user pages through by swiping; each page offers reply, open conversation, delete, mark read or
 * unread, call, and SIM choice. threadKeys holds the page order and threadMessages maps each key
 * to its MessageItem list. Each key has a scroll view in messageFlipper at the same position, and
 * currentIndex selects both, so any removal must touch both at the same index. Messages come from
 * the launching intent, from onNewIntent, or from saved instance state. After a reply or delete,
 * when shouldShowAd allows, loadAdWithTimeout shows a progress dialog and then an ad dialog before
 * the page is removed; otherwise the page is removed at once.
 */
package com.nordelor.coolsms.smspopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.data.Conversation;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.main.MainActivity;
import com.nordelor.coolsms.net.NetworkUtil;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.settings.AppConfig;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.i.a.lenovo.LenovoSimApi;
import com.nordelor.coolsms.transaction.SmsDivider;
import com.nordelor.coolsms.transaction.scheduler.SyncScheduler;
import com.nordelor.coolsms.ui.SharedPrefsHelper;
import com.nordelor.coolsms.ui.animation.ShuffleView;
import com.nordelor.coolsms.ui.composemessage.intent.MessageIntents;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.dialog.TimedProgressDialog;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.preference.SmsSignature;
import com.nordelor.coolsms.ui.setupwizard.SetupWizardHelper;
import com.nordelor.coolsms.ui.store.AdListenerProxy;
import com.nordelor.coolsms.util.AppUtil;
import com.nordelor.coolsms.util.BuyChannelUtil;
import com.nordelor.coolsms.util.LocaleTable;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.PackageUtil;
import com.nordelor.coolsms.util.SmileyHelper;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.util.ThreadExecutors;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.evrotia.commerce.ad.AdSdkApi;
import com.evrotia.commerce.ad.bean.AdInfoBean;
import com.evrotia.commerce.ad.bean.AdModuleInfoBean;
import com.evrotia.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.evrotia.commerce.ad.manager.AdSdkManager;
import com.evrotia.commerce.ad.params.AdSdkParamsBuilder;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.evrotia.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The drawables and colors used by loadDrawables, applyTheme and updateSimButton come from the
 * theme field, which is not declared in this class and so is inherited from BasicSkinActivity;
 * applySkin extends the base version.
 */
public class SmsPopupActivity extends BasicSkinActivity {

	/**
	 * initHandler is bound to the application's main looper, so the message that sendStatistics
	 * posts from a background thread is handled on the UI thread.
	 */
	public SmsPopupActivity() {
		// Initializes the ad SDK once the ids have been collected in the background
		initHandler = new Handler(MmsApp.getApplication().getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg != null&& msg.what == initSdkMessage){
					String temString = (String)msg.obj;
					// split(":") drops trailing empty strings, so an empty uid leaves two parts
					// and the SDK is not initialised; an empty leading part still counts. For
					// example ":c:7" gives three parts, "g:c:" gives two, and any colon inside a
					// part gives more than three, which is also skipped.
					String[] tems = temString.split(":");
					if(tems != null && tems.length == 3){
						if (Loger.isD()) {
							Loger.w("AdSdkInit",tems[0]+"+"+tems[1]+"+"+tems[2]);
						}
						AdSdkApi.initSDK(MmsApp.getApplication(), MmsApp.getApplication().getPackageName(), tems[0],
								"59", tems[1], tems[2], "51", "1");
					}
				}
			}
		};
	}

	@Override
	protected void applySkin() {
		super.applySkin();
		TextView todoButtonText=(TextView)todoLayout.findViewById(R.id.buttontext_smspopup);
		if(todoMode){
			todoButtonText.setText(R.string.todo_smspopup);
		}
		else {
			todoButtonText.setText(R.string.word_readed);
		}
		applyQuoteSpan();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On devices matched by this check, the soft keyboard starts hidden instead of opening
		// with the popup.
		if (LenovoSimApi.isLenovoProjectA2()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		// Both references point at this instance. The static weak reference lets
		// closePopupActivity finish whichever popup was created last without keeping it in memory.
		hostActivity = this;
		activeInstance = new WeakReference(this);
		rootView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.smspopup, null);
		setContentView(rootView);

		// A touch outside the window does not close the popup; it closes through the close button,
		// back key or one of the actions that call finishPopup.
		setFinishOnTouchOutside(false);

		Conversation.init(getApplicationContext());

		// Preferences and drawables are loaded before any view work, so twoLineMode and the arrow
		// drawables are ready when refreshNavigation runs at the end of this method.
		loadTwoLinePref();
		loadDrawableResources();

		// Reads the keyguard flag early, because cancelNotification and onStop both act on it.
		readIntentFlag();

		currentIndex = 0;
		loadCountry();
		loadDrawables();
		adjustWidth();
		// The four listeners must exist before initViews, which attaches them to the views. Any
		// listener still null at that point would leave its view without a handler.
		initTouchListener();
		initClickListeners();
		initTextWatcher();
		initEditorListener();
		initViews();
		applySkin();

		if (twoLineMode) {
			editText.setMinLines(2);
		}

		applyTheme();
		// Messages are loaded after the views exist, because addThreadView appends pages to
		// messageFlipper.
		loadMessages(savedInstanceState);
		applyInputType();
		applyBodyBackground();
		// Passing null makes updateSendCount measure an empty string, so the counter starts in the
		// state that empty text produces.
		updateSendCount((String)null);
		refreshView();
        StatisticsUploader.upload("g004", -1, null);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void applyBodyBackground() {
		// A theme drawable takes priority. The layout's own resource is the fallback when the
		// theme supplies none.
		if(bodyBackground!=null){
			bodyLayout.setBackgroundDrawable(bodyBackground);
		}
		else {
			bodyLayout.setBackgroundResource(R.drawable
					.cooltheme_singlebodybg_smspopup_go);
		}
	}

	private void loadDrawables(){
		// Theme drawables are fetched once here and reused by applyBodyBackground and
		// refreshNavigation. Either may be null, and both callers fall back to a built-in resource
		// in that case.
		bodyBackground = theme.getDrawable(R.drawable.cooltheme_singlebodybg_smspopup_go);
		defaultHead =theme.getDrawable(R.drawable.cooltheme_default_head);
	}
	
	/**
	 * Requests one native ad for the balloon animation. When the ad loads during the first two
	 * seconds of the countdown (balloonTimeLow), the dialog waits another 2000 ms so the animation
	 * stays on screen briefly; otherwise it appears at once. Either way the balloon is stopped
	 * first.
	 */
	private void loadFbAd() {
		
		fbNativeAd = new NativeAd(MmsApp.getMmsApp(),
				"YOUR_FB_PLACEMENT_ID");
		
		fbNativeAd.setAdListener(new AdListener() {
			
			@Override
			public void onError(Ad ad, AdError error) {
				// Ad error callback
				if (Loger.isD()) {
					Loger.i("SmsPopupActivity----AD", "onFBLoad---------Error");
				}
				
				// A load error shows the network-error dialog and then removes the balloon, so the
				// countdown's onFinish finds no balloon and does not show the error a second time.
				showAdErrorDialog();
				stopBalloon();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				
				if (Loger.isD()) {
					Loger.i("SmsPopupActivity----AD", "onFBLoad---------Success");
				}
				StatisticsUploader.upload("popup_adsuccess", "");
				
				if (balloonTimeLow) {
					mainHandler.postDelayed(new Runnable() {
						public void run() {
							stopBalloon();
							showFbAdDialog();
						}

					}, 2000);
				} else {
					stopBalloon();
					showFbAdDialog();
				}
				
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Clicking the registered call-to-action closes the ad dialog, whose dismiss
				// listener then clears fbNativeAd.
				dismissAdDialog();
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}
		});
		// Request an ad
		try {
			fbNativeAd.loadAd();	
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Does nothing while a balloon is active, so repeated calls start neither a second ad request
	 * nor a second timer. A stale timer is cancelled before the new 15 s countdown starts, which
	 * ticks once per second, so only one onFinish can act.
	 */
	public void startBalloonAnimation() {
		if (balloonView == null) {
			
			loadFbAd();
		
			balloonTimeLow = false;
			balloonView = new ShuffleView(this);
			balloonView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			balloonView.attatchActivity(this);
			balloonView.start();
			if (balloonTimer != null) {
				balloonTimer.cancel();
			}

			balloonTimer = new CountdownTicker(15 * 1000, 1000);
			balloonTimer.start();
		}
	}

	/**
	 * Repeated calls are harmless. Clearing balloonView is what allows the next
	 * startBalloonAnimation to run again.
	 */
	private void stopBalloon() {
		if (balloonView != null) {
			balloonView.stop();
			balloonView.deattach(this);
			balloonView = null;
		}
	}


	/**
	 * An inner class, so its callbacks read and reset the activity's balloon fields directly.
	 */
	class CountdownTicker extends CountDownTimer {
		public CountdownTicker(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			if (balloonView != null && balloonView.isShowing()) {
				showAdErrorDialog();
			}
			stopBalloon();
			balloonTimer = null;
			balloonTimeLow = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// balloonTimeLow is true only while more than 13 s remain. Of the 15 s countdown that
			// covers the ticks at about 15000 and 14000 ms; the tick at 13000 ms fails the strict
			// test. For example, 14000 left sets it true and 12000 left sets it false.
			if (millisUntilFinished > (13 * 1000)) {

				balloonTimeLow = true;

			} else {

				balloonTimeLow = false;

			}
		}
	}
	
	/**
	 * Records in the common preferences that the popup ad was shown, then fills a custom dialog
	 * from fbNativeAd and makes the download button the ad's interactive view. Dismissing the
	 * dialog drops fbNativeAd, so the next balloon builds a fresh ad. Any throw is swallowed and
	 * no dialog appears.
	 */
	private void showFbAdDialog() {
		try {
			SharedPreferences prefs = SharedPrefsHelper.getCommonPreferences(getApplicationContext());
			prefs.edit().putBoolean("pref_key_popup_ad_hasclick", true).commit();
			adDialog = new CustomAlertDialog(this);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(
					R.layout.popup_fbad_dialog, null, false);

			ImageView mFbNativeAdCormImageView = (ImageView) view.findViewById(R.id.ad_cormImage);
			ImageView mFbNativeAdIconImageView = (ImageView) view.findViewById(R.id.ad_icon);
			TextView mFbTitle = (TextView) view.findViewById(R.id.ad_title);
			TextView mFbBody = (TextView) view.findViewById(R.id.ad_context);
			Button mFbAdDownload = (Button) view.findViewById(R.id.ad_download);

			if (fbNativeAd != null) {

				NativeAd.downloadAndDisplayImage(
						fbNativeAd.getAdCoverImage(),
						mFbNativeAdCormImageView);
				NativeAd.downloadAndDisplayImage(fbNativeAd.getAdIcon(),
						mFbNativeAdIconImageView);

				mFbTitle.setText(fbNativeAd.getAdTitle());
				mFbBody.setText(fbNativeAd.getAdBody());
				mFbAdDownload.setText(fbNativeAd.getAdCallToAction());

				fbNativeAd.registerViewForInteraction(mFbAdDownload);
			}

			adDialog.setCustomView(view);
			adDialog.hideTitle();
			adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					fbNativeAd = null;
				}
			});
			adDialog.show();
		} catch (Throwable e) {
		}
	}

	/**
	 * 显示网络异常提示dialog
	 */
	private void showAdErrorDialog() {
		//网络不好提示
		try {
			// A new error dialog is built only when nothing is showing in adDialog, so an ad
			// dialog or an earlier error dialog is never replaced. The field is shared, so
			// dismissAdDialog acts on whichever dialog was assigned last.
			if (adDialog == null || !adDialog.isShowing()) {
				adDialog = new CustomAlertDialog(SmsPopupActivity.this);
				ImageView mErrorImageView = new ImageView(SmsPopupActivity.this);
				mErrorImageView.setImageResource(R.drawable.left_nagivator_ad_net_error);
				adDialog.setCustomView(mErrorImageView);
				adDialog.hideTitle();
				adDialog.show();
			}
		} catch (Throwable e) {
		}
	}
	
	private void dismissAdDialog() {
		if (adDialog != null && adDialog.isShowing()) {
			try {
				adDialog.dismiss();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int messageResource = getIntent().getIntExtra(INTENT_EXTRA_MESSAGE_RESOURCE, MESSAGE_FROM_DEFAULT);
		if(messageResource != MESSAGE_FROM_WIDGET) {
			setIntent(intent);
			if(intent.getExtras() != null) {
				MessageItem message = new MessageItem(getApplicationContext(), intent.getExtras());
				addMessage(message, false);
				addThreadView(message);
				refreshView();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The display width can change with orientation, so the minimum width is recomputed.
		super.onConfigurationChanged(newConfig);
		adjustWidth();
	}

	/**
	 * Sets the popup's minimum width to 98 percent of the display width, truncated to an int. For
	 * example, 1080 px gives 1058 px.
	 */
	private void adjustWidth() {
		View layout = findViewById(R.id.smspopup);

		WindowManager display = getWindowManager();
		Display mdisplay = display.getDefaultDisplay();
		int width = (int) (mdisplay.getWidth() * widthRatio);
		layout.setMinimumWidth(width);
	}

	private void initClickListeners() {
		buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.equals(sendButton)) {
					// With the sub-id column present, the SIM follows isSecondSim as last set
					// through updateSimButton; otherwise -1 is sent.
					int subId;
					if (DualSimUtil.getSubIdColumn()) {
						subId = isSecondSim ? DualSimUtil.getInstance()
								.getSecondSubId() : DualSimUtil.getInstance().getFirstSubId();
					} else {
						subId = -1;
					}
					sendQuickReply(subId);
				} else if (view.equals(openLayout)) {
					if(SetupWizardHelper.isSetupComplete(getApplicationContext())) {
						AppUtil.hideKeyboard(hostActivity, editText);
						openConversation();
					}
				} else if (view.equals(deleteLayout)) {
					if(SetupWizardHelper.isSetupComplete(getApplicationContext())) {
						showConfirmDialog(ActionType.DELET_MESSAGE);
					}
				} else if (view.equals(todoLayout)) {
					if(SetupWizardHelper.isSetupComplete(getApplicationContext())) {
						if (todoMode) {
							if(currentIndex >= 0 && currentIndex < threadKeys.size()){
								setThreadRead(currentIndex, false);
								markMessagesUnread(currentIndex);
							}
						} else {
							if(currentIndex >= 0 && currentIndex < threadKeys.size()){
								setThreadRead(currentIndex, true);
								markMessagesRead(currentIndex);
							}
						}

						dismissCurrentMessage();
					}
				} else if (view.equals(closeButton)) {
					// When consumeDefaultDialogFlag returns true, the user is asked to make this
					// app the default SMS app. Both OK and cancel call finishPopup(true) without
					// cancelNotification, unlike dismissAndFinish, which the close button uses
					// otherwise.
					if(SetupWizardHelper.consumeDefaultDialogFlag(getApplicationContext())) {
						CustomAlertDialog dialog = new CustomAlertDialog(SmsPopupActivity.this);
						dialog.setTitle(R.string.set_as_default_dialog_title);
						dialog.setMessage(getString(R.string.set_as_default_dialog_message));
						dialog.setDismissOnNegative(true);
						dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SmsCompat.requestDefaultSms(getApplicationContext());
								finishPopup(true);
							}
						});
						dialog.setCancelable(true);
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finishPopup(true);
							}
						});
						dialog.show();
					}else {
						dismissAndFinish();
					}
				} else if (view.equals(contactPhoto)) {
					// Tapping the contact photo opens the shared confirm dialog in call mode.
					showConfirmDialog(ActionType.CALL);
				}else if(view.equals(simButton)){
					onSimButtonClick();
				}
			}
		};

		// Given to every page through listConfig, so tapping a message in a thread opens its
		// conversation once setup is complete.
		replyClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	            if(SetupWizardHelper.isSetupComplete(getApplicationContext())) {
	                openConversation();
	            }
			}
		};
	}
	
	/**
	 * Switches to the other SIM only when that SIM is reported available; otherwise the selection
	 * stays. updateSimButton recomputes isSecondSim by comparing icon resources, so the toggle is
	 * driven by which icon is shown.
	 */
	private void onSimButtonClick(){
		if (isSecondSim) {
			if (DualSimUtil.getInstance().isFirstSimAvailable()) {
				updateSimButton(DualSimUtil.getInstance().getSimIconRes(773, DualSimUtil.getInstance().getFirstSubId()));
			}
		}else{
			if(DualSimUtil.getInstance().isSecondSimAvailable()){
				updateSimButton(DualSimUtil.getInstance().getSimIconRes(773, DualSimUtil.getInstance().getSecondSubId()));
			}
		}
		resetInputHint();
	}

	/**
	 * The country from the default locale is used only by updateSendCount, to keep the counter
	 * hidden for empty text in two locales.
	 */
	private void loadCountry() {
		try {
			Locale locale = Locale.getDefault();
			countryCode = locale.getCountry();
		} catch (Exception e) {
		}
	}

	/**
	 * The parameter shadows the quoteText field, and the field is not touched. The text is
	 * converted through LocaleTable and measured by SmsDivider. Index 0 is the part count, index 2
	 * the characters left in the current part, and index 3 equal to 3 selects a limit of 70,
	 * anything else 160. The counter shows "length/limit" when more than one part is needed or
	 * fewer than 20 characters remain. For example, 150 characters in one part with 10 left shows
	 * "150/160".
	 */
	private void updateSendCount(String quoteText) {
		int msgCount;
		int remainingInCurrentMessage;
		int maxLength = 70;

		String newInput = "";
		quoteText = quoteText == null ? newInput : quoteText;
		String extra = quoteText;
		if (!TextUtils.isEmpty(null)) {
			extra += null;
		}

		extra = LocaleTable.getInstance().convert(extra);

		int[] parameters = SmsDivider.calculateLength(this, extra);
		msgCount = parameters[0];
		remainingInCurrentMessage = parameters[2];

		// For cn or tw locales with empty text, the remaining count is forced to 70, which keeps
		// the counter hidden regardless of what SmsDivider reported.
		if (countryCode != null && quoteText.length()==0&&(countryCode.equalsIgnoreCase("cn") || countryCode
				.equalsIgnoreCase("tw"))) {
			remainingInCurrentMessage = 70;
		}

		if (parameters[3] != 3) {
			maxLength = 160;
		}

		// Shows the text count when more than one SMS is needed or little room is left
		if ((msgCount > 1) || remainingInCurrentMessage < 20) {
			sendCountText.setVisibility(View.VISIBLE);
			// The length shown is that of the converted text, not the raw input.
			sendCountText.setText(extra.length() + "/" + maxLength);
		} else {
			sendCountText.setVisibility(View.GONE);
		}
	}

	private void setSendEnabled(boolean enabled) {
		sendButton.setEnabled(enabled);
	}

	private void initTextWatcher() {
		// The send button is toggled only when its state actually changes, and the counter is
		// recomputed on every edit. Text written by applyQuoteSpan also fires this watcher, so a
		// field holding only the signature counts as non-empty.
		textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				boolean sendEnabled = sendButton.isEnabled();
				String replyText = editText.getText().toString();

				if (TextUtils.isEmpty(replyText)) {
					if (sendEnabled) {
						setSendEnabled(false);
					}
				} else {
					if (!sendEnabled) {
						setSendEnabled(true);
					}
				}

				updateSendCount(replyText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
	}

	private void initTouchListener() {
		// One PopupTouchListener instance is shared by the flipper and by every page's scroll view
		// through listConfig.
		touchListener = new PopupTouchListener();
	}

	class PopupTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Remembering the touched view lets detectSwipe treat touches on the flipper
			// differently from touches on a scroll view.
			touchedView = view;
			boolean scrollTouch = false;

			// Masking removes the pointer index bits, so a multi-touch down or up event still
			// matches the plain cases below.
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			// A scroll view gets the event first. When it reports the event handled, the up event
			// is not treated as a swipe, so scrolling a long thread does not change pages.
			if (view instanceof ScrollView) {
				scrollTouch = view.onTouchEvent(event);
			}


			switch (action) {
			case MotionEvent.ACTION_DOWN:

				touchDownX = event.getX();
				touchDownY = event.getY();

				// Clearing the direction on touch-down means a tap with no horizontal movement
				// leaves 0, and navigateMessage then does nothing.
				swipeDirection = 0;

				break;
			case MotionEvent.ACTION_UP:

				float touchUpX = event.getX();
				float touchUpY = event.getY();

				if (!scrollTouch) {
					// detectSwipe sets the direction, and navigateMessage(true) then pages and
					// marks the newly shown thread.
					detectSwipe(touchDownX, touchUpX, touchDownY, touchUpY);
					navigateMessage(true);
				}

				swipeDirection = 0;

				break;
			}


			return scrollTouch;
		}
	}

	/**
	 * Any movement counts on the flipper itself; on a scroll view the movement must be at least as
	 * horizontal as it is vertical. A finger moving left (startX greater than endX) means next
	 * (1), moving right means previous (-1), and equal X leaves 0. For example, down at x=300 and
	 * up at x=100 gives 1.
	 */
	private void detectSwipe(float startX, float endX, float startY, float endY) {
		if (touchedView.equals(messageFlipper)
				|| isHorizontalSwipe(startX, endX, startY, endY)) {
			if (startX - endX > 0) {
				swipeDirection = 1;
			} else if (startX - endX < 0) {
				swipeDirection = -1;
			}
		}
	}

	private boolean isHorizontalSwipe(float startX, float endX, float startY,
			float endY) {
		// A tie counts as horizontal. For example, dx=50 and dy=50 returns true, while dx=40 and
		// dy=50 returns false.
		float yDistance = Math.abs(startY - endY);
		float xDistance = Math.abs(startX - endX);

		return !(yDistance > xDistance);
	}

	/**
	 * Paging wraps at both ends: next from the last page goes to 0 and previous from 0 goes to the
	 * last page. ViewFlipper's showNext and showPrevious wrap the same way, so currentIndex keeps
	 * matching the displayed child. markRead is false when rebuildViews steps through pages
	 * without the user seeing them.
	 */
	private void navigateMessage(boolean markRead) {
		// Clearing the cached signature makes getQuoteText recompute it for the new page's address
		// when refreshNavigation reaches applyQuoteSpan.
		quoteText = null;

		if (threadKeys.size() == 1) {
			return;
		}

		if (swipeDirection == 1) {
			if (currentIndex == threadKeys.size() - 1) {
				currentIndex = 0;
			} else {
				currentIndex++;
			}

			messageFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in_smspopup));
			messageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out_smspopup));
			messageFlipper.showNext();

			if (markRead) {
				markCurrentThreadShown();
			}

			refreshNavigation();

		} else if (swipeDirection == -1) {
			if (currentIndex == 0) {
				currentIndex = threadKeys.size() - 1;
			} else {
				currentIndex--;
			}

			messageFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in_smspopup));
			messageFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out_smspopup));
			messageFlipper.showPrevious();

			if (markRead) {
				markCurrentThreadShown();
			}

			refreshNavigation();
		}
	}

	/**
	 * Built from the flags on first use and shared by every page's adapter, so all pages get the
	 * same highlighting, auto-read setting and listeners.
	 */
	private PopupItemOptions listConfig = null;

	/**
	 * Builds or refreshes the page for the item's thread, using the same empty-address fallback to
	 * EMPTY_THREAD as addMessage. The tag sits on the inner LinearLayoutForListView, so
	 * findViewWithTag finds that view and only a new adapter over the current list is needed. A
	 * new thread gets a scroll view appended to the flipper, matching the key appended to
	 * threadKeys. A thread with no stored messages gets no page.
	 */
	private void addThreadView(MessageItem item) {
		if (item == null) {
			return;
		}

		if (listConfig == null) {
			listConfig = new PopupItemOptions();
			listConfig.setHighlighted(shouldPreview);
			listConfig.setAutoMarkRead(autoMarkRead);
			listConfig.setClickListener(replyClickListener);
			listConfig.setTouchListener(touchListener);
		}

		String threadKey = item.getAddress();
		if (TextUtils.isEmpty(threadKey)) {
			threadKey = EMPTY_THREAD;
		}

		List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
		if (messages == null || messages.isEmpty()) {
			return;
		}


		PopupMessageAdapter smsAdapter = new PopupMessageAdapter(
				messages, this, listConfig);
		View threadView = messageFlipper.findViewWithTag(threadKey);
		if (threadView == null) {
			PopupScrollView scrollView = new PopupScrollView(
					getApplicationContext());
			scrollView.setScrollbarFadingEnabled(false);
			// Padding and minimum height are in raw pixels, so their physical size varies with
			// screen density.
			scrollView.setPadding(20, 0, 10, 0);
			scrollView
					.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			scrollView.setMinimumHeight(200);

			LinearLayoutForListView layout = new LinearLayoutForListView(
					getApplicationContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setAdapter(smsAdapter);
			layout.setOnClickListener(null);
			layout.setTag(threadKey);

			scrollView.addView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			messageFlipper.addView(scrollView);
		} else {
			LinearLayoutForListView list = (LinearLayoutForListView) threadView;
			list.setAdapter(smsAdapter);
		}
		updateSimLayout();
	}

	/**
	 * The argument is the icon resource from getSimIconRes, passed to theme.getDrawable.
	 * isSecondSim becomes true when it equals the second SIM's icon, so if both SIMs share an icon
	 * the selection reads as the second SIM.
	 */
	private void updateSimButton(int subId){
		simButton.setBackgroundDrawable(theme.getDrawable(subId));
		isSecondSim = subId == DualSimUtil.getInstance().getSimIconRes(773, DualSimUtil.getInstance().getSecondSubId());
	}

	/**
	 * At the first page, or with a single page, the left arrows use the "select" drawables; at the
	 * last page, or with a single page, the right arrows do. For example, with three pages at
	 * index 1 both sides are normal, and at index 0 the left side is selected. The header then
	 * shows the name, address and photo from the thread's last list element, with the page text
	 * such as "2/3".
	 */
	private void refreshNavigation() {
		if (currentIndex <= 0 || threadKeys.size() <= 1) {
			leftNavButton.setBackgroundDrawable(leftNextSelectedDrawable);
			bodyLeftArrow
					.setBackgroundResource(R.drawable.bodyleftnext_select_smspopup);
		} else {
			leftNavButton.setBackgroundDrawable(leftNextDrawable);
			bodyLeftArrow
					.setBackgroundResource(R.drawable.bodyleftnext_smspopup);
		}

		if (currentIndex >= threadKeys.size() - 1 || threadKeys.size() <= 1) {
			rightNavButton.setBackgroundDrawable(rightNextSelectedDrawable);
			bodyRightArrow
					.setBackgroundResource(R.drawable.bodyrightnext_select_smspopup);
		} else {
			rightNavButton.setBackgroundDrawable(rightNextDrawable);
			bodyRightArrow
					.setBackgroundResource(R.drawable.bodyrightnext_smspopup);
		}

		if(currentIndex >= 0 && currentIndex < threadKeys.size()){
			String threadKey = (String) threadKeys.get(currentIndex);
			MessageItem messageItem = null;

			if (!TextUtils.isEmpty(threadKey)) {
				List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
				if (messages != null && !messages.isEmpty()) {
				messageItem = messages.get(messages.size() - 1);
				}
			}
			if (messageItem != null) {
				resetInputHint();
				String fromAddress = messageItem.getAddress();
				String fromContactName = messageItem.getDisplayName(fromWidget);
				CharSequence nameText = SmileyHelper.getInstance().convert(fromContactName, 0);
				contactName.setText(nameText);
				contactPhone.setText(fromAddress);
				editText.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);

				Drawable contact = messageItem.getContactPhoto();
				if (contact != null) {
					contactPhoto.setImageDrawable(contact);
				} else if(defaultHead != null){
					contactPhoto.setImageDrawable(defaultHead);
				}else {
					// This last fallback applies only when the theme gave no default head in
					// loadDrawables.
					contactPhoto.setImageDrawable(getResources().getDrawable(R.drawable.cooltheme_default_head));
				}

				pageNumber.setText((currentIndex + 1) + "/" + threadKeys.size());
			}
		}

		// These run even when no message was found, so the SIM button, counter and body background
		// still match the current state.
		updateSimLayout();
		updateSendCount(editText.getText().toString());
		applyBodyBackground();
	}

	/**
	 * Replaces whatever hint was set before, including the dual-SIM tip from initViews, with the
	 * plain edit tip, and reapplies the signature.
	 */
	private void resetInputHint(){
		MessageItem lastMessage = null;
		if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
			lastMessage = getLastMessage(currentIndex);
		}
		String hint = getString(R.string.edittip);
		editText.setHint(hint);
		applyQuoteSpan();
	}

	/**
	 * Records which action the shared confirm dialog is confirming, since one dialog and one
	 * listener serve both.
	 */
	enum ActionType {
		UNDEFINE, CALL, DELET_MESSAGE
	}

	private ActionType pendingAction = ActionType.UNDEFINE;

	/**
	 * The single dialog is built on first use, and its title and message are set on every call. In
	 * call mode with a valid page but no stored message, the method returns without showing
	 * anything. Otherwise the message reads as the call text, a space and the sender's display
	 * name, followed by "?".
	 */
	private void showConfirmDialog(ActionType actionType) {
		pendingAction = actionType;

		if (confirmDialog == null) {
			initConfirmDialog();
		}

		if (pendingAction == ActionType.CALL) {
			confirmDialog.setTitle(R.string.alert_calltitle_smspopup);

			String message;
			String from = null;

			if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
				MessageItem lastMessage = null;
				String threadKey = (String) threadKeys.get(currentIndex);
				if (!TextUtils.isEmpty(threadKey)) {
					List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
					if (messages != null && !messages.isEmpty()) {
						lastMessage = messages.get(messages.size() - 1);
					}
				}
				if (lastMessage == null) {
					return;
				}
				from = lastMessage.getDisplayName(fromWidget);
				message = getString(R.string.alert_callcontent_smspopup) + " " + from;
			} else {
				message = getString(R.string.alert_callcontent_smspopup);
			}

			message += "?";

			confirmDialog.setMessage(message);
			confirmDialog.show();
		} else if (pendingAction == ActionType.DELET_MESSAGE) {

			confirmDialog.setTitle(R.string.alert_deletetitle_smspopup);
			confirmDialog.setMessage(getString(R.string.alert_deletecontent_smspopup));
			confirmDialog.show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the negative
	 * button has no action of its own.
	 */
	private void initConfirmDialog() {
		confirmDialog = new CustomAlertDialog(this);

		confirmClickListener = new ConfirmClickListener();
		String noString = getResources().getString(R.string.alert_no_smspopup);
		String yesString = getResources()
				.getString(R.string.alert_yes_smspopup);
		confirmDialog.setNegativeButton(noString, confirmClickListener);
		confirmDialog.setPositiveButton(yesString, confirmClickListener);
	}

	/**
	 * Only the positive button acts. A call dials the thread key, which is the sender address or
	 * the display name that addMessage substituted for it. A delete starts the ad request before
	 * deleting, so when ads apply, the ad flow removes the page instead of deleteCurrentMessage.
	 */
	class ConfirmClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (pendingAction == ActionType.CALL) {

					if(currentIndex >= 0 && currentIndex < threadKeys.size()){
						String from = (String)threadKeys.get(currentIndex);
						PackageUtil.callNumber(SmsPopupActivity.this, from);
					}

				} else if (pendingAction == ActionType.DELET_MESSAGE) {

					loadAdWithTimeout(false);
					deleteCurrentMessage();
				}
			}
		}
	}


	/**
	 * Must run after the listeners are built, since it attaches them here. Send starts disabled
	 * until the text watcher sees input, and the flipper gets the touch listener so swipes on its
	 * empty areas also change pages.
	 */
	private void initViews() {
		messageFlipper = (ViewFlipper) findViewById(R.id.msg_smspopup);
		editText = (EditText) findViewById(R.id.edit_smspopup);

		deleteLayout = (LinearLayout) findViewById(R.id.delete_smspopup);
		openLayout = (LinearLayout) findViewById(R.id.open_smspopup);

		todoLayout = (LinearLayout) findViewById(R.id.todo_smspopup);
		sendButton = (ImageButton) findViewById(R.id.send_smspopup);

		sendCountText = (TextView)findViewById(R.id.send_smspopup_count);
		contactPhoto = (ImageView) findViewById(R.id.contactphoto_smspopup);

		contactName = (TextView) findViewById(R.id.contactname_smspopup);
		contactPhone = (TextView) findViewById(R.id.contactphone_smspopup);

		closeButton = (ImageView) findViewById(R.id.close_smspopup);

		leftNavButton = (ImageView) findViewById(R.id.leftnext_smspopup);
		rightNavButton = (ImageView) findViewById(R.id.rightnext_smspopup);
		bodyLeftArrow = (ImageView) findViewById(R.id.bodyleft_smspopup);
		bodyRightArrow = (ImageView) findViewById(R.id.bodyright_smspopup);

		pageNumber = (TextView) findViewById(R.id.numtip_smspopup);

		bodyLayout = (LinearLayout) findViewById(R.id.body_smspopup);
		headLayout = (LinearLayout) findViewById(R.id.head_smspopup);

		closeButton.setOnClickListener(buttonClickListener);
		contactPhoto.setOnClickListener(buttonClickListener);
		deleteLayout.setOnClickListener(buttonClickListener);
		openLayout.setOnClickListener(buttonClickListener);
		todoLayout.setOnClickListener(buttonClickListener);
		sendButton.setOnClickListener(buttonClickListener);
		if (DualSimUtil.getSubIdColumn()) {
			editText.setHint(R.string.smspopup_edittext_dualsim_tips_str);
		}

		editText.addTextChangedListener(textWatcher);
		setSendEnabled(false);
		editText.setOnEditorActionListener(editorActionListener);

		messageFlipper.setOnTouchListener(touchListener);
		simButton = (Button) findViewById(R.id.smspopup_change_sim_button);
		simButton.setOnClickListener(buttonClickListener);
	}

	/**
	 * With a key event, Shift or a disabled enterSendsEnabled returns false so the editor handles
	 * the key itself, such as inserting a newline. Otherwise, and whenever there is no key event
	 * (the IME action button), the reply is sent with subId -1 instead of the SIM chosen with the
	 * SIM button.
	 */
	private void initEditorListener() {
		editorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = true;
				if (event != null) {
					if ((event.isShiftPressed() || !enterSendsEnabled)) {
						handled = false;
					} else {
						sendQuickReply(-1); // Already checks if reply text is
											// empty
					}
				} else {
					sendQuickReply(-1); // Already checks if reply text is empty
				}

				return handled;
			}
		};
	}

	/**
	 * A single page hides the header and side arrows, since there is nowhere to page to. The
	 * signature cache is cleared and the current thread is marked shown before the header and
	 * navigation are redrawn.
	 */
	private void refreshView() {
		if (threadKeys.size() == 1) {
			headLayout.setVisibility(View.INVISIBLE);
			bodyLeftArrow.setVisibility(View.INVISIBLE);
			bodyRightArrow.setVisibility(View.INVISIBLE);
		} else {
			headLayout.setVisibility(View.VISIBLE);
			bodyLeftArrow.setVisibility(View.VISIBLE);
			bodyRightArrow.setVisibility(View.VISIBLE);
		}

		quoteText = null;

		markCurrentThreadShown();
		refreshNavigation();
	}

	/**
	 * On the last remaining page the keyguard is restored and the popup finishes. Otherwise the
	 * key and the flipper child at the same index are removed together, keeping them aligned, and
	 * the index steps back when the removed page was the last one. For example, with three pages
	 * at index 2 the size drops to 2, which equals the index, so it becomes 1. The thread's
	 * messages stay in threadMessages but are no longer reachable through threadKeys.
	 */
	private void dismissCurrentMessage() {
		if (threadKeys.size() <= 1) {
			cancelNotification();
			finishPopup(true);
		} else {
			threadKeys.remove(currentIndex);
			messageFlipper.removeViewAt(currentIndex);
			if (threadKeys.size() == currentIndex) {
				currentIndex--;
			}
			refreshView();
		}
	}

	/**
	 * Hands every stored item of the thread to SmsPopupUtilsService as bundles for deletion. The
	 * page is removed here only when no ad will run; otherwise the ad flow removes it.
	 */
	private void deleteCurrentMessage() {
		if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
			String threadKey = (String) threadKeys.get(currentIndex);
			if(!TextUtils.isEmpty(threadKey)) {
				Intent delmessage = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
				delmessage.setAction(SmsPopupUtilsService.ACTION_DELETE_MUTIL_MESSAGE);
				delmessage.putParcelableArrayListExtra(MessageItem.EXTRA_MESSAGE_LIST, collectUris(threadKey));
				SmsPopupUtilsService.beginStartingService(getApplicationContext(), delmessage);
				if (!shouldShowAd()) {
					dismissCurrentMessage();
				}
			}
		}
	}

	/**
	 * Only in-memory flags change, for items whose read mark is null and only with autoMarkRead.
	 * No service call happens here; markPendingRead reports these flags when the popup stops.
	 */
	private void markCurrentThreadShown() {
		if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
			String threadKey = (String) threadKeys.get(currentIndex);
			if (!TextUtils.isEmpty(threadKey)) {
				List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
				if (messages != null && !messages.isEmpty()) {
					for (MessageItem item : messages) {
						if (item == null) {
							continue;
						}
						if (autoMarkRead && item.getReadMark() == null) {
							item.setRead(true);
						}
					}
				}
			}
		}
	}


	/**
	 * The key is the last message's address. addMessage may have rewritten that address to the
	 * display name used as the thread key, so the lookup still finds the thread's list.
	 */
	private void markMessagesRead(int index) {
		if (index < 0 || index >= threadKeys.size()) {
			return;
		}
		MessageItem lastMessage = getLastMessage(index);
		if (lastMessage != null) {
			Intent markread = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
			markread.setAction(SmsPopupUtilsService.ACTION_MARK_MUTIL_MESSAGE_READ);

			markread.putParcelableArrayListExtra(MessageItem.EXTRA_MESSAGE_LIST, collectUris(lastMessage.getAddress()));
			SmsPopupUtilsService.beginStartingService(getApplicationContext(), markread);
		}
	}
	
	/**
	 * Uses the thread key directly and asks the service to mark every stored item of that thread
	 * unread.
	 */
	private void markMessagesUnread(int index) {
		if (index < 0 || index >= threadKeys.size()) {
			return;
		}
		String threadKey = (String) threadKeys.get(index);
		if (!TextUtils.isEmpty(threadKey)) {
			Intent markread = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
			markread.setAction(SmsPopupUtilsService.ACTION_MARK_MUTIL_MESSAGE_UNREAD);
			markread.putParcelableArrayListExtra(MessageItem.EXTRA_MESSAGE_LIST, collectUris(threadKey));
			SmsPopupUtilsService.beginStartingService(getApplicationContext(), markread);
		}
	}

	private void markPendingRead() {
		if (todoMode) {
			if (threadKeys == null || threadKeys.isEmpty()) {
				return;
			}

			for (int i = 0; i < threadKeys.size(); i++) {
				String threadKey = (String) threadKeys.get(i);
				if (!TextUtils.isEmpty(threadKey)) {
					List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
					if (messages != null && !messages.isEmpty()) {
						MessageItem item = messages.get(messages.size() - 1);
						if (item == null) {
							continue;
						}
						if (item.isRead()) {
							markMessagesRead(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Private messages open the compose screen with a privacy extra. Missing ids (0 or below) open
	 * the main conversation list. Otherwise the compose screen opens on the thread with select_id
	 * set, carrying the typed text as sms_body unless it equals the bare signature. Clearing the
	 * field before finishing leaves saveDraft nothing to store in onStop.
	 */
	private void openConversation() {
		if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
			Intent intent;

			MessageItem item = getLastMessage(currentIndex);
			if (item == null) {
				intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("vnd.android-dir/mms-sms");
			} else {
				long contactId = item.getThreadId();
				long msgId = item.getMessageId();
				if (item.isPrivate()) {
					intent = MessageIntents.newComposeIntent(this, contactId, item.getAddress(), item.getSubId());
					intent.putExtra("from_privacy_bar", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (contactId <= 0 || msgId <= 0) {
					intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setType("vnd.android-dir/mms-sms");
				} else {
					intent = MessageIntents.newComposeIntent(this, contactId, item.getAddress(), item.getSubId());

					String draft = editText.getText().toString();
					if (draft != null && draft.length() > 0 && !draft.equals(quoteText)) {
						intent.putExtra("sms_body", draft);
					}
					intent.putExtra("select_id", msgId);
				}
			}
			intent.putExtra("bgdatapro_entrance", 1 );
			startActivity(intent);
			editText.setText("");
			finishPopup(true);
		}
	}

	/**
	 * The reply is the whole field, including the grey signature that applyQuoteSpan appended. The
	 * send time is recorded before the service is started, and the last message's bundle gives the
	 * service the recipient. After the field is cleared and the keyboard hidden, the page is
	 * removed at once only when no ad will run, and the ad request starts last.
	 */
	private void sendQuickReply(int subId) {
	        if(SetupWizardHelper.isSetupComplete(getApplicationContext())) {
	            String reply = editText.getText().toString();
	            if (reply != null && reply.length() > 0) {
	                if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
	                    long start = System.currentTimeMillis();
	                    SyncScheduler.setLastSendTime(start);
	    	
	                    MessageItem lastMessage = getLastMessage(currentIndex);
	    			if(lastMessage == null){
	    				Toast.makeText(hostActivity, hostActivity.getString(R.string.undelivered_sms_dialog_body), Toast.LENGTH_SHORT).show();
	    			} else {
	    				Intent sendmessage = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
	    				sendmessage.setAction(SmsPopupUtilsService.ACTION_QUICKREPLY);
	    				sendmessage.putExtras(lastMessage.toBundle());
	    				sendmessage.putExtra(MessageItem.EXTRA_REPLY_TEXT, reply);
	    				sendmessage.putExtra(MessageItem.EXTRA_SUB_ID, subId);
	    				
	    				SmsPopupUtilsService.beginStartingService(getApplicationContext(), sendmessage);
	    				editText.setText("");
	    				
	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    				if (imm != null) {
	    					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	    				}
	    				if (!shouldShowAd()) {
	    					dismissCurrentMessage();
	    				}
	    				refreshNavigation();

	    				loadAdWithTimeout(true);
	    			}
	    		}else{
	    			Toast.makeText(hostActivity, hostActivity.getString(R.string.undelivered_sms_dialog_body), Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    }
	}

	/**
	 * Cached until navigateMessage or refreshView clears it. The value is the signature for the
	 * current thread's last address, prefixed with a newline when non-empty. With no valid page,
	 * no message or a null signature it is "". For example, a signature "sig" becomes "\nsig".
	 */
	private String getQuoteText() {
		if (quoteText == null) {
			String signatureText = "";
			if (currentIndex >= 0 && currentIndex < threadKeys.size()) {
				MessageItem messageItem = getLastMessage(currentIndex);
				if (messageItem != null) {
					String address = messageItem.getAddress();
					signatureText = SmsSignature.getSignature(address);
					if(signatureText == null) {
						signatureText = "";
					} else if(!signatureText.equals("")) {
						signatureText = "\n"+signatureText; 
					}
				}
			}
			quoteText = signatureText;
		} 
		return quoteText;
	}

	private static final String SAVE_KEY_MESSAGE_LIST = "save_key_message_list";

	/**
	 * A fresh start reads the intent: the default source carries one message in its extras, and
	 * other sources carry a list. List items are inserted at the front, so items A1 then A2 of one
	 * thread become [A2, A1] and getLastMessage returns A1. A restore re-adds only unread items at
	 * the end and rebuilds every page. fromWidget is set only on a fresh start; widget popups
	 * finish rather than save, so they are not restored.
	 */
	private void loadMessages(Bundle savedInstanceState) {
		if (savedInstanceState == null) {

			int messageResource = getIntent().getIntExtra(
					INTENT_EXTRA_MESSAGE_RESOURCE, MESSAGE_FROM_DEFAULT);
			fromWidget = messageResource == MESSAGE_FROM_WIDGET;

			if (messageResource == MESSAGE_FROM_DEFAULT) {
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					MessageItem firstMessage = new MessageItem(
							getApplicationContext(), bundle);
					if (firstMessage != null) {
						addMessage(firstMessage, true);
						addThreadView(firstMessage);
					}
				}
				return;
			}

			ArrayList<Bundle> messages;

			messages = getIntent().getParcelableArrayListExtra(MessageItem.EXTRA_MESSAGE_LIST);

			if (messages != null) {
				for (int i = 0; i < messages.size(); i++) {
					Bundle messageBundle = messages.get(i);
					MessageItem messageItem = new MessageItem(
							getApplicationContext(), messageBundle);
					if (messageItem != null) {
						messageItem.setFromList(true);
						addMessage(messageItem,true);
						addThreadView(messageItem);
					}
				}
			}
			
			return;
		}

		ArrayList<Bundle> bundles = savedInstanceState
				.getParcelableArrayList(SAVE_KEY_MESSAGE_LIST);

		if (bundles != null && !bundles.isEmpty()) {
			for (int i = 0; i < bundles.size(); i++) {
				Bundle bundle = bundles.get(i);
				MessageItem messageItem = new MessageItem(
						getApplicationContext(), bundle);
				
				if (messageItem != null) {
					if(!messageItem.isRead()) {
						addMessage(messageItem, false);
					}
				}
			}
		}

		rebuildViews(0);

	}

	private void loadTwoLinePref() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The current field value, false as declared, is the default when the preference is
		// absent.
		twoLineMode = preferences.getBoolean("pref_key_popupother_twoline", twoLineMode);
	}
	

	/**
	 * These arrow drawables come from the application's resources, not from the theme.
	 */
	private void loadDrawableResources() {
		Application application = getApplication();
		Resources resources = application.getResources();
		leftNextDrawable = resources
				.getDrawable(R.drawable.leftnext_smspopup);
		leftNextSelectedDrawable = resources
				.getDrawable(R.drawable.leftnext_select_smspopup);
		rightNextDrawable = resources
				.getDrawable(R.drawable.rightnext_smspopup);
		rightNextSelectedDrawable = resources
				.getDrawable(R.drawable.rightnext_select_smspopup);
	}

	private void applyInputType() {
		// setRawInputType changes the input type without replacing the key listener. The
		// multi-line IME flag allows line breaks, which is why the editor action listener lets
		// Shift+Enter through.
		if(editText != null) {
			editText.setRawInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		}	
	}

	private void applyTheme() {
		try {
			Drawable sendDrawable = theme.getDrawable(R.drawable.cooltheme_popup_send_button_selector);
			sendButton.setImageDrawable(sendDrawable);
			sendButton.setBackgroundDrawable(null);

			editText.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_edit_text_small_flat));
			editText.setTextColor(theme.getColor(R.color.cooltheme_popup_text_editor_color));
			editText.setHintTextColor(theme.getColor(R.color.cooltheme_popup_text_editor_hint_color));

			closeButton.setImageDrawable(theme.getDrawable(R.drawable.cooltheme_closestyle_smspopup_flat));

			contactName.setTextColor(theme.getColor(R.color.cooltheme_popup_contact_name));
			contactPhone.setTextColor(theme.getColor(R.color.cooltheme_popup_phone_name));

			todoLayout.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_popup_button_bg_selector));
			((ImageView)todoLayout.findViewById(R.id.todo_smspopup_image)).setImageDrawable(theme.getDrawable(R.drawable.cooltheme_todo_smspopup_flat));
			((TextView)todoLayout.findViewById(R.id.buttontext_smspopup)).setTextColor(theme.getColor(R.color.cooltheme_popup_button_text));

			openLayout.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_popup_button_bg_selector));
			((ImageView)openLayout.findViewById(R.id.open_smspopup_image)).setImageDrawable(theme.getDrawable(R.drawable.cooltheme_open_smspopup_flat));
			((TextView)openLayout.findViewById(R.id.buttontext_smspopup)).setTextColor(theme.getColor(R.color.cooltheme_popup_button_text));

			deleteLayout.setBackgroundDrawable(theme.getDrawable(R.drawable.cooltheme_popup_button_bg_selector));
			((ImageView)deleteLayout.findViewById(R.id.delete_smspopup_image)).setImageDrawable(theme.getDrawable(R.drawable.cooltheme_delete_smspopup_flat));
			((TextView)deleteLayout.findViewById(R.id.buttontext_smspopup)).setTextColor(theme.getColor(R.color.cooltheme_popup_button_text));
		} catch(java.lang.OutOfMemoryError e) {
			// After an out-of-memory error the remaining theme calls are skipped, so those views
			// keep the layout's own look.
			System.gc();
		}
	}

	/**
	 * On dual-SIM devices each page change resets the SIM button, and through updateSimButton
	 * isSecondSim, to the SIM the thread's last message arrived on, and widens the send button
	 * area to make room. Otherwise the SIM button is hidden.
	 */
	private void updateSimLayout(){
		if(currentIndex >= 0 && currentIndex < threadKeys.size()){
			MessageItem item = getLastMessage(currentIndex);
			if (DualSimUtil.getSubIdColumn()){
				updateSimButton(DualSimUtil.getInstance().getSimIconRes(773,item.getSimId()));
				ViewGroup.LayoutParams sendButtonLayoutParams = sendButton.getLayoutParams();
				sendButtonLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.smspopup_sendbutton_width);
				sendButton.setLayoutParams(sendButtonLayoutParams);
				simButton.setVisibility(View.VISIBLE);
			}else {
				simButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The first back press closes the popup and restores the keyguard. Repeat events from a
		// held key go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dismissAndFinish();

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Pending read marks and the draft are written only after finishPopup has been called, not
		// when the popup is merely hidden. Marks go first, then the draft.
		super.onStop();

		if (keyguardFlag) {
			KeyguardHelper.exitKeyguardIfDisabled();
		}

		if (finishRequested) {
			markPendingRead();
			saveDraft();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the contact listener only when one was set.
		if (dataSession != null) {
			Recipient.removeListener(dataSession);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// With no pages this returns without calling the superclass, so nothing is saved. A widget
		// popup finishes instead of saving. Otherwise every remaining page's messages are stored
		// under SAVE_KEY_MESSAGE_LIST for loadMessages.
		if(threadKeys == null || threadKeys.size() <=0){return;}
		if (fromWidget) {
			finish();
		} else {
			bundle.putParcelableArrayList(SAVE_KEY_MESSAGE_LIST,
					collectAllMessages());
			super.onSaveInstanceState(bundle);
		}
	}

	/**
	 * Sets the flag that onStop checks. With false it only sets the flag and leaves the activity
	 * running.
	 */
	private void finishPopup(boolean markPendingRead) {

		finishRequested = true;
		if (markPendingRead) {
			finish();
		}
	}

	private void saveDraft() {
		String draft = editText.getText().toString();
		// Nothing is saved for empty text, for text that is only the cached signature, or without
		// a valid page.
		if (draft == null || draft.length() <= 0 || draft.equals(quoteText) || currentIndex < 0 || currentIndex >= threadKeys.size()) {
			return;
		}

		MessageItem item = getLastMessage(currentIndex);

		if (item == null) {
			return;
		}

		DraftStore.saveDraft(item.getThreadId(), draft, item.getSubId());
	}

	/**
	 * Restores the keyguard only for popups launched with the keyguard flag, and clears the flag
	 * so later calls do nothing.
	 */
	private void cancelNotification() {
		if(keyguardFlag) {
			KeyguardHelper.restoreKeyguard();
			keyguardFlag = false;
		}
	}

	/**
	 * synchronized serialises concurrent callers on the class lock. The weak reference is cleared
	 * even when the popup was already finishing or collected, so a second call does nothing.
	 */
	public static synchronized void closePopupActivity() {
		if (activeInstance != null) {
			Activity popup = (Activity) activeInstance.get();

			if (popup != null && !popup.isFinishing()) {
				popup.finish();
			}

			activeInstance = null;
		}
	}

	private void readIntentFlag() {
		
		if (getIntent() != null) {
			// The current value, false as declared, is the default when the extra is missing.
			keyguardFlag = getIntent().getBooleanExtra(
					MessageItem.EXTRA_KEYGUARD, keyguardFlag);
		}
	}

	private void dismissAndFinish() {
		cancelNotification();
		finishPopup(true);
	}

	/**
	 * The thread key is the address. When the address is empty, the sender is looked up by message
	 * type (0 for SMS, 1 for MMS). A key is appended to threadKeys only once. An item whose key
	 * and message id match a stored item is ignored, so repeated intents don't duplicate entries.
	 * New items go to the front or the end of the list according to addFirst.
	 */
	private void addMessage(MessageItem messageItem, boolean addFirst) {

		if (messageItem == null) {
			return;
		}

		String threadKey = messageItem.getAddress();
		if (TextUtils.isEmpty(threadKey)) {
			threadKey = null;
			String displayName = null;
			if (0 == messageItem.getMessageType()) {
				displayName = DraftStore.getSmsSender(
						getApplicationContext(), messageItem.getMessageId(),
						messageItem.getSubId());
			} else if (1 == messageItem.getMessageType()) {
				displayName = DraftStore.getMmsSender(getApplicationContext(),
						messageItem.getMessageId(), messageItem.getSubId());
			}
			// Any non-null name other than the platform's unknownName string becomes both the key
			// and the item's address. A null or unknown sender falls back to EMPTY_THREAD.
			if (displayName != null && !getApplicationContext().getString(android.R.string.unknownName)
					.equals(displayName)) {
				threadKey = displayName;
				messageItem.setAddress(displayName);
			} else {
				threadKey = EMPTY_THREAD;
			}
		}

		if (!threadKeys.contains(threadKey)) {
			threadKeys.add(threadKey);
		}

		// The first message of a thread gets a new list, which is stored by the put below.
		List<MessageItem> list = (List<MessageItem>) threadMessages.get(threadKey);
		if (list == null) {
			list = new ArrayList<MessageItem>();
		}

		boolean isNewMessage = true;
		for (MessageItem existed : list) {
			if (existed == null) {
				continue;
			}

			String existedKey = existed.getAddress();
			// Stored items with an empty address compare under EMPTY_THREAD, the same fallback
			// used for new items.
			if (TextUtils.isEmpty(existedKey)) {
				existedKey = EMPTY_THREAD;
			}

			if (existedKey.equals(threadKey)
					&& messageItem.getMessageId() == existed.getMessageId()){
				isNewMessage = false;
				break;
			}
		}

		if (isNewMessage) {
			if (addFirst) {
				list.add(0, messageItem);
			} else {
				list.add(messageItem);
			}



			threadMessages.put(threadKey, list);
		}

	}

	/**
	 * Sets the in-memory read flag on every stored item of the thread; markPendingRead reads these
	 * flags later.
	 */
	private void setThreadRead(int index,
			boolean read) {
		if (!(index < 0 && index >= threadKeys.size())) {
			String threadKey = (String) threadKeys.get(index);
			if (!TextUtils.isEmpty(threadKey)) {
				List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
				if (messages != null && !messages.isEmpty()) {
					for (MessageItem item : messages) {
						if (item != null) {
							item.setRead(read);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the element at the end of the thread's list, or null for an index out of range, an
	 * empty key or an empty list. Its address, ids and SIM drive the header, reply, open and draft
	 * actions.
	 */
	private MessageItem getLastMessage(int index) {
		if (index < 0 || index >= threadKeys.size()) {
			return null;
		}
		String key = (String) threadKeys.get(index);
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		List<MessageItem> list = (List<MessageItem>) threadMessages.get(key);
		if (list != null && !list.isEmpty()) {
			return list.get(list.size() - 1);
		}

		return null;
	}

    /**
     * Returns each stored item as a Bundle rather than a Uri, or null when the thread has no list;
     * an empty key maps to EMPTY_THREAD as elsewhere.
     */
    private ArrayList collectUris(String threadKey) {
        if (TextUtils.isEmpty(threadKey)) {
            threadKey = EMPTY_THREAD;
        }

        List<MessageItem> list = (List<MessageItem>) threadMessages.get(threadKey);
        if (list != null && !list.isEmpty()) {
            ArrayList uris = new ArrayList(list.size());
            for (MessageItem item : list) {
                if (item != null) {
                    uris.add(item.toBundle());
                }
            }
            return uris;
        } else {
            return null;
        }
    }

	/**
	 * Drops every page and resets the index, then adds one page per key that has messages, in
	 * threadKeys order.
	 */
	private void rebuildViews(int target) {
		if (messageFlipper != null) {
			messageFlipper.removeAllViews();
			currentIndex = 0;
		}

		if (threadKeys != null && !threadKeys.isEmpty()) {
			for (String threadKey : (ArrayList<String>) threadKeys) {
				if (TextUtils.isEmpty(threadKey)) {
					continue;
				}
				List<MessageItem> messages = (List<MessageItem>) threadMessages.get(threadKey);
				if (messages == null || messages.isEmpty()) {
					continue;
				}
				MessageItem item = messages.get(messages.size() - 1);
				if (item != null) {
					addThreadView(item);
				}
			}
		}

		// After the reset, currentIndex is 0, so this only runs for target above 0. It steps
		// forward one page per loop without marking anything. For example, target 2 makes two
		// steps to index 2.
		if (target != currentIndex && target > currentIndex) {
			swipeDirection = 1;
			for (int i = 0; i < target; i++) {
				navigateMessage(false);
			}
		}
	}

	/**
	 * Produces one flat list of bundles covering every page, in page order; on restore addMessage
	 * regroups them by address.
	 */
	private ArrayList collectAllMessages() {
		ArrayList items = new ArrayList();
		if (threadKeys != null && !threadKeys.isEmpty()) {
			for (String threadKey : (ArrayList<String>) threadKeys) {
				if (TextUtils.isEmpty(threadKey)) {
					continue;
				}
				List<MessageItem> list = (List<MessageItem>) threadMessages.get(threadKey);
				if (list != null && !list.isEmpty()) {
					for (MessageItem item : list) {
						if (item != null) {
							items.add(item.toBundle());
						}
					}
				}
			}
		}
		return items;
	}

	@Override
	protected void  onActivityResult(int requestCode,  int resultCode,  Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Shows the signature in grey after the typed text
	private void applyQuoteSpan() {
		// Handles three cases. An empty field becomes the signature alone. Text that already ends
		// with the signature has only its tail re-spanned. Any other text gets the signature
		// appended. For example, typed "ok" with signature "\nsig" becomes "ok\nsig" with grey
		// over the last four characters. With an empty signature, the else branch re-sets the same
		// text and moves the cursor to the end.
		String quote = getQuoteText();
		try {
			if (editText != null && quote != null && !"".equals(quote) && TextUtils.isEmpty(editText.getText())) {
				SpannableStringBuilder builder = new SpannableStringBuilder(quote);
				ColorStateList quoteColor = ColorStateList.valueOf(Color.parseColor("#666666"));
				// SPAN_EXCLUSIVE_INCLUSIVE extends the grey span to text inserted at its end.
				builder.setSpan(new TextAppearanceSpan(null, 0, 0, quoteColor, null), 0, quote.length(),
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				editText.setText(builder);
			} else if (editText.getText() != null && quote != null) {
				if (editText.getText().toString().endsWith(quote)) {
					String currentText = editText.getText().toString();
					int lastIndexOf = currentText.lastIndexOf(quote);
					if (lastIndexOf >= 0) {
						String typedText = currentText.substring(0, lastIndexOf);
						SpannableStringBuilder builder = new SpannableStringBuilder(typedText);
						builder.append(quote);
						ColorStateList quoteColor = ColorStateList.valueOf(Color.parseColor("#666666"));
						builder.setSpan(new TextAppearanceSpan(null, 0, 0, quoteColor, null), typedText.length(),
								builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						editText.setText(builder);
						editText.setSelection(builder.length());
					}
				} else {
					String typedText = editText.getText().toString();
					SpannableStringBuilder builder = new SpannableStringBuilder(typedText);
					builder.append(quote);
					ColorStateList quoteColor = ColorStateList.valueOf(Color.parseColor("#666666"));
					builder.setSpan(new TextAppearanceSpan(null, 0, 0, quoteColor, null), typedText.length(),
							builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					editText.setText(builder);
					editText.setSelection(builder.length());
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * The ad module id passed to loadAdBean.
	 */
	public static final int ADVER_AD_MOUDLE_POPUP_DIALOG_AD = 3032;// 智能弹窗广告位

	/**
	 * Values of INTENT_EXTRA_MESSAGE_RESOURCE. This class checks only the default and widget
	 * values; the float-popup value takes the list path like any other non-default source.
	 */
	public static final int MESSAGE_FROM_DEFAULT = 304;
	public static final int MESSAGE_FROM_FLOAT_POPUP = 288;
	public static final int MESSAGE_FROM_WIDGET = 272;

	public static final int CONTENT_CONTAINS_BIG_FACE = 0x150;
	public static final int CONTENT_CONTAINS_GOSHARE = 0x160;
	public static final int CONTENT_CONTAINS_OTHERS = 0x170;

	public static final String INTENT_EXTRA_MESSAGE_RESOURCE = "intent_extra_message_resource";

	/**
	 * The key for messages whose sender can't be resolved, so they share one page.
	 */
	public final static String EMPTY_THREAD = "empty_thread";

	/**
	 * Assigned in onCreate, so it points to the most recently created popup until
	 * closePopupActivity clears it.
	 */
	private static WeakReference activeInstance = null;

	private Activity hostActivity = null;

	private ViewGroup rootView = null;
	private ImageView contactPhoto = null;
	private TextView contactName = null;
	private TextView contactPhone = null;
	private LinearLayout bodyLayout = null;

	private ImageView leftNavButton = null;
	private ImageView rightNavButton = null;
	private ImageView bodyLeftArrow = null;
	private ImageView bodyRightArrow = null;

	private EditText editText = null;

	private TextView pageNumber = null;
	/**
	 * Index into both threadKeys and the flipper's children. Methods check it against
	 * threadKeys.size() before use.
	 */
	private int currentIndex = 0;

	private ImageView closeButton = null;

	private LinearLayout deleteLayout = null;
	private LinearLayout openLayout = null;
	private LinearLayout todoLayout = null;
	private LinearLayout headLayout = null;

	private ImageButton sendButton = null;

	private TextView sendCountText = null;

	private ViewFlipper messageFlipper = null;

	private float widthRatio = 0.98f;

	private View.OnClickListener buttonClickListener = null;
	private View.OnClickListener replyClickListener = null;
	private View.OnTouchListener touchListener = null;
	private TextView.OnEditorActionListener editorActionListener = null;

	private CustomAlertDialog confirmDialog = null;
	private DialogInterface.OnClickListener confirmClickListener = null;
	
	private Drawable leftNextDrawable = null;
	private Drawable leftNextSelectedDrawable = null;
	private Drawable rightNextDrawable = null;
	private Drawable rightNextSelectedDrawable = null;
	private Drawable bodyBackground = null;
	private Drawable defaultHead = null;

	private Recipient.ContactListener dataSession;
	/**
	 * 1 means next page, -1 previous, 0 none; detectSwipe and rebuildViews set it, and
	 * navigateMessage reads it.
	 */
	private int swipeDirection = 0;
	private View touchedView = null;
	private TextWatcher textWatcher = null;

	private float touchDownX;
	private float touchDownY;

	private boolean autoMarkRead = true;
	private boolean todoMode = true;
	private boolean shouldPreview = true;
	private boolean twoLineMode = false;
	private boolean enterSendsEnabled = false;
	private boolean keyguardFlag = false;

	private NativeAd fbNativeAd = null;

	/**
	 * The cached signature for the current page; null means getQuoteText recomputes it on the next
	 * call.
	 */
	private String quoteText = null;
	private String countryCode = null;

	private ShuffleView balloonView;
	private CountdownTicker balloonTimer;
	private CustomAlertDialog adDialog;

	private boolean finishRequested = false;

	/**
	 * Raw types: threadMessages maps a key String to a List of MessageItem, and threadKeys holds
	 * the keys in page order.
	 */
	private HashMap threadMessages = new HashMap();
	private ArrayList threadKeys = new ArrayList();
	/**
	 * Created with the activity on the main thread, so posted runnables run there and may touch
	 * views.
	 */
	private Handler mainHandler = new Handler();

	private boolean balloonTimeLow = false;
	private Button simButton;
	private boolean isSecondSim;

	private NativeAd sdkNativeAd;
	/**
	 * adResultReceived and adTimedOut keep the timeout, the progress dismiss listener and the SDK
	 * callbacks from each removing the page. adRequestId ties each timeout runnable to the request
	 * that posted it.
	 */
	private boolean adResultReceived;
	private boolean adTimedOut;
	private boolean adForSend;
	private int adRequestId;
	private TimedProgressDialog adProgressDialog;
	private AlertDialog adAlertDialog;
	private AdInfoBean adInfo;
	private SdkAdSourceAdWrapper adWrapper;
	private BaseModuleDataItemBean adModuleItem;
	/**
	 * When true, dismissing the ad dialog reveals the popup body again instead of removing the
	 * current page.
	 */
	private boolean returnToBody;

	private boolean fromWidget;

	/**
	 * Holds the same string as SAVE_KEY_MESSAGE_LIST.
	 */
	private final String saveKeyMessageList = "save_key_message_list";

	Handler initHandler;
	private static int initSdkMessage = 1;

	/**
	 * && binds tighter than ?:, so this is (no yearly subscription and network available) ?
	 * isAdsChannel() : false. A subscriber, or a device without network, therefore never gets ads,
	 * whatever the channel.
	 */
	private boolean shouldShowAd() {
		return !SvipUtils.querySvip(MmsApp.getApplication(), "com.nordelor.sms.svip.yearly") && NetworkUtil.isNetworkAvailable(MmsApp.getApplication()) ? BuyChannelUtil.isAdsChannel() : false;
	}

	/**
	 * Built once and reused. Its progress text and its dismiss toast follow the latest call.
	 */
	private void showAdProgressDialog(final boolean send) {
		// Written on every call, so the shared dismiss listener shows the toast for the latest
		// request.
		adForSend = send;
		if(adProgressDialog == null) {
			adProgressDialog = new TimedProgressDialog(this);
			adProgressDialog.hideTitle();
			adProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// A dismissal before any result or timeout, for example by the back key,
					// counts as the user skipping the ad: the success toast shows, the page is
					// removed, and adTimedOut is set so the timer and later callbacks do nothing.
					// dismissAdProgress after a result leaves this quiet, because adResultReceived
					// is set first.
					if(!adResultReceived && !adTimedOut){
						if(adForSend){
							Toast.makeText(SmsPopupActivity.this,
									getString(R.string.popup_ad_send_success), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(SmsPopupActivity.this,
									getString(R.string.popup_ad_delete_success), Toast.LENGTH_SHORT).show();
						}
						StatisticsUploader.upload("popup_ad_keyback","");
						dismissCurrentMessage();
						adTimedOut = true;
					}
				}
			});
		}
		if(send) {
			adProgressDialog.setProgressText(getString(R.string.popup_ad_sending));
		} else {
			adProgressDialog.setProgressText(getString(R.string.popup_ad_deleting));
		}
		try {
			adProgressDialog.show();
		} catch (Throwable t) {
		}
	}
	/**
	 * Posts to the main thread, and skips the removal when the timeout or a back press has already
	 * removed the page, so a page is never removed twice for one request.
	 */
	private void postDismissCurrentMessage() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(!adTimedOut){
					dismissCurrentMessage();
				}
			}
		});
	}
	private void dismissAdProgress(){
		if(adProgressDialog != null){
			try {
				adProgressDialog.dismiss();
			} catch (Throwable t) {
			}
		}
	}
	/**
	 * Closes any ad dialog still showing, then builds a full-width dialog with the current
	 * contact's name and photo. An SDK native ad registers its own click views; an AdInfoBean gets
	 * a click listener that reports the click and closes the dialog. The popup body is hidden
	 * while the dialog shows. Closing the dialog either restores the body (returnToBody) or
	 * removes the page, and then releases every ad object so the next request starts clean.
	 */
	private void showNativeAdDialog(final boolean send){
		try {
			if(adAlertDialog != null && adAlertDialog.isShowing()){
				adAlertDialog.dismiss();
			}
			adAlertDialog = new AlertDialog.Builder(this,R.style.CustomDialog).create();
			adAlertDialog.setCanceledOnTouchOutside(false);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.popup_ad_dialog_view, null, false);
			View ad_layout = view.findViewById(R.id.ad_layout);
			View ad_cormImage_view = view.findViewById(R.id.ad_cormImage);
			KPNetworkImageView ad_cormImage = (KPNetworkImageView) view.findViewById(R.id.ad_cormImage);
			KPNetworkImageView ad_icon = (KPNetworkImageView) view.findViewById(R.id.imageview_ad);
			TextView ad_name = (TextView)view.findViewById(R.id.textView_ad_title);
			TextView ad_desc = (TextView)view.findViewById(R.id.textView_ad_desc);
			ImageView contact_photo = (ImageView)view.findViewById(R.id.popup_header);
			TextView contact_name = (TextView)view.findViewById(R.id.textView_name);
			TextView send_success = (TextView)view.findViewById(R.id.popup_ad_done_tips);
			if(send){
				send_success.setText(R.string.popup_ad_send_success);
			}else{
				send_success.setText(R.string.popup_ad_delete_success);
			}
			contact_name.setText(contactName.getText());
			contact_photo.setImageDrawable(contactPhoto.getDrawable());
			view.findViewById(R.id.popup_delete_btn).setVisibility(View.GONE);
			view.findViewById(R.id.popup_delete_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(adAlertDialog != null && adAlertDialog.isShowing()){
						adAlertDialog.dismiss();
					}
				}
			});

			if(sdkNativeAd != null){
				ad_cormImage.setImageUrl(null);
				ad_cormImage.setDefaultImageResId(R.drawable.fb_ad_default);
				ad_cormImage.setImageUrl(sdkNativeAd.getAdCoverImage().getUrl());
				ad_icon.setImageUrl(null);
				ad_icon.setDefaultImageResId(R.drawable.fb_ad_default);
				ad_icon.setImageUrl(sdkNativeAd.getAdIcon().getUrl());
				ad_name.setText(sdkNativeAd.getAdTitle());
				ad_desc.setText(sdkNativeAd.getAdBody());
				List<View> clickViews = new ArrayList<View>();
				clickViews.add(ad_cormImage_view);
				clickViews.add(ad_layout);
				sdkNativeAd.registerViewForInteraction(ad_layout, clickViews);
			}else if(adInfo != null){
				ad_cormImage.setImageUrl(null);
				ad_cormImage.setDefaultImageResId(R.drawable.fb_ad_default);
				ad_cormImage.setImageUrl(adInfo.getBanner());
				ad_icon.setImageUrl(null);
				ad_icon.setDefaultImageResId(R.drawable.fb_ad_default);
				ad_icon.setImageUrl(adInfo.getIcon());
				ad_name.setText(adInfo.getName());
				ad_desc.setText(adInfo.getRemdMsg());
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if(adInfo != null){
								AdSdkApi.clickAdvertWithToast(SmsPopupActivity.this, adInfo, null, null, true);
							}
							if(adAlertDialog != null && adAlertDialog.isShowing()){
								adAlertDialog.dismiss();
							}
							adWrapper = null;
							adModuleItem = null;
						} catch (Exception e) {
						}
					}
				};
				ad_layout.setOnClickListener(onClickListener);
				ad_cormImage_view.setOnClickListener(onClickListener);
			}
			adAlertDialog.show();
			adAlertDialog.setContentView(view);
			Window window = adAlertDialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
			adAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (returnToBody){
						rootView.setVisibility(View.VISIBLE);
						returnToBody = false;
					}else{
						dismissCurrentMessage();
					}
					if(sdkNativeAd != null){
						sdkNativeAd.destroy();
						sdkNativeAd = null;
					}
					adInfo = null;
					adWrapper = null;
					adModuleItem = null;
				}
			});
			rootView.setVisibility(View.GONE);
		} catch (Throwable t) {
            // When building the dialog fails, the page is still removed so the reply or delete
            // flow completes.
            t.printStackTrace();
			dismissCurrentMessage();
		}
	}

	/**
	 * Does nothing when shouldShowAd is false. Otherwise it posts a 5000 ms timeout, resets the
	 * result flags, starts SDK initialisation, shows the progress dialog and requests an ad. For
	 * example, request 1 at 0 s and request 2 at 3 s: timer 1 fires at 5 s, sees id 2, and does
	 * nothing; timer 2 fires at 8 s and acts only if request 2 has no result yet.
	 */
	private void loadAdWithTimeout(final boolean send){
		if(!shouldShowAd()){
			return;
		}
		// The timer is posted before the flags are reset. It only acts for the request that posted
		// it, so an earlier request's timer leaves this one alone.
		final int requestId = ++adRequestId;
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(requestId == adRequestId && !adResultReceived && !adTimedOut){
					if(send){
						Toast.makeText(SmsPopupActivity.this,
								getString(R.string.popup_ad_send_success), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(SmsPopupActivity.this,
								getString(R.string.popup_ad_delete_success), Toast.LENGTH_SHORT).show();
					}
					StatisticsUploader.upload("popup_ad_timeout","");
					dismissCurrentMessage();
					adTimedOut = true;
				}
			}
		},5000);
		adResultReceived = false;
		adTimedOut = false;
		sendStatistics();
		showAdProgressDialog(send);
		AdSdkApi.loadAdBean(new AdSdkParamsBuilder.Builder(MmsApp.getMmsApp(),
				ADVER_AD_MOUDLE_POPUP_DIALOG_AD, null, new AdListenerProxy(new AdSdkManager.ILoadAdvertDataListener() {
					@Override
					public void onAdInfoFinish(boolean isSuccess, AdModuleInfoBean moduleDataBean) {
						// Set before the progress dismissal is posted, so the progress dialog's
						// dismiss listener sees a result and stays quiet. UI work from this
						// callback goes through mainHandler.
						adResultReceived = true;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								dismissAdProgress();
							}
						});
						// No module data removes the page without any toast.
						if (moduleDataBean == null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									dismissCurrentMessage();
								}
							});
							return;
						}
						// Type 2 carries a third-party SDK ad. Only the first wrapper in its view
						// list is used, and only a NativeAd object is shown; anything else removes
						// the page.
						if (moduleDataBean.getAdType() == 2) {
							if (Loger.isD()) {
								Loger.w("SmsPopupActivity----AD", "试试手气Native广告位SDK广告加载成功");
							}
							SdkAdSourceAdInfoBean adSourceAdInfoWraper = moduleDataBean.getSdkAdSourceAdInfoBean();
							adModuleItem = moduleDataBean.getModuleDataItemBean();
							if (adSourceAdInfoWraper != null) {
								SdkAdSourceAdWrapper sdkAdSourceAdWrapper = adSourceAdInfoWraper.getAdViewList().get(0);
								adWrapper = sdkAdSourceAdWrapper;
								Object adViewObject = sdkAdSourceAdWrapper.getAdObject();
								if (adViewObject instanceof NativeAd) {
									sdkNativeAd = (NativeAd) adViewObject;
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// A request that has already timed out shows no ad,
											// because the timeout has already removed the page and
											// shown the toast.
											if(!adTimedOut){
												AdSdkApi.sdkAdShowStatistic(MmsApp.getMmsApp(),adModuleItem,adWrapper,null);
												showNativeAdDialog(send);
											}
										}
									});
								} else {
									postDismissCurrentMessage();
								}
							} else {
								postDismissCurrentMessage();
							}
						} else {
							if (Loger.isD()) {
								Loger.w("SmsPopupActivity----AD", "试试手气Native广告位商业化广告加载成功");
							}
							// The other types use the first AdInfoBean, and only if it has an
							// icon. Otherwise nothing is shown and the current message is
							// dismissed.
							if (moduleDataBean != null && moduleDataBean.getAdInfoList() != null && moduleDataBean.getAdInfoList().size() > 0
									&& moduleDataBean.getAdInfoList().get(0) != null && moduleDataBean.getAdInfoList().get(0).getIcon() != null) {
								adInfo = moduleDataBean.getAdInfoList().get(0);
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										if(!adTimedOut){
											showNativeAdDialog(send);
											// The show is reported to the SDK after the dialog
											// opens, and only when the request has not timed out.
											AdSdkApi.showAdvert(MmsApp.getApplication(), adInfo, null, "");
										}
										if (Loger.isD()) {
											Loger.i("SmsPopupActivity----AD",
													"试试手气广告位商业化广告包名=" + adInfo.getPackageName());
										}
									}
								});

							} else {
								postDismissCurrentMessage();
							}
						}
					}

					@Override
					public void onAdShowed(Object adInfo) {

					}

					@Override
					public void onAdFail(int errCode) {
						// A failure arriving after the timeout only records the result and closes
						// the progress dialog. Otherwise it removes the page and shows the success
						// toast, since the message action itself already went ahead.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								adResultReceived = true;
								dismissAdProgress();
								if(adTimedOut){
									return;
								}
								dismissCurrentMessage();
								if(send){
									Toast.makeText(SmsPopupActivity.this,
											getString(R.string.popup_ad_send_success), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(SmsPopupActivity.this,
											getString(R.string.popup_ad_delete_success), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}

					@Override
					public void onAdClosed(Object adInfo) {

					}

					@Override
					public void onAdImageFinish(AdModuleInfoBean moduleDataBean) {

					}

					// Reports the click only when an SDK ad was stored, then closes the dialog,
					// whose dismiss listener removes the page unless returnToBody is set.
					@Override
					public void onAdClicked(Object obj) {
						try {
							if(adWrapper != null && adModuleItem != null){
								AdSdkApi.sdkAdClickStatistic(MmsApp.getMmsApp(),adModuleItem,adWrapper,null);
							}
							if(adAlertDialog != null && adAlertDialog.isShowing()){
								adAlertDialog.dismiss();
							}
						} catch (Exception e) {
						}
						if (Loger.isD()) {
							Loger.w("SmsPopupActivity----AD", "试试手气Native广告位SDK广告onAdClicked()");
						}
					}
				})).buyuserchannel(BuyChannelUtil.getInstallChannel(MmsApp.getMmsApp()))
				.cdays(BuyChannelUtil.getDaysSinceFirstRun()).isNeedPreResolve(true)
				.isPreResolveBeforeShow(true).build());
	}

	/**
	 * Collects the three ids on a worker thread and joins them with colons. StringBuffer writes a
	 * null id as "null", so a null GOID with channel "c" and uid "7" gives "null:c:7", still three
	 * parts. Nothing is sent to initHandler when the channel is null or empty.
	 */
	private void sendStatistics() {
		ThreadExecutors.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String GOID = StatisticsManager.getGOID(MmsApp.getApplication());
				String channel = PackageUtil.getChannel(MmsApp.getApplication());
				String uid = AppConfig.getUidString();
				StringBuffer buffer = new StringBuffer();
				buffer.append(GOID).append(":").append(channel).append(":").append(uid);
				if(channel != null && !"".equals(channel)){
					Message message = Message.obtain();
					message.obj = buffer.toString();
					message.what = initSdkMessage;
					initHandler.sendMessage(message);
				}
			}
		},1);
	}
}
