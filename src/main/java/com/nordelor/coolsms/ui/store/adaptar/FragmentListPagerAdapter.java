/*
 * Serves a caller-supplied list of fragments to a view pager. The page count is the list size, and
 * each page is the fragment at the same index, cast from the raw list.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends FragmentPagerAdapter{

    private ArrayList fragments;

    public FragmentListPagerAdapter(FragmentManager fm,ArrayList list) {
        super(fm);
        fragments = list;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }
}
