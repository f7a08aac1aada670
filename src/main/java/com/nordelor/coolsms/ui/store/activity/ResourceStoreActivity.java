/*
 * Hosts a two-page store, with themes on page 0 and stickers on page 1, in a ViewPager whose page
 * follows both tab clicks and swipes. onCreate wires the views first and then the pages, and a
 * local-resource button is added into the top panel. A preference flag hides that button's red dot
 * once the user has opened the local screen. Results from the local screen pick a page, and other
 * results are handed to the fragments. Leaving or destroying the activity releases the theme
 * fragment's ad or tears down fragments, downloads and the memory bitmap cache.
 */
package com.nordelor.coolsms.ui.store.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.customcontrols.CommonTopPanel;
import com.nordelor.coolsms.ui.imageload.DiskBitmapStore;
import com.nordelor.coolsms.ui.store.adaptar.FragmentListPagerAdapter;
import com.nordelor.coolsms.ui.store.fragment.StickerStoreFragment;
import com.nordelor.coolsms.ui.store.fragment.ThemeStoreFragment;
import com.nordelor.coolsms.ui.store.material.widget.ProgressView;
import com.nordelor.coolsms.ui.store.view.IconTabLayout;
import com.nordelor.coolsms.ui.store.zipdownload.DownloadManager2;

import java.util.ArrayList;

/*********************************************************************
 * @Title: ResourceStoreActivity.java
 * @Package com.nordelor.coolsms.ui.store.activity
 * @Description: 资源活动类
 * 
 * 注释：
 * 资源活动类，承载主题和表情页面
 * 
 * 实现功能有：
 * 1. 表情主题切换功能
 * 2. 本地主题入口
 * 
 ***********************************************************************/
