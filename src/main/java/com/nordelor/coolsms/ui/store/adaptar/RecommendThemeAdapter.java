/*
 * Shows recommended store themes as cards in a RecyclerView, each built from a ThemeItem and its
 * ThemeDetail. Binding fills the name and network preview, and marks the detail as shown. Tapping
 * the preview reports a statistics event, then opens the theme details screen with the detail
 * passed as an intent extra.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.ui.customcontrols.CustomizedRobotoLightTextView;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.store.activity.ThemeDetailsActivity;
import com.nordelor.coolsms.ui.store.model.ThemeDetail;
import com.nordelor.coolsms.ui.store.model.ThemeItem;

import java.util.ArrayList;

public class RecommendThemeAdapter extends RecyclerView.Adapter {

    private ArrayList items;
    private Activity activity;

    public RecommendThemeAdapter(Activity activity, ArrayList items) {
        // The caller's list is kept, not copied, so changes to it appear once the adapter is
        // notified.
        this.items = items;
        this.activity=  activity;
    }

    @Override
    public RecommendThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public RecommendThemeHolder createHolder(ViewGroup parent, int viewType) {
        return new RecommendThemeHolder(LayoutInflater.from(activity).inflate(R.layout.recommend_theme_liast_item,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RecommendThemeHolder) holder, position);
    }

    public void bindHolder(RecommendThemeHolder holder,int position){
        final ThemeItem item = (ThemeItem) items.get(position);
        final ThemeDetail detail = item.getDetail();
        // The card title is the detail's package name, and the preview URL is taken from the
        // item's name.
        holder.nameView.setText(detail.getPackageName());
        holder.preview.setThemeImageUrl(item.getName());
        // The shown flag is set on every bind, including rebinds while scrolling, so it only
        // records that the card was bound at least once.
        detail.setShown(true);
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A slot of -1 selects the plain event tag, and any other slot sends the _pa
                // variant. Price, download count and the extra string are the same in both cases.
                if (detail.getSlot() == -1) {
                    StatisticsUploader.reportEvent(
                            detail.getPrice() + "",
                            "c000_gs",
                            2,
                            detail.getDownloadCount(), -1,
                            null,
                            "-1 ; "
                                    + detail.getDownloadCount());
                } else {
                    StatisticsUploader.reportEvent(
                            detail.getPrice() + "",
                            "c000_gs_pa",
                            2,
                            detail.getDownloadCount(), -1,
                            null,
                            "-1 ; "
                                    + detail.getDownloadCount());
                }

                Intent intent = new Intent(activity, ThemeDetailsActivity.class);
                // Passing the detail as an extra requires ThemeDetail to be Parcelable or
                // Serializable, because putExtra has overloads only for those object types.
                intent.putExtra("contentInfoBO", detail);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Caches the preview and name views, found once per inflated card.
     */
    public class RecommendThemeHolder extends RecyclerView.ViewHolder{
        private KPNetworkImageView preview;
        private CustomizedRobotoLightTextView nameView;

        public RecommendThemeHolder(View itemView) {
            super(itemView);
            preview = (KPNetworkImageView) itemView.findViewById(R.id.recommend_preview);
            nameView = (CustomizedRobotoLightTextView) itemView.findViewById(R.id.recommend_name);
        }
    }
}
