/*
 * Backs a two-tab view pager of local themes and local stickers. Pages come from the caller's
 * fragment list, and titles come from two fixed string resources.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;

import java.util.ArrayList;

public class ThemePagerAdapter extends FragmentPagerAdapter{

    private ArrayList fragments;
    private String[] titles;

    public ThemePagerAdapter(FragmentManager fm,ArrayList list) {
        super(fm);
        fragments = list;
        // Only two titles exist, so the fragment list must hold the theme page and then the
        // sticker page; a third page would index past this array.
        titles = new String[]{
                MmsApp.getApplication().getResources().getString(R.string.cooltheme_local_theme_name),
                MmsApp.getApplication().getResources().getString(R.string.cooltheme_local_sticker_name)
        };
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
