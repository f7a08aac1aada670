/*
 * Lists the locally installed themes in a three-column grid, or shows a placeholder whose button
 * ends the activity with result 0 when there are none. onCreateView only inflates the layout and
 * takes the ThemeManager singleton. The theme list is read again in every onStart, and a new
 * LocalThemeAdapter is built each time the fragment becomes visible, so themes changed elsewhere
 * appear on return.
 */
package com.nordelor.coolsms.ui.store.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.store.ThemeManager;
import com.nordelor.coolsms.ui.store.adaptar.LocalThemeAdapter;

import java.util.ArrayList;

public class ThemeFragment extends Fragment {

    private ThemeManager themeManager;
    private View rootView;
    private Context context;
    private ArrayList themes;
    private RecyclerView themeList;
    private LocalThemeAdapter adapter;
    private View emptyView;

    public ThemeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.local_theme_layout, null);
        context = getActivity();
        themeManager = ThemeManager.getInstance();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart rather than onCreateView picks up themes added or removed while the
        // fragment was not visible.
        loadThemes();
    }

    private void loadThemes() {
        themes = themeManager.getThemeList();
        emptyView = rootView.findViewById(R.id.theme3_no_resource);
        // A null or empty list shows the placeholder, and the grid is left untouched.
        if (themes == null || themes.size() == 0) {
            showEmptyView();
        } else {
            // Hides the placeholder in case an earlier onStart showed it while the list was empty.
            emptyView.setVisibility(View.GONE);
            themeList = (RecyclerView)rootView.findViewById(R.id.local_theme_list);
            setupGrid();
        }
    }

    private void setupGrid() {
        // Three columns per row, scrolling vertically.
        GridLayoutManager mgr = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        themeList.setLayoutManager(mgr);
        adapter = new LocalThemeAdapter(getActivity(), themes);
        themeList.setAdapter(adapter);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        // Clickable so the placeholder consumes touches instead of passing them to views beneath
        // it.
        emptyView.setClickable(true);
        ImageView icon = (ImageView)emptyView.findViewById(R.id.theme3_icon);
        icon.setImageResource(R.drawable.theme3_local_no_theme);

        CustomizedRobotoLightTextView title = (CustomizedRobotoLightTextView)emptyView.findViewById(R.id.theme3_title);
        title.setText(R.string.mine_resource_no_theme_title);

        CustomizedRobotoLightTextView detail = (CustomizedRobotoLightTextView)emptyView.findViewById(R.id.theme3_detail);
        detail.setText(R.string.mine_resource_no_theme_tip);

        CustomizedRobotoLightTextView btn = (CustomizedRobotoLightTextView)emptyView.findViewById(R.id.theme3_btn);
        btn.setText(R.string.mine_resource_no_theme_btn);
        btn.setBackgroundResource(R.drawable.theme3_local_no_resource_btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 0 here, while the sticker placeholder's identical button sends 1.
                getActivity().setResult(0);
                getActivity().finish();
            }
        });
    }

}
