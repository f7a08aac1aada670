/*
 * Shows installed themes in a RecyclerView between two fixed cells: position 0 is the built-in
 * default theme and the last position is a "more themes" tile. Each theme cell's preview comes
 * from the store ThemeManager. A selection marker is shown when the theme matches the current
 * theme reported by the ui.theme ThemeManager. Tapping the last tile opens the resource store and
 * finishes this activity; tapping any other cell opens the local theme detail screen with that
 * entry's name.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.store.ThemeManager;
import com.nordelor.coolsms.ui.store.activity.LocalThemeDetailActivity;
import com.nordelor.coolsms.ui.store.activity.ResourceStoreActivity;

import java.util.ArrayList;

public class LocalThemeAdapter extends RecyclerView.Adapter{

    private ArrayList themeNames;
    private Activity activity;
    private ThemeManager themeManager;
    private com.nordelor.coolsms.ui.theme.ThemeManager themeSettings;

    public LocalThemeAdapter(Activity activity,ArrayList list) {
        // Copies the caller's list between two placeholder entries, so the item count is the list
        // size plus two. With 3 installed themes, positions 1 to 3 are themes and position 4 is
        // the tile. The trailing placeholder is only counted; the leading one is passed as the
        // theme name when the default cell is tapped.
        themeNames = new ArrayList();
        themeNames.add("Default");
        themeNames.addAll(list);
        themeNames.add("last");
        this.activity = activity;
        themeManager = ThemeManager.getInstance();
        themeSettings = com.nordelor.coolsms.ui.theme.ThemeManager.getInstance();
    }

    class LocalThemeHolder extends RecyclerView.ViewHolder{

        private ImageView preview;
        private LinearLayout selectedView;

        public LocalThemeHolder(View itemView) {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.local_theme_preview);
            selectedView = (LinearLayout) itemView.findViewById(R.id.selected_view);
        }
    }

    @Override
    public LocalThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LocalThemeHolder createHolder(ViewGroup parent, int viewType) {
        return new LocalThemeHolder(LayoutInflater.from(activity).inflate(R.layout.local_theme_list_item,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LocalThemeHolder) holder, position);
    }

    public void bindHolder(final LocalThemeHolder holder,final int position){
        if (position == 0) {//default theme
            holder.preview.setImageResource(R.drawable.local_theme_default);
            if (themeSettings.isDefaultTheme()) {
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }
        } else if (position == getItemCount() -1) {//to get more themes
            holder.preview.setImageResource(R.drawable.local_theme_more);
            holder.selectedView.setVisibility(View.GONE);
        } else {//from 1 to getItemCount() -2
            // Theme entries are file names; the preview is requested at index 0, and a loading
            // image is shown when none is returned.
            Drawable drawable = themeManager.getPreviewDrawable(
                    (String) themeNames.get(position), 0);
            if (drawable != null) {
                holder.preview.setImageDrawable(drawable);
            } else {
                holder.preview.setImageResource(R.drawable.theme_detail_laoding_pic);
            }

            // The name is cut at the last dot before it is compared with the current theme name,
            // so "ocean.zip" becomes "ocean". Entries must contain a dot, since lastIndexOf
            // returns -1 otherwise and substring would throw.
            String hadMmsTheme = (String) themeNames.get(position);
            String hadThemeZipPath = hadMmsTheme.substring(0,
                    hadMmsTheme.lastIndexOf('.'));

            if (themeSettings.getThemeName().equals(hadThemeZipPath)) {
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }
        }
        // The listener captures the bound position, so it is replaced on every bind to match the
        // cell's current position.
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == getItemCount() - 1) {
                    Intent intent = new Intent(
                            activity, ResourceStoreActivity.class);
                    // These flags bring an existing store activity to the top and clear the
                    // activities above it, instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    StatisticsUploader.reportEvent(null,
                            "g001_gs",
                            3,
                            -1,
                            1,
                            null,
                            "-1;-1");
                    activity.startActivity(intent);
                    // This screen is finished after the store is launched, so it does not stay in
                    // the back stack under the store.
                    activity.finish();
                } else {
                    Intent intent = new Intent(activity,
                            LocalThemeDetailActivity.class);
                    intent.putExtra("themeName", ((String) themeNames.get(position)));
                    activity.startActivity(intent);
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return themeNames.size();
    }
}
