/*
 * Title bar that inflates the mainscreen_title layout into itself and wires its buttons. The menu
 * button opens the host activity's navigation drawer, the more button opens the resource store and
 * clears the store's red point, and a lazily built popup menu starts one activity per item id and
 * logs a statistic for most of them. loadSkin pulls the background, text colours and button images
 * from ThemeManager, and caches the shop image that changeTitle reuses. The constructing context
 * must be an Activity.
 */
package com.nordelor.coolsms.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.privatebox.PrivateBoxActivity;
import com.nordelor.coolsms.purchase.SvipUtils;
import com.nordelor.coolsms.ui.adcontrol.AdConfig;
import com.nordelor.coolsms.ui.adcontrol.NoAdsPurchaseActivity;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.dialog.MainMenuPopup;
import com.nordelor.coolsms.ui.intercept.SmsInterceptActivity;
import com.nordelor.coolsms.ui.preference.MainPreference;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity;
import android.support.v4.widget.DrawerLayout;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.coolsms.util.redpoint.RedPointManager;

public class MainScreenTitle extends LinearLayout {
	private MainMenuPopup menuDialog;
	private ImageButton menuButton;
	private TextView titleView;
	private ImageButton searchButton;
	private ImageButton moreButton;
	private Drawable shopDrawable;
	private ThemeManager skinManager;
	private Activity activity;
	
	public MainScreenTitle(Context context) {
		super(context);
		init(context);
	}
	
	public MainScreenTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MainScreenTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Throws ClassCastException unless the view is built with an Activity context.
		activity = (Activity)context;
		skinManager = ThemeManager.getInstance();
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View root = inflater.inflate(R.layout.mainscreen_title, this, true);

		// Elevation is set only when SmsCompat.isKitKatWatch() returns true.
		if (SmsCompat.isKitKatWatch()) root.setElevation(
				getResources().getDimensionPixelSize(R.dimen.maincreen_title_elevation));
				
