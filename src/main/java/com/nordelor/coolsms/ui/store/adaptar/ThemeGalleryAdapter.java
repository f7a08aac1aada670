/*
 * Shows a list of already-loaded preview drawables in a TwoWayGallery, one page per drawable.
 * Pages are sized like the theme details pages: screen width less 120dp, and full height.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.store.view.TwoWayGallery;

import java.util.ArrayList;

public class ThemeGalleryAdapter extends BaseAdapter {

    private ArrayList drawables;
    private Context context;

    public ThemeGalleryAdapter(Context context, ArrayList previews){
        this.context = context;
        drawables = previews;
    }

    @Override
    public int getCount() {
        return drawables.size();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not exposed; pages are addressed by position only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The new holder is stored only when a view is inflated; recycled views use the holder
        // from their tag, and the image view is looked up again either way.
        GalleryItemHolder itemHolder = new GalleryItemHolder();
        if(convertView == null){
            convertView = LayoutInflater.from(MmsApp.getApplication()).inflate(R.layout.theme_details_item,null);
            convertView.setTag(itemHolder);
        }else{
            itemHolder = (GalleryItemHolder) convertView.getTag();
        }
        itemHolder.image = (KPNetworkImageView) convertView.findViewById(R.id.theme_details_item);
        // Position is used directly, with no wrap-around, so it must be below the list size.
        itemHolder.image.setImageDrawable((Drawable) drawables.get(position));
        // Called on every bind, before the page width is computed with DisplayUtils below.
        DisplayUtils.initDensity(context);
        convertView.setLayoutParams(new TwoWayGallery.LayoutParams(
                DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(120.0F),
                ViewGroup.LayoutParams.MATCH_PARENT));
        return convertView;
    }

    private class GalleryItemHolder{
        KPNetworkImageView image;
    }
}
