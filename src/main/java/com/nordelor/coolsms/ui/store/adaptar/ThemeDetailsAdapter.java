/*
 * Supplies the screenshot pages of a theme details gallery from a list of image URLs. Each page is
 * a network image view with a loading placeholder, sized to the screen width less 120dp and the
 * full height. clearImages evicts cached bitmaps for the URLs and empties the shared list, after
 * which getCount returns 0.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.animation.DisplayUtils;
import com.nordelor.coolsms.ui.imageload.ImageLoader;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;
import com.nordelor.coolsms.ui.imageload.LruBitmapCache;
import com.nordelor.coolsms.ui.store.view.TwoWayGallery;

import java.util.ArrayList;

public class ThemeDetailsAdapter extends BaseAdapter {

    private ArrayList imageUrls;
    private Context context;
    public ThemeDetailsAdapter(Context context,ArrayList imageUrls){
        this.context = context;
        this.imageUrls = imageUrls;
    }

    public void clearImages(){
        if (imageUrls != null) {
            for (int i = 0 ; i < imageUrls.size() ; i++) {
                // Index 0 is skipped, so its bitmap stays cached; the others are removed using the
                // 480x800 key built by ImageLoader.
                if (i > 0) {
                    String bitmapKey = ImageLoader.buildCacheKey(
                            (String) imageUrls.get(i), 480, 800);
                    LruBitmapCache.getInstance().removeBitmap(bitmapKey);
                }
            }
            // The list is cleared in place, and the constructor stored the caller's reference, so
            // the caller's list is emptied too.
            imageUrls.clear();
        }
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are exposed; the gallery works from positions only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on each call but is kept only when a new view is inflated; a
        // recycled view uses the holder from its tag.
        ThemeDetailsHolder itemHolder = new ThemeDetailsHolder();
        if(convertView == null){
            convertView = LayoutInflater.from(MmsApp.getApplication()).inflate(R.layout.theme_details_item,null);
            convertView.setTag(itemHolder);
        }else{
            itemHolder = (ThemeDetailsHolder) convertView.getTag();
        }
        itemHolder.image = (KPNetworkImageView) convertView.findViewById(R.id.theme_details_item);
        itemHolder.image.setDefaultImageResId(R.drawable.theme_detail_laoding_pic);
        // Position modulo size maps any index into the list, so position 7 with 3 URLs shows index
        // 1. The list must not be empty here, or the modulo would divide by zero.
        itemHolder.image.setThemeImageUrl((String) imageUrls.get(position % imageUrls.size()));
        // Page width is the screen width minus 120dp converted through DisplayUtils, and the
        // height fills the gallery.
        convertView.setLayoutParams(new TwoWayGallery.LayoutParams(
                DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(120.0F),
                ViewGroup.LayoutParams.MATCH_PARENT));
        itemHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return convertView;
    }

    private class ThemeDetailsHolder{
        KPNetworkImageView image;
    }
}