		// Needs the inflated children, so it must come after the inflate call.
		bindViews();
		setupMenuDialog();
		resetMenuState();
	}
	
	private void bindViews() {
		menuButton = (ImageButton) findViewById(R.id.conversation_headview_menu);
		searchButton = (ImageButton) findViewById(R.id.conversation_headview_search_bt);
		moreButton = (ImageButton) findViewById(R.id.conversation_headview_more);
		titleView = (TextView)findViewById(R.id.conversation_headview_inbox);

		// Field initializers run before any constructor body, so storeClickListener is already set
		// when init reaches this line.
		moreButton.setOnClickListener(storeClickListener);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Looks up the drawer in the activity's layout, not in this view; the activity
				// layout must contain drawer_layout.
				DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
				drawer.openDrawer(Gravity.START);
				//记录统计数据
				StatisticsUploader.logClick("leftdrawer_click_gogger");
			}
		});
	}

	private void setupMenuDialog() {
		// The first call builds the popup; each later call only refreshes the ad entry from
		// AdConfig.isEnabled().
		if (menuDialog == null) {
			menuDialog = new MainMenuPopup(activity, new OnClickListener() {

				public void onClick(View v) {

					// Dismissing first also fires the dismiss listener, which runs resetMenuState
					// before any activity is started.
					menuDialog.dismiss();

					if (v.getId() == R.id.private_box) {
						Intent intent = new Intent(activity, PrivateBoxActivity.class);
						// Marks the private box as opened from inside the app.
						intent.putExtra("from_inside", true);
						activity.startActivity(intent);
						
						//记录统计数据
						StatisticsUploader.logSimpleEvent("click_private");
					} else if (v.getId() == R.id.harassment_interception) {
						Intent intent = new Intent(activity, SmsInterceptActivity.class);
						activity.startActivity(intent);
						
						//记录统计数据
						StatisticsUploader.logSimpleEvent("click_block");
					} else if (v.getId() == R.id.setting) {
						Intent intent = new Intent(activity, MainPreference.class);
						activity.startActivity(intent);
						
						//记录统计数据
						StatisticsUploader.logSimpleEvent("click_setting");
					} else if (v.getId() == R.id.cool_dialer) {
						SvipUtils.startSubsActivity(activity);
					} else if (v.getId() == R.id.cool_theme) {
						//记录统计数据
						StatisticsUploader.logRecord(null, "g001_gs", 5, -1, 1, null, "-1;-1");
						Intent intent = new Intent(activity, ResourceStoreActivity.class);
						activity.startActivity(intent);
					} else if (v.getId() == R.id.main_ad) {
						// no action for the ad entry
					} else if (v.getId() == R.id.noad_setting) {
						Intent intent = new Intent(activity, NoAdsPurchaseActivity.class);
						activity.startActivity(intent);
						
						//记录统计数据
						StatisticsUploader.logSimpleEvent("click_noads");
					}
				}				
			});
			// Fires for every dismissal, whether it comes from an item click or from
			// openOrCloseMenu.
			menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					resetMenuState();				
				}
			});
		}else{
			menuDialog.updateAd(AdConfig.isEnabled());
		}		
	}

	private Handler handler = new Handler();
	private OnClickListener storeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(activity, ResourceStoreActivity.class);
			//记录统计数据
			StatisticsUploader.logRecord(null, "g001_gs", 5, -1, 1, null, "-1;-1");
			activity.startActivity(intent);
			((ImageView)findViewById(R.id.store_icon_state)).setVisibility(View.GONE);
			RedPointManager.getInstance().setRead(true);
			RedPointManager.getInstance().setGlobalRead(false);
		}
	};
	
	/**
	 * The text is always R.string.smsinbox, whatever titleId is; shopDrawable stays null until
	 * loadSkin has run, so calling this earlier clears the more button's image.
	 */
	public void changeTitle(int titleId) {
		titleView.setText(R.string.smsinbox);
		moreButton.setOnClickListener(storeClickListener);
		moreButton.setImageDrawable(shopDrawable);
	}

	public void setTitleOnclickListener(OnClickListener listener) {
		if (titleView != null) {
			titleView.setOnClickListener(listener);
		}
	}
	
	public void loadSkin() {
		Drawable drawable = skinManager.getDrawable(R.drawable.cooltheme_top_panel);
		setBackgroundDrawable(drawable);
		// cancel padding when ColorDrawable or not ninepatch bitmap background
		if (drawable != null) {
            // Any background that is not a NinePatchDrawable, a ColorDrawable included, gets zero
            // padding; a nine-patch keeps the padding it supplied to setBackgroundDrawable.
            if (drawable instanceof ColorDrawable || !(drawable instanceof NinePatchDrawable)) {
				setPadding(0, 0, 0, 0);
			}
		}
		
		titleView.setTextColor(skinManager.getColorStateList(R.color.cooltheme_title_text_color));
		moreButton.setBackgroundDrawable(null);
		searchButton.setBackgroundDrawable(null);
		menuButton.setBackgroundDrawable(null);

		// Cached in a field so that changeTitle can restore the shop image.
		shopDrawable = skinManager.getDrawable(R.drawable.cooltheme_conversation_shop);
		Drawable searchDrawable = skinManager.getDrawable(R.drawable.cooltheme_conversation_search);
		Drawable fileCheckDrawable = skinManager.getDrawable(R.drawable.cooltheme_conversation_togger);
		Drawable moreForIconBackgroundSelector = skinManager.getDrawable(R.drawable.cooltheme_icon_background_selector);
		
		searchButton.setImageDrawable(searchDrawable);
		searchButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
		menuButton.setImageDrawable(fileCheckDrawable);
		menuButton.setBackgroundDrawable(skinManager.getDrawable(R.drawable.cooltheme_icon_background_selector));
		moreButton.setImageDrawable(shopDrawable);
		moreButton.setBackgroundDrawable(moreForIconBackgroundSelector);
	}

	public void destory() {
		
	}

	public void openOrCloseMenu() {
		// Builds the popup on first use, or refreshes its ad entry, before it is toggled.
		setupMenuDialog();

		if (null != menuDialog) {
			if (menuDialog.isShowing()) {
				menuDialog.dismiss();
			} else {
				// Anchored horizontally at the right edge of the more button, at vertical offset
				// 0.
				menuDialog.showAt(moreButton.getRight(), 0);
				onMenuShown();
			}
		}
	}
	
	public void setSearchBtOnClickListener(OnClickListener listener){
		if (searchButton != null) {
			searchButton.setOnClickListener(listener);
		}
	}

	private void resetMenuState() {
		
	}

	private void onMenuShown() {		
		
	}

	public void initMainMenuAd() {
		
	}
	
	private boolean mainMenuAdLoaded = false;
}
