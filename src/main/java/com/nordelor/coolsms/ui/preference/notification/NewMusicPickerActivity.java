/*
 * Hosts the ringtone picker as a two-page ViewPager, with the system ringtone view and a local
 * music view (each a NewMusicPickerBaseView) beneath two tab buttons and an OK button. The opening
 * tab comes from the saved preference unless a saved instance state supplies one. Tab clicks and
 * page swipes recolor the tabs and stop any preview playback. OK saves nothing itself: it
 * broadcasts the save action of whichever page last set pickerType, and that page's receiver
 * stores the choice, sets the result and finishes the activity.
 */
package com.nordelor.coolsms.ui.preference.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicSkinActivity;

import java.util.ArrayList;
import java.util.List;

public class NewMusicPickerActivity extends BasicSkinActivity implements OnPageChangeListener, OnClickListener {

    public static final String PREF_KEY_MUSICPICKER_SELECT_TAB = "pref_key_musicpicker_select_tab";

    public static final String PREF_KEY_MUSICPICKER_SELECT_POSITION = "pref_key_musicpicker_select_POSITION";

    public static final int TAB_SYSTEM_RINGTONE = 0;
    public static final int TAB_LOCAL_RINGTONE = 1;
    /**
     * Shared with the page views: each selection click sets it to that page's tab, and onClick
     * reads it to choose which save broadcast to send. Because it is static, it keeps its value
     * across activity instances.
     */
    protected static int pickerType = TAB_SYSTEM_RINGTONE;
    private int currentTab;
    private RelativeLayout tab0Button;
    private TextView tab0Label;
    private ImageView tab0Icon;
    private RelativeLayout tab1Button;
    private TextView tab1Label;
    private ImageView tab1Icon;
    /**
     * Tab colors: selectedColor marks the active tab's label and indicator, dimColor the inactive
     * label, and whiteColor the inactive indicator.
     */
    private int selectedColor = Color.parseColor("#0277bd");
    private int dimColor = Color.parseColor("#3B3B3B");
    private int whiteColor = Color.parseColor("#ffffff");    
    private ViewPager pager;
    private ViewPagerAdapter pagerAdapter;
    private List pageViews;

    private NewMusicPickerBaseView systemPickerView;
    private NewMusicPickerBaseView localPickerView;
    private Button okButton = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_picker_activity);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The tab last saved by the system view's receiver, defaulting to the system tab.
        currentTab = pref.getInt(PREF_KEY_MUSICPICKER_SELECT_TAB, TAB_SYSTEM_RINGTONE);

        tab0Button = (RelativeLayout) findViewById(R.id.relativelayout0);
        tab0Label = (TextView) findViewById(R.id.textview0);
        tab0Icon = (ImageView) findViewById(R.id.imageview0);
        tab1Button = (RelativeLayout) findViewById(R.id.relativelayout1);
        tab1Label = (TextView) findViewById(R.id.textview1);
        tab1Icon = (ImageView) findViewById(R.id.imageview1);
        
        tab0Button.setOnClickListener(this);
        tab1Button.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.container_view);
        pageViews = new ArrayList();
        // Both views read their arguments from this activity's intent in their base constructor,
        // so they share the same key_name and default ringtone extras.
        systemPickerView = new MusicPickerSysRingtoneView(this);
        localPickerView = new CustomMusicPickerActivity(this);
        // The order in which the views are added fixes the page indexes to TAB_SYSTEM_RINGTONE (0)
        // and TAB_LOCAL_RINGTONE (1), which highlightTab and the tab buttons rely on.
        pageViews.add(systemPickerView);
        pageViews.add(localPickerView);

        // A saved instance state wins over the preference, so after a configuration change the
        // page that was showing is kept.
        if (savedInstanceState != null)
            currentTab = savedInstanceState.getInt("current_tab");

        pagerAdapter = new ViewPagerAdapter(pageViews);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentTab);
        pager.setOnPageChangeListener(this);

        highlightTab(currentTab);

        okButton = (Button) findViewById(R.id.music_picker_ok);
        if (okButton != null) {
            okButton.setText(R.string.ok);
            okButton.setOnClickListener(this);
        }
    }

    // 标签切换
    private void highlightTab(int position) {
        // A position other than the two tab constants leaves the colors unchanged.
        if (position == TAB_SYSTEM_RINGTONE) {
            tab0Label.setTextColor(selectedColor);
            tab0Icon.setBackgroundColor(selectedColor);
            tab1Label.setTextColor(dimColor);
            tab1Icon.setBackgroundColor(whiteColor);
        } else if (position == TAB_LOCAL_RINGTONE) {
            tab0Label.setTextColor(dimColor);
            tab0Icon.setBackgroundColor(whiteColor);
            tab1Label.setTextColor(selectedColor);
            tab1Icon.setBackgroundColor(selectedColor);
        }
    }

    /**
     * Stops preview playback in both views; it runs on pause and whenever the tab changes.
     */
    private void pauseViews() {
        if (systemPickerView != null)
            systemPickerView.pause();
        if (localPickerView != null)
            localPickerView.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tab", pager.getCurrentItem());
    }

    protected void onPause() {
        super.onPause();
        pauseViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        // On the system view, destroy() also closes its cursor and unregisters its save receiver.
        if (systemPickerView != null) {
            systemPickerView.destroy();
        }
        if (localPickerView != null) {
            localPickerView.destroy();
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        highlightTab(arg0);
        // Pausing here stops a preview that was started on the page being left.
        pager.setCurrentItem(arg0);
        pauseViews();
    }

    @Override
    public void onClick(View v) {
        // pickerType picks the broadcast; if no page was clicked in this instance, it keeps its
        // earlier value, which is the system tab on first load.
        if (v.equals(okButton)) {
            Intent saveIntent = new Intent();
            if(pickerType == TAB_SYSTEM_RINGTONE){
                saveIntent.setAction(MusicPickerSysRingtoneView.INTENT_ACTION_SYS_SAVE);
            } else {
                saveIntent.setAction(CustomMusicPickerActivity.INTENT_ACTION_LOCAL_SAVE);
            }

            sendBroadcast(saveIntent);
        }else if(v.equals(tab0Button)){
            highlightTab(TAB_SYSTEM_RINGTONE);
            pager.setCurrentItem(TAB_SYSTEM_RINGTONE);
            pauseViews();
        }else if(v.equals(tab1Button)){
            highlightTab(TAB_LOCAL_RINGTONE);
            pager.setCurrentItem(TAB_LOCAL_RINGTONE);
            pauseViews();
        }


    }

}