public class ResourceStoreActivity extends BasicSkinActivity implements android.view.View.OnClickListener {
	private Context activityContext;
	/**
	 * Order matters: index 0 is the theme fragment and index 1 the sticker fragment, matching page
	 * positions, tab highlighting and the page numbers used in onClick and onActivityResult. It is
	 * set to null in onDestroy.
	 */
	private ArrayList fragments;
	private FragmentListPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private CommonTopPanel topPanel;
	private IconTabLayout tabLayout;
	private LinearLayout themeLayout;
	private LinearLayout stickerLayout;
	private CustomPreference preferences;
	private ImageView backView;
	/**
	 * Stays null until addLocalResourceView runs at the end of setupPages, so it is only safe to
	 * use after onCreate finishes, as onStart does.
	 */
	private ImageView localRedPoint;
	private ImageView localThemeButton;
	private ProgressView progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_store_activity);
		DisplayUtils.adapt(this);
		
		preferences = CustomPreference.getInstance(MmsApp.getMmsApp());
		
		// initViews must run before setupPages, which uses viewPager, tabLayout and topPanel found
		// here.
		initViews();
		setupPages();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// The flag becomes true once the local-resource button has been clicked. This only hides
		// the dot and never shows it again.
		if(preferences.getBoolean("pref_key_local_theme_red_point", false)){
			localRedPoint.setVisibility(View.GONE);
		}
	}
	
	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.store_viewpager);
		topPanel = (CommonTopPanel) findViewById(R.id.theme_resource_toppanl);
		tabLayout = (IconTabLayout) findViewById(R.id.icon_tablayout);
		tabLayout.setView(this);
		themeLayout = (LinearLayout) findViewById(R.id.theme_layout);
		themeLayout.setOnClickListener(this);
		stickerLayout = (LinearLayout) findViewById(R.id.sticker_layout);
		stickerLayout.setOnClickListener(this);
		backView = (ImageView) findViewById(R.id.top_panel_back_view);
		progressView = (ProgressView) findViewById(R.id.ad_loading_progress);
		
		backView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// fragments was filled in onCreate, so it is populated by the time the back button
				// can be clicked.
				for(Fragment fragment : (ArrayList<Fragment>) fragments){
					if(fragment instanceof ThemeStoreFragment){
						((ThemeStoreFragment)fragment).releaseStoreAd();
					}
				}
				ResourceStoreActivity.this.finish();
			}
			
		});
	}
	
	private void setupPages(){
		activityContext = this;
		fragments = new ArrayList();
		fragments.add(new ThemeStoreFragment());
		fragments.add(new StickerStoreFragment());

		pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Positions match the order fragments were added. Any other position leaves the
				// tab state unchanged.
				if(arg0 == 0){
					tabLayout.themeSelected();
				}else if(arg0 == 1){
					tabLayout.stickerSelected();
				}
			}
			
		});
		
		Intent intent = getIntent();
		// The "type" extra chooses the opening page, with the theme page as the default. For
		// example, type 1 opens the sticker page.
		int currentNum = intent.getIntExtra("type", 0);
		
		viewPager.setCurrentItem(currentNum);
		topPanel.setTitle(getResources().getString(R.string.resource_store_title));
		addLocalResourceView();
	}

	private void addLocalResourceView(){
		// The view is inflated with no parent, so its layout params are set by hand before it is
		// added to the top panel.
		View layout = getLayoutInflater().inflate(R.layout.local_resource_view, null);
		localRedPoint = (ImageView) layout.findViewById(R.id.mycenter_list_item_state);
		localThemeButton = (ImageView) layout.findViewById(R.id.theme_panel_local);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		layout.setLayoutParams(params);
		topPanel.addView(layout);
		localThemeButton.setImageResource(R.drawable.theme_local_resource_icon);
		localThemeButton.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
		localThemeButton.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one onClick uses to start LocalResourceActivity. Result 0
		// (RESULT_CANCELED) shows the theme page, and any other code, such as -1 (RESULT_OK),
		// shows the sticker page.
		if(requestCode == 0){
			if(resultCode == 0){
				viewPager.setCurrentItem(0);
			}else{
				viewPager.setCurrentItem(1);
			}
		}else{
			// Any other request code is forwarded to every fragment in the list.
			for(Fragment fragment : (ArrayList<Fragment>) fragments){
				if(fragment instanceof ThemeStoreFragment){
					((ThemeStoreFragment)fragment).onActivityResult(requestCode, resultCode, data);
				}else if(fragment instanceof StickerStoreFragment){
					((StickerStoreFragment)fragment).onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	@Override  
	protected void onDestroy() {
		super.onDestroy();
		// Each fragment's onDestroy is called directly here. The lists are then dropped, pending
		// downloads are cancelled and cached bitmaps are freed from memory.
		for(Fragment fragment : (ArrayList<Fragment>) fragments){
			if(fragment instanceof ThemeStoreFragment){
				((ThemeStoreFragment)fragment).onDestroy();
			}else if(fragment instanceof StickerStoreFragment){
				((StickerStoreFragment)fragment).onDestroy();
			}
		}
		fragments = null;
		pagerAdapter = null;
		DownloadManager2.getInstance().cancelAll();
		DiskBitmapStore.getInstance().clearMemoryCache();
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.theme_layout:
			viewPager.setCurrentItem(0);
			// The fourth argument is the tab index reported, 0 here and 1 for stickers, the same
			// as the page number.
			StatisticsUploader.reportEvent(null, "h000_gs", StatisticsUploader.TAB_THEME, 0, -1, null, "-1;-1");
			break;
		case R.id.sticker_layout:
			viewPager.setCurrentItem(1);
			StatisticsUploader.reportEvent(null, "h000_gs", StatisticsUploader.TAB_THEME, 1, -1, null, "-1;-1");
			break;
		case R.id.theme_panel_local:
			// Persisting the flag lets onStart hide the red dot on later starts.
			preferences.putBoolean("pref_key_local_theme_red_point", true);
			preferences.commit(MmsApp.getMmsApp());
			Intent intent = new Intent(activityContext, LocalResourceActivity.class);
			StatisticsUploader.reportEvent(null, "main_resource", 0, -1, 1, null, "-1;-1");
			// The request code 0 ties this launch to the page-switch branch in onActivityResult.
			startActivityForResult(intent, 0);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean value = true;
		// Only the first BACK event releases the ad and finishes. Repeats from a held key keep
		// value true, so they are consumed with no action. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			for(Fragment fragment : (ArrayList<Fragment>) fragments){
				if(fragment instanceof ThemeStoreFragment){
					((ThemeStoreFragment)fragment).releaseStoreAd();
				}
			}
			this.finish();
		}else{
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}
	
	public void showProgress(){
		// The null check guards against the view being missing from the inflated layout.
		if(progressView != null){
			progressView.setVisibility(View.VISIBLE);
			progressView.start();
		}
	}
	
	public void dismissProgress(){
		if(progressView != null){
			progressView.setVisibility(View.GONE);
			progressView.stop();
		}
	}
	
}
